/*
 * Defines the content provider authority, plus the friends table's URI, default sort order and
 * column names, so that callers building queries share one set of strings.
 */
package net.welvabex.android.database;

import android.net.Uri;
import android.provider.BaseColumns;

public final class DBInfo{
    
    public static final String AUTHORITY = "net.welvabex.android.app.provider";
    
    /**
     * Implementing BaseColumns adds the _ID and _COUNT column names to these constants.
     */
    public static final class Friends implements BaseColumns {
        
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/friends");
        
        /**
         * Sorts rows by the name column in descending order, so Z comes before A.
         */
        public static final String DEFAULT_SORT_ORDER = "name DESC";
        
        public static final String NAME             = "name";
        public static final String USER_ID          = "user_id";
        public static final String ACCOUNT          = "account";
        public static final String MEMO             = "memo";
        public static final String PHONE_KEYWORD    = "phone_keyword";
        public static final String EXPRESSION_ID    = "expression_id";
        public static final String EXPRESSION_URL   = "expression_url";
        public static final String EQUIP_ITEM_ID    = "equip_item_id";
        public static final String FRIEND_USER_ID    = "friend_user_id";
    }
}
