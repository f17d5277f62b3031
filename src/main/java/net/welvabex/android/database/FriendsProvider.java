/*
 * Keeps friend rows in one SQLite table of its own database, which SQLiteOpenHelper creates on the
 * first getReadableDatabase or getWritableDatabase call rather than in onCreate. Query, insert and
 * delete pass the caller's selection straight to that table whatever the URI path is, while update
 * picks its row by the id at the end of the URI.
 */
package net.welvabex.android.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The friends table behind DBInfo.Friends.CONTENT_URI: query, insert and delete on /friends,
 * update of one row on /friends/<_id>.
 */
public class FriendsProvider extends ContentProvider {

    private static final String TABLE = "friends";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // Version 1 with an empty onUpgrade: the schema below is built only when the database file
        // does not exist yet.
        mHelper = new SQLiteOpenHelper(getContext(), "friends.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // _id autoincrements and every other column is TEXT, so ids such as user_id are
                // stored and compared as strings.
                db.execSQL("CREATE TABLE " + TABLE + " (" + DBInfo.Friends._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + DBInfo.Friends.USER_ID + " TEXT, " + DBInfo.Friends.FRIEND_USER_ID + " TEXT, "
                        + DBInfo.Friends.PHONE_KEYWORD + " TEXT, " + DBInfo.Friends.ACCOUNT + " TEXT, "
                        + DBInfo.Friends.NAME + " TEXT, " + DBInfo.Friends.MEMO + " TEXT, "
                        + DBInfo.Friends.EQUIP_ITEM_ID + " TEXT, " + DBInfo.Friends.EXPRESSION_ID + " TEXT, "
                        + DBInfo.Friends.EXPRESSION_URL + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        // The new row id is appended to the content URI; SQLiteDatabase.insert gives -1 when the
        // row could not be inserted, so the URI then ends in -1.
        return ContentUris.withAppendedId(DBInfo.Friends.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    /**
     * Only /friends/<_id> is updated by its callers, so the row is chosen by the id in the URI.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // E.g. /friends/7 updates only the row whose _id is 7, whatever selection is passed.
        String[] args = { String.valueOf(ContentUris.parseId(uri)) };
        return mHelper.getWritableDatabase().update(TABLE, values, DBInfo.Friends._ID + " = ?", args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
