/*
 * Turns the client callbacks, which run on whatever thread invokes them, into calls on the thread
 * whose Looper was current when the object was built. Each forwarded on* method packs its
 * arguments into a Hashtable under the keys "property", "transaction" or "e". It then posts a
 * message whose what code names the event. handleMessage unpacks the table on the handler's thread
 * and calls the matching protected notify* hook, which subclasses override. The on* methods are
 * final, so subclasses can only react through the hooks, and messages are delivered in the order
 * they were posted.
 */
package net.welvabex.android.network;

import android.os.Handler;
import android.os.Message;

import java.util.Hashtable;

import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.Client;
import net.fenvedex.net.client.ProcessorProperty;

public class NetworkClient extends Object implements Client {

    /**
     * Each forwarded callback sends one of these six values as Message.what, and handleMessage
     * switches on them, so they must stay distinct; a value outside the switch is dropped
     * silently.
     */
    private static final int MESSAGE_NETWORK_CONNECTED          = 0x7FFFFFF0;
    private static final int MESSAGE_NETWORK_DISCONNECTED       = 0x7FFFFFF1;

    private static final int MESSAGE_NETWORK_TRANSACTION_START  = 0x7FFFFFF2;
    private static final int MESSAGE_NETWORK_TRANSACTION_END    = 0x7FFFFFF3;

    private static final int MESSAGE_NETWORK_LISTENED_TRANSACTION = 0x7FFFFFF4;
    private static final int MESSAGE_NETWORK_LISTENED_ERROR         = 0x7FFFFFF5;

    /**
     * Handler() with no Looper argument binds to the Looper of the thread running the constructor,
     * so every notify* hook runs there; building a NetworkClient on a thread without a Looper
     * throws a RuntimeException.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // The cast holds because sendMessage is the only place that posts to this handler, and
            // every caller passes a Hashtable as obj.
            NetworkClient.this.handleMessage(msg.what, (Hashtable<String, Object>) msg.obj);
        }
    };

    /**
     * obtainMessage takes a pooled Message and fills in what and obj, and sendMessage appends it
     * to the queue, so hooks run in the same order as the callbacks arrived.
     */
    private final void sendMessage(int message, Hashtable<String, Object> messageObject) {
        Message msg = handler.obtainMessage(message, messageObject);
        handler.sendMessage(msg);
    }

    /**
     * Keys read here must match the ones written by the on* methods; a key that is absent comes
     * back as null and reaches the hook as a null argument.
     */
    private void handleMessage(int message, Hashtable<String, Object> mObjectTable) {

        switch(message) {

            case MESSAGE_NETWORK_CONNECTED :
                notifyConnected((ProcessorProperty) mObjectTable.get("property"));
                break;

            case MESSAGE_NETWORK_DISCONNECTED :
                notifyDisconnected((ProcessorProperty) mObjectTable.get("property"));
                break;

            case MESSAGE_NETWORK_TRANSACTION_START :
                notifyTransactionStart((ProcessorProperty) mObjectTable.get("property"));
                break;

            case MESSAGE_NETWORK_TRANSACTION_END :
                notifyTransactionEnd((ProcessorProperty) mObjectTable.get("property"));
                break;

            case MESSAGE_NETWORK_LISTENED_TRANSACTION :
                notifyListenedTransaction((ProcessorProperty)mObjectTable.get("property"), (Transaction) mObjectTable.get("transaction"));
                break;

            case MESSAGE_NETWORK_LISTENED_ERROR :
                notifyListenedError((ProcessorProperty)mObjectTable.get("property"), (TransactionException) mObjectTable.get("e"));
                break;
        }
    }

    @Override
    public final void onConnected(ProcessorProperty property) {

        // Hashtable.put throws NullPointerException for a null value, so a null property fails
        // here on the calling thread and no message is posted.
        Hashtable<String, Object> mObjectTable = new Hashtable<String, Object>();
        mObjectTable.put("property", property);
        sendMessage(MESSAGE_NETWORK_CONNECTED, mObjectTable);
    }

    @Override
    public final void onDisconnected(ProcessorProperty property) {

        Hashtable<String, Object> mObjectTable = new Hashtable<String, Object>();
        mObjectTable.put("property", property);
        sendMessage(MESSAGE_NETWORK_DISCONNECTED, mObjectTable);
    }

    @Override
    public final void onTransactionStart(ProcessorProperty property) {

        Hashtable<String, Object> mObjectTable = new Hashtable<String, Object>();
        mObjectTable.put("property", property);
        sendMessage(MESSAGE_NETWORK_TRANSACTION_START, mObjectTable);
    }

    @Override
    public final void onTransactionEnd(ProcessorProperty property) {

        Hashtable<String, Object> mObjectTable = new Hashtable<String, Object>();
        mObjectTable.put("property", property);
        sendMessage(MESSAGE_NETWORK_TRANSACTION_END, mObjectTable);
    }

    @Override
    public final void onListenedTransaction(ProcessorProperty property, Transaction transaction) {

        // Both entries go into one table so that the hook receives the property and the
        // transaction together in a single message.
        Hashtable<String, Object> mObjectTable = new Hashtable<String, Object>();
        mObjectTable.put("property", property);
        mObjectTable.put("transaction", transaction);
        sendMessage(MESSAGE_NETWORK_LISTENED_TRANSACTION, mObjectTable);
    }

    @Override
    public final void onListenedError(ProcessorProperty property, TransactionException e) {

        Hashtable<String, Object> mObjectTable = new Hashtable<String, Object>();
        mObjectTable.put("property", property);
        mObjectTable.put("e", e);
        sendMessage(MESSAGE_NETWORK_LISTENED_ERROR, mObjectTable);
    }

    /**
     * Not forwarded: this runs directly on the caller's thread and does nothing unless a subclass
     * overrides it, since it is not final.
     */
    @Override
    public void onKeepAlive(ProcessorProperty property) {

    }

    @Override
    public void onEchoFailed(Transaction transaction) {

    }

    /**
     * The default hooks are empty; subclasses override the ones they need, and each runs on the
     * handler's thread.
     */
    protected void notifyConnected(ProcessorProperty property) {

    }

    protected void notifyDisconnected(ProcessorProperty property) {

    }

    protected void notifyTransactionStart(ProcessorProperty property) {

        if(property.getProcId().equals("CHAT")) {
        }
    }

    protected void notifyTransactionEnd(ProcessorProperty property) {

    }

    protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction) {

    }

    protected void notifyListenedError(ProcessorProperty property, TransactionException e) {

    }
}
