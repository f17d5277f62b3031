/*
 * Keeps the current user's rows in the Friends provider table in step with the server and with the
 * device's phone contacts. query() reads the table on a worker thread into mClientFriends and then
 * calls the listener. sync() starts a chain: FRND0000 loads the server friend list into
 * mServerFriends, and a worker thread opens the contacts cursor. Batches of up to SEND_COUNT
 * normalized numbers then go out as FRND0001, and the replies gather in mServerNewFriends until
 * the cursor is used up. Finally, updateData updates, deletes and inserts rows on a worker thread.
 * Worker threads hand each step back through mMainHandler, and mHandler delivers the final result
 * to the listener.
 */
package net.welvabex.android.network;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.format.DateUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.Service;
import net.welvabex.android.data.CountryNumber;
import net.welvabex.android.database.DBInfo;
import net.welvabex.android.info.IStatus;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.util.DataUtil.FriendData;
import net.welvabex.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncFriends extends NetworkClient {

    //======================================================================
    // CONSTRUCTOR
    //======================================================================

    private static final int SEND_COUNT = 1000;

    /**
     * Created once by getInstance; sContext is the context passed on that first call.
     */
    private static SyncFriends sInstaance;
    private static Context sContext;
    /**
     * Only one listener at a time; setSyncListener replaces it, and terminate clears it only if
     * the caller passes the listener currently set, so a stale caller cannot remove a newer one.
     */
    private SyncListener mListener;

    private MyInfo mMyinfo;
    private IStatus mStatus;

    /**
     * Set by sync() and cleared by endSync or error; sync() itself does not check it.
     */
    private boolean mSyncing = false;


    public static SyncFriends getInstance(Context context) {

        if(sInstaance == null) {
            sInstaance = new SyncFriends(context);
        }
        return sInstaance;
    }

    private SyncFriends(Context context) {

        sContext   = context;
        mStatus     = new IStatus(context);
        mMyinfo     = new MyInfo(context);
    }

    public interface SyncListener {

        public void endQueryFriends(SyncFriends sync);
        public void endSyncFriends(SyncFriends sync);
        public void faile(SyncFriends sync);
    }

    public void setSyncListener(SyncListener listener) {
        mListener   = listener;
    }

    public void terminate(SyncListener listener) {
        if(mListener == listener) {
            mListener = null;
        }
    }

    //==========================================================================================
    //Syncing
    //==========================================================================================

    private Cursor mContactCoursor;
    /**
     * Rebuilt by each query() and read by the listener after endQueryFriends.
     */
    public Vector<FriendData> mClientFriends = new Vector<FriendData>();

    /**
     * Server friends from FRND0000, keyed by user_id; updateData removes each one that matches a
     * local row, so the entries left over are the ones to insert.
     */
    private HashMap<String, FriendData> mServerFriends      = new HashMap<String, FriendData>();
    /**
     * Collects the results of every FRND0001 batch in one run; it is cleared only in sync().
     */
    private HashMap<String, FriendData> mServerNewFriends   = new HashMap<String, FriendData>();

    /**
     * Maps each normalized phone_keyword to a contact display name; when two contacts share a
     * keyword, the first one read keeps its name.
     */
    private HashMap<String, String>     mCompareMap         = new HashMap<String, String>();


    /**
     * The batch just read by returnContacts; null means the contacts cursor has no rows.
     */
    private JSONArray mFriendList;

    /**
     * Clears the maps used for this run and returns at once; mServerFriends is cleared later, when
     * the FRND0000 reply arrives.
     */
    public void sync() {

        mSyncing = true;
        mCompareMap.clear();
        mServerNewFriends.clear();
        startSync();
    }

    private Thread mThreadQuery;

    /**
     * Starts a new thread on every call; startQuery is synchronized, so overlapping queries run
     * one after another.
     */
    public void query() {
        mThreadQuery = new Thread(mRunnableQuery);
        mThreadQuery.setName("SyncFriends");
        mThreadQuery.start();
    }

    public void insert(FriendData friend) {

        ContentValues value = new ContentValues();
        value.put("user_id", mMyinfo.getUserId());
        value.put("phone_keyword" , friend.phone_keyword);
        value.put("friend_user_id", friend.user_id);
        value.put("account", friend.account);
        value.put("name", friend.name);
        value.put("memo", friend.memo);
        value.put("equip_item_id", friend.equip_item_id);
        value.put("expression_id", friend.expression_id);
        value.put("expression_url", friend.expression_url);

        Uri mUri = DBInfo.Friends.CONTENT_URI;
        sContext.getContentResolver().insert(mUri, value);
    }

    /**
     * Matches on owner and friend user id only, so it removes every row for that friend under the
     * current user.
     */
    public void delete(FriendData friend) {

        String where = "user_id = ? AND friend_user_id = ?";
        String[] whereArgs = { String.valueOf(mMyinfo.getUserId()), String.valueOf(friend.user_id) };
        sContext.getContentResolver().delete(DBInfo.Friends.CONTENT_URI, where, whereArgs);
    }

    /**
     * The uri names one row by _id; every column, including user_id, is overwritten.
     */
    private void update(Uri uri, FriendData friend) {

        ContentValues value = new ContentValues();
        value.put("user_id", mMyinfo.getUserId());
        value.put("phone_keyword" , friend.phone_keyword);
        value.put("friend_user_id", friend.user_id);
        value.put("account", friend.account);
        value.put("name", friend.name);
        value.put("memo", friend.memo);
        value.put("equip_item_id", friend.equip_item_id);
        value.put("expression_id", friend.expression_id);
        value.put("expression_url", friend.expression_url);
        sContext.getContentResolver().update(uri, value, null, null);
    }

    private Runnable mRunnableQuery = new Runnable() {
        @Override
        public void run() {

            startQuery();
        }
    };

    /**
     * Bound to the Looper of the thread that built the singleton, so endQuery, endSync and error,
     * and with them all listener calls, run there even when a worker thread sent the message.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch(msg.what) {
                case HANDLER_MESSAGE_FINISH_QUERY :
                    endQuery();
                    break;

                case HANDLER_MESSAGE_FINISH_SYNC :
                    endSync();
                    break;

                case HANDLER_MESSAGE_ERROR :
                    error();
                    break;
            }
        }
    };

    /**
     * A stored time of 0 means no sync has happened yet, so this returns true. Otherwise, with a
     * 12-hour cycle (43,200,000 ms), a sync at T gives false at T+11h and true at T+13h; exactly
     * T+12h still gives false because the test is <=.
     */
    public boolean isSyncEnable() {

        boolean mEnable = true;

        long toTime = mStatus.getSyncTime();
        if(toTime != 0) {

            long curTime = System.currentTimeMillis();
            if(curTime - toTime <= getSyncCycle()) {
                mEnable = false;
            }
        }
        return mEnable;
    }

    public boolean isSyncing() {
        return mSyncing;
    }

    private static final int HANDLER_MESSAGE_FINISH_QUERY   = 0x00004000;
    private static final int HANDLER_MESSAGE_FINISH_SYNC    = 0x00004001;
    private static final int HANDLER_MESSAGE_ERROR          = 0x00004002;

    private void sendMessage(int value) {
        Message msg = mHandler.obtainMessage();
        msg.what = value;
        mHandler.sendMessage(msg);
    }

    /**
     * Runs on the query thread. The getString indices follow the projection order, so changing one
     * requires changing the other.
     */
    private synchronized void startQuery() {

        Uri uri = DBInfo.Friends.CONTENT_URI;
        String[] projection = {
                "phone_keyword",
                "friend_user_id",
                "account",
                "name",
                "memo",
                "equip_item_id",
                "expression_id",
                "expression_url"
        };

        String where = "user_id = ?";
        String[] whereArgs = { String.valueOf(mMyinfo.getUserId()) };
        Cursor cursor = sContext.getContentResolver().query(uri, projection, where, whereArgs, null);
        mClientFriends.removeAllElements();

        while(cursor.moveToNext()) {

            FriendData friend       = new FriendData();
            friend.phone_keyword    = cursor.getString(0);
            friend.user_id          = cursor.getString(1);
            friend.account          = cursor.getString(2);
            friend.name             = cursor.getString(3);
            friend.memo             = cursor.getString(4);
            friend.equip_item_id    = cursor.getString(5);
            friend.expression_id    = cursor.getString(6);
            friend.expression_url   = cursor.getString(7);
            mClientFriends.addElement(friend);
        }

        cursor.close();
        sendMessage(HANDLER_MESSAGE_FINISH_QUERY);
    }

    /**
     * Runs on mHandler's thread after the worker has filled mClientFriends.
     */
    private void endQuery() {

        mThreadQuery = null;
        if(mListener != null) {
            mListener.endQueryFriends(sInstaance);
        }
    }

    private void startSync() {

        performFRND0000();
    }

    /**
     * Records the finish time that isSyncEnable measures against, and closes the contacts cursor
     * kept open across the batches.
     */
    private void endSync() {

        mSyncing = false;
        mStatus.setSyncTime(System.currentTimeMillis());

        if(mContactCoursor != null) {
            mContactCoursor.close();
        }

        if(mListener != null) {
            mListener.endSyncFriends(sInstaance);
        }
    }

    /**
     * No sync time is recorded here, so a failed run does not delay the next one in isSyncEnable.
     */
    private void error() {

        mSyncing = false;

        if(mContactCoursor != null) {
            mContactCoursor.close();
        }

        if(mListener != null) {
            mListener.faile(sInstaance);
        }
    }

    /**
     * Each FriendData field is read from the JSON key of the same name; both FRND0000 and FRND0001
     * replies are parsed with it.
     */
    public static FriendData makeJsonToData(JSONObject object) {

        FriendData friend = new FriendData();
        friend.phone_keyword  = JSONUtil.getSafeString(object, "phone_keyword");
        friend.user_id        = JSONUtil.getSafeString(object, "user_id");
        friend.account        = JSONUtil.getSafeString(object, "account");
        friend.name           = JSONUtil.getSafeString(object, "name");
        friend.memo           = JSONUtil.getSafeString(object, "memo");
        friend.equip_item_id  = JSONUtil.getSafeString(object, "equip_item_id");
        friend.expression_id  = JSONUtil.getSafeString(object, "expression_id");
        friend.expression_url = JSONUtil.getSafeString(object, "expression_url");
        return friend;
    }

    private long getSyncCycle() {

        // 12 hours, that is 43,200,000 ms, is the minimum gap isSyncEnable requires between
        // finished syncs.
        return DateUtils.HOUR_IN_MILLIS * 12;
    }

    //======================================================================
    // NETWORK
    //======================================================================

    protected void notifyListenedError(ProcessorProperty property, TransactionException e) {

        StandardJSONTransaction tr = (StandardJSONTransaction) e.getTransaction();
        // Only failures of the two sync transactions end the run, by way of error() on mHandler's
        // thread.
        if(tr.CODE.equals("FRND0000") || tr.CODE.equals("FRND0001")) {
            sendMessage(HANDLER_MESSAGE_ERROR);
        }
    }

    protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction) {

        if(transaction instanceof StandardJSONTransaction) {
            StandardJSONTransaction tr = (StandardJSONTransaction) transaction;

            if(tr.CODE.equals("FRND0000")) {
                notifyListenedFRND0000(tr);
            }
            else if(tr.CODE.equals("FRND0001")) {
                notifyListenedFRND0001(tr);
            }
        }
    }

    //==========================================================================================
    //FRND0000
    //==========================================================================================

    private void performFRND0000() {

        StandardJSONTransaction tr = createTransaction("FRND0000");
        tr.put("flags", "CLEAR");
        Service.send(tr);
    }

    private void notifyListenedFRND0000(StandardJSONTransaction tr) {

        // A JSONException part-way through keeps the friends parsed so far, and the chain still
        // goes on to the contacts step.
        mServerFriends.clear();
        try {
            JSONArray friend_list = tr.getArray("friend_list");
            if(friend_list != null) {

                int count = friend_list.length();
                for(int i = 0; i < count; i++) {

                    JSONObject object   = friend_list.getJSONObject(i);
                    FriendData friend   = makeJsonToData(object);

                    // Keyed by user_id, so when the list repeats a user_id, the later entry wins.
                    mServerFriends.put(JSONUtil.getSafeString(object, "user_id"), friend);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startContacts();
    }

    //======================================================================
    //Contacts
    //======================================================================

    private Handler mMainHandler = new Handler();

    /**
     * The contacts query runs off the handler thread; the cursor stays open for all the batches
     * and is closed in endSync or error.
     */
    private void startContacts() {

        Thread thread = new Thread(new Runnable() {

            public void run() {

                mContactCoursor =  retrurnContactsCursor();
                mMainHandler.post(new Runnable() {

                    public void run() {
                        endContacts();
                    }
                });
            }
        });
        thread.start();
    }

    private void endContacts() {
        startFriend();
    }

    /**
     * Each call reads the next batch on a new thread, continuing from the cursor's current
     * position.
     */
    private void startFriend() {

        Thread thread = new Thread(new Runnable() {

            public void run() {

                mFriendList =  returnContacts();
                mMainHandler.post(new Runnable() {

                    public void run() {
                        endFriend();
                    }
                });
            }
        });
        thread.start();
    }

    private void endFriend() {

        // A null batch means the contacts cursor is empty, so FRND0001 is skipped and the chain
        // goes straight to the database update.
        if(mFriendList == null) {
            startUpdate();
        }
        else {
            performFRND0001(mFriendList);
        }
    }

    /**
     * updateData runs on its own thread and reports completion through
     * HANDLER_MESSAGE_FINISH_SYNC.
     */
    private void startUpdate() {

        Thread thread = new Thread(new Runnable() {

            public void run() {
                updateData();
            }
        });
        thread.start();
    }

    //==========================================================================================
    //FRND0001
    //==========================================================================================

    private void performFRND0001(JSONArray friend_list) {

        StandardJSONTransaction tr = createTransaction("FRND0001");
        tr.put("friend_list", friend_list);
        Service.send(tr);
    }

    /**
     * Replies from all batches merge into mServerNewFriends, and a later batch overwrites the same
     * user_id.
     */
    private void notifyListenedFRND0001(StandardJSONTransaction tr) {

        try {
            JSONArray list = tr.getArray("friend_list");
            if(list != null) {
                int count = list.length();
                for(int i = 0; i < count; i++) {

                    JSONObject object   = list.getJSONObject(i);
                    FriendData friend   = makeJsonToData(object);
                    mServerNewFriends.put(JSONUtil.getSafeString(object, "user_id"), friend);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Example with 2500 contacts: batches of 1000, 1000 and 500 are sent; after the third
        // reply the cursor is on its last row, so the update starts.
        if(mContactCoursor.isClosed() || mContactCoursor.isLast()) {
            startUpdate();
        }
        else {
            startFriend();
        }
    }

    //======================================================================
    //Returns
    //======================================================================

    private Cursor retrurnContactsCursor() {

        Uri mUri = Phone.CONTENT_URI;
        String[] projection = {
            Phone.NUMBER,
            Phone.DISPLAY_NAME
        };

        Cursor mCustomer = sContext.getContentResolver().query(mUri, projection, null, null, null);
        return mCustomer;
    }

    /**
     * Reads up to SEND_COUNT rows starting from the cursor's current position, so successive calls
     * walk through the contacts in batches; it returns null only when the cursor has no rows at
     * all.
     */
    private JSONArray returnContacts() {

        JSONArray friend_list;

            if(mContactCoursor.getCount() == 0) {
                friend_list = null;
            }
            else {

                friend_list = new JSONArray();
                for(int i = 0; i < SEND_COUNT && !mContactCoursor.isLast(); i++) {
                    mContactCoursor.moveToNext();

                    JSONObject object = new JSONObject();
                    String cell = mContactCoursor.getString(0);
                    // Starts from the code for the device's country, then takes the first code in
                    // the country list that the number begins with.
                    String itnlCode = CountryNumber.getCountryNumber(CountryNumber.deviceCode(sContext));

                    @SuppressWarnings("unchecked")
                    Vector<Object> countryList = CountryNumber.getCountryNumberList(sContext);

                    for (int j = 0; j < countryList.size(); j++) {

                        @SuppressWarnings("unchecked")
                        HashMap<String, String> map = (HashMap<String, String>) countryList.elementAt(j);

                        String code = map.get("code");

                        if (cell.indexOf(code) == 0) {
                            itnlCode = code;
                            break;
                        }
                    }

                    // A matching international prefix is cut off so that it is not counted twice
                    // when itnlCode is added back below.
                    if (cell.indexOf(itnlCode) == 0) {
                        cell = StringUtil.replace(cell, itnlCode, "");
                    }

                    cell = StringUtil.convNumberString(cell);

                    // The length check keeps charAt from failing on an empty string; a leading 0
                    // is dropped, so "0101234" becomes "101234".
                    if (cell.length() > 0 && cell.charAt(0) == '0') {
                        cell = cell.substring(1);
                    }

                    // The keyword is the normalized join of code and number; for code "82" and
                    // cell "101234", "82101234" is the string passed to convNumberString.
                    String phone_keyword = StringUtil.convNumberString(itnlCode + cell);
                    String name = mContactCoursor.getString(1);

                    JSONUtil.putSafe(object, "phone_keyword", phone_keyword);
                    // Only the keyword goes to the server; the name stays in mCompareMap for use
                    // in updateData.
                    friend_list.put(object);


                    if(!mCompareMap.containsKey(phone_keyword)) {
                        mCompareMap.put(phone_keyword, name);
                    }
                }
            }

        return friend_list;
    }

    //====================================================================================

    private void updateData() {

        Uri mUri = DBInfo.Friends.CONTENT_URI;
        String[] projection = {
                "_id",
                "friend_user_id",
                "phone_keyword"
        };
        String where = "user_id = ?";
        String[] whereArgs = { String.valueOf(mMyinfo.getUserId()) };
        Cursor cursor = sContext.getContentResolver().query(mUri, projection, where, whereArgs, null);

        // When the server list is empty, the reconcile pass is skipped, so no local row is updated
        // or deleted.
        if(mServerFriends.size() != 0) {

            int index = 0;
            while(cursor.moveToNext()) {

                String user_id = cursor.getString(1);
                if(mServerFriends.containsKey(user_id)) {

                    FriendData object = mServerFriends.get(user_id);
                    if(object.phone_keyword != null && object.phone_keyword.length() > 0 && mCompareMap.containsKey(object.phone_keyword)) {
                        object.name = mCompareMap.get(object.phone_keyword);
                    }


                    // The row is updated in place by its _id, keeping its identity, rather than
                    // being deleted and inserted again.
                    index = cursor.getInt(0);
                    Uri uri = ContentUris.withAppendedId(DBInfo.Friends.CONTENT_URI, index);
                    update(uri, object);

                    // Removing matched entries leaves only server friends without a local row, and
                    // those are inserted below.
                    mServerFriends.remove(user_id);
                }
                else {

                    // A local friend the server no longer lists is deleted; delete needs only
                    // user_id.
                    FriendData object   = new FriendData();
                    object.user_id      = user_id;
                    delete(object);
                }
            }
        }

        Iterator<String> iterator = mServerFriends.keySet().iterator();
        while(iterator.hasNext()) {

            String key = iterator.next();
            FriendData object = mServerFriends.get(key);
            if(object.phone_keyword != null && object.phone_keyword.length() > 0 && mCompareMap.containsKey(object.phone_keyword)) {
                object.name = mCompareMap.get(object.phone_keyword);
            }
            insert(object);
        }

        iterator = mServerNewFriends.keySet().iterator();
        while(iterator.hasNext()) {

            String key = iterator.next();
            FriendData object = mServerNewFriends.get(key);
            if(object.phone_keyword != null && object.phone_keyword.length() > 0 && mCompareMap.containsKey(object.phone_keyword)) {
                object.name = mCompareMap.get(object.phone_keyword);
            }
            insert(object);
        }
        cursor.close();
        // The cursor is closed before the finish message is sent, so endSync runs on mHandler's
        // thread only after all writes are done.
        sendMessage(HANDLER_MESSAGE_FINISH_SYNC);
    }


    //======================================================================
    // NETWORK
    //======================================================================

    private StandardJSONTransaction createTransaction(String code) {

        // Same header setup as every sync transaction uses: HANDLE is the runtime class name, a
        // null user id becomes "", and this object is registered as the transaction's client.
        StandardJSONTransaction tr = new StandardJSONTransaction(code);

        String USER_ID = new MyInfo(sContext).getUserId();
        tr.VERSION  = Base.getVersionName();
        tr.SESSION  = Base.getSession();
        tr.REQUEST  = Base.getRequest();
        tr.HANDLE   = getClass().getName();
        tr.USER_ID  = (USER_ID == null) ? "" : USER_ID;
        tr.MEDIA_ID = "SGA1";
        tr.LOCALE   = Base.getLocale();
        tr.setClient(this);
        return tr;
    }
}
