/*
 * Resubmits stored purchase receipts for the current user, one at a time, as SHOP0005
 * transactions. Receipts are kept in the "Preferences_cash" preference store under the key userId
 * + "/" + order number. makePayment rebuilds the in-memory queue mFailes from that store. start()
 * then sends the queue head through performSHOP0005. A successful SHOP0005 reply deletes the head
 * from both the store and the queue and sends the next receipt. A SHOP0005 error sends the same
 * head again. When the queue is empty, mChecking is cleared so that a later start() can begin a
 * new chain.
 */
package net.welvabex.android.network;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.Service;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.util.PreferenceUtil;

public class PaymentCheck extends NetworkClient {

    //======================================================================
    // CONSTRUCTOR
    //======================================================================

    private static PaymentCheck     sInstaance;
    /**
     * Static and set by the constructor; since the singleton is built only once, it holds the
     * context from the first getInstance call.
     */
    private static Context          mContext;

    private MyInfo mMyinfo;
    /**
     * Queue of maps with "key" (the order number) and "value" (the receipt data); element 0 is the
     * receipt currently being sent.
     */
    private Vector<HashMap<String, String>> mFailes;

    /**
     * Creates the instance on the first call; later calls return it unchanged and ignore their
     * context argument.
     */
    public static PaymentCheck getInstance(Context context) {

        if(sInstaance == null) {
            sInstaance = new PaymentCheck(context);
        }
        return sInstaance;
    }

    private PaymentCheck(Context context) {

        mContext    = context;
        mMyinfo     = new MyInfo(context);
        mFailes     = new Vector<HashMap<String, String>>();
    }

    /**
     * True while a send chain is running, so a second start() does not launch a parallel chain;
     * only performSHOP0005 clears it.
     */
    private boolean mChecking;

    public void start() {

        // An empty user id means there is no user to check for, so nothing starts; getUserId must
        // not return null here.
        if(mMyinfo.getUserId().length() > 0 && !mChecking) {
            mChecking = true;

            // makePayment must run first so that performSHOP0005 sees the queue loaded from
            // storage; an empty queue ends the chain at once.
            makePayment();
            performSHOP0005();
        }
    }

    public void terminate() {

        // mChecking stays: a running chain clears it itself when its queue is empty.
    }

    public void putPayment(String order_number, String receipt_data) {

        // Example: user "u1" and order "A100" give the key "u1/A100", which is the same form that
        // makePayment splits apart again.
        String mKey = sInstaance.mMyinfo.getUserId() + "/" + order_number;
        PreferenceUtil.putStringData(mContext, "Preferences_cash", mKey, receipt_data);

        // Only rebuilds the queue from storage; nothing is sent until start() runs or a running
        // chain reaches the next receipt.
        makePayment();
    }

    public void removePayment(String order_number) {

        String mKey = sInstaance.mMyinfo.getUserId() + "/" + order_number;
        PreferenceUtil.removeData(mContext, "Preferences_cash", mKey);

        makePayment();
    }

    private void makePayment() {

        mFailes.removeAllElements();
        Map<String, ?> payment = PreferenceUtil.getAllPreferences(mContext, "Preferences_cash");
        Iterator<?> iterator = payment.entrySet().iterator();
        while(iterator.hasNext()) {

            HashMap<String, String>  mHashMap  = new HashMap<String, String>();
            Entry<?, ?> entry = (Entry<?, ?>) iterator.next();

            // The casts assume every stored value is a String, as written by putStringData.
            String mKey  = (String) entry.getKey();
            String mData = (String) entry.getValue();

            // The key is split on "/": element 0 must equal the current user id and element 1
            // becomes the order number, so "u1/A/2" yields "A". Entries that belong to other users
            // are skipped but stay in storage.
            if(mKey.split("/")[0].equals(mMyinfo.getUserId())) {

                mHashMap.put("key", mKey.split("/")[1]);
                mHashMap.put("value", mData);
                mFailes.add(mHashMap);
            }
        }
    }

    /**
     * Drops the confirmed head from storage and the queue; the queue must be non-empty, or
     * elementAt throws ArrayIndexOutOfBoundsException.
     */
    private void removePayment() {

        String key = mMyinfo.getUserId() + "/" + mFailes.elementAt(0).get("key");
        PreferenceUtil.removeData(mContext, "Preferences_cash", key);

        mFailes.removeElementAt(0);
    }

    //======================================================================
    // NETWORK
    //======================================================================

    protected void notifyListenedError(ProcessorProperty property, TransactionException e) {

        // A SHOP0005 failure leaves the head in place, so calling performSHOP0005 resends the same
        // receipt, and each further error resends it again.
        StandardJSONTransaction tr = (StandardJSONTransaction) e.getTransaction();
        if(tr.CODE.equals("SHOP0005") || tr.CODE.equals("SHOP0005")) {
            performSHOP0005();
        }
    }

    protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction) {

        // Only StandardJSONTransaction replies with code SHOP0005 advance the queue; other replies
        // are ignored.
        if(transaction instanceof StandardJSONTransaction) {
            StandardJSONTransaction tr = (StandardJSONTransaction) transaction;
            if(tr.CODE.equals("SHOP0005")) {
                notifyListenedSHOP0005(tr);
            }
        }
    }

    private void performSHOP0005() {

        if(mFailes.size() == 0) {
            mChecking   = false;

            terminate();
        }
        else {

            // The head is only read, not removed, because removal happens only after the server
            // confirms it in notifyListenedSHOP0005.
            HashMap<String, String> mHashmap = mFailes.elementAt(0);

            String order_number = mHashmap.get("key");
            String receipt_data = mHashmap.get("value");

            StandardJSONTransaction tr = createTransaction("SHOP0005");
            tr.put("order_number", order_number);
            tr.put("receipt_data", receipt_data);
            Service.send(tr);
        }
    }

    /**
     * The order matters: the confirmed head must be removed before performSHOP0005, or the same
     * receipt would be sent again.
     */
    private void notifyListenedSHOP0005(StandardJSONTransaction tr) {

        removePayment();
        mMyinfo.request();
        performSHOP0005();
    }

    /**
     * Fills the common header fields. HANDLE is set to the runtime class name, a null user id
     * becomes "", and setClient registers this object as the transaction's client.
     */
    private StandardJSONTransaction createTransaction(String code) {

        StandardJSONTransaction tr = new StandardJSONTransaction(code);

        String USER_ID = new MyInfo(mContext).getUserId();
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
