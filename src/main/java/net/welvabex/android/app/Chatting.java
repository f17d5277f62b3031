/*
 * Keeps one process-wide chat session on the "CHAT" processor. Static methods register a
 * ProcessorProperty holding the login credentials, send connection, keep-alive and chat
 * transactions, and tear the session down. Each Client callback wraps its arguments in a Hashtable
 * and posts it to a static Handler, so handleMessage applies the resulting state changes on that
 * Handler's thread. Messages whose targets include the user's own key are tracked in echoTable
 * until the same message comes back, fails or the session ends. A keep-alive timer ends the
 * session when no transaction arrives in time, and incoming messages are deduplicated on disk
 * before they can raise a notification.
 */
package net.welvabex.android.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.fenvedex.net.ChatTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.ChatProcessor;
import net.fenvedex.net.client.Client;
import net.fenvedex.net.client.Processor;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.info.IStatus;
import net.welvabex.android.sketchbook.Topic;

import org.json.JSONArray;

public class Chatting implements Client, ChatProcessor.ReconnectListener {

	/**
	 * Receives echo events for messages the user sent to themselves, and every incoming chat
	 * message that handleMessage accepts.
	 */
	public interface OnChattingListener {
		public void chattingDidEchoRequest(ChatTransaction tr);
		public void chattingDidEchoResponse(ChatTransaction tr);
		public void chattingDidEchoFailed(ChatTransaction tr);
		public void chattingReceivedMessage(ProcessorProperty property, ChatTransaction tr);
	}
	
	/**
	 * Private what codes for the Handler. Each callback below posts one of them, and handleMessage
	 * switches on them.
	 */
	private static final int MESSAGE_NETWORK_CONNECTED = 2147483632;
	private static final int MESSAGE_NETWORK_DISCONNECTED = 2147483633;
	private static final int MESSAGE_NETWORK_TRANSACTION_START = 2147483634;
	private static final int MESSAGE_NETWORK_TRANSACTION_END = 2147483635;
	private static final int MESSAGE_NETWORK_LISTENED_TRANSACTION = 2147483636;
	private static final int MESSAGE_NETWORK_LISTENED_ERROR = 2147483637;
	private static final int MESSAGE_NETWORK_KEEPALIVE = 2147483638;
	private static final int MESSAGE_NETWORK_ECHO_FAILED = 2147483639;
	private static final int MESSAGE_NETWORK_TIMEOUT = 2147483640;
	
	private static Chatting instance = null;
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that first loads this class, and handleMessage runs on that thread. Every message obj is a
	 * Hashtable built by the callbacks below.
	 */
	private static final Handler handler = new Handler() {
	    public void handleMessage(Message msg) {
	    	getInstance().handleMessage(msg.what, (Hashtable<String, Object>)msg.obj);
	    }
	};
	
	Context context = null;
	String userKey = null;
	String password = null;
	OnChattingListener listener = null;
	ProcessorProperty property = null;
	/**
	 * Set true on MESSAGE_NETWORK_CONNECTED and false by terminate. connect sends a connection
	 * packet only while it is false.
	 */
	Boolean connection = false;
	/**
	 * Counts messages carrying a count since the last connect. It is compared with that count so
	 * that one notification is posted for a batch.
	 */
	int remainMessage = 0;
	Timer keepAliveTimer = null;
	KeepAliveTask keepAliveTask= null;
	/**
	 * Pending self-targeted messages, keyed by their request string. Entries leave only through
	 * endEcho, failedEcho or resetEcho.
	 */
	Hashtable<String, ChatTransaction> echoTable = new Hashtable<String, ChatTransaction>();
	
	// Keeps the last 25 message ids on disk; returns false for an id already seen.
	public Boolean verifyMessage(String messageID) {
		// A null or empty id is always accepted and leaves the file untouched.
		if(messageID != null && messageID.length() > 0) {
			Vector<String> messageStack = new Vector<String>();
			IStatus status = new IStatus(context);
			File file = new File(status.getRootPath() + "/messageStack.json");
			if(file.exists()) {
				DataInputStream is = null;
				try {
					is = new DataInputStream(new FileInputStream(file));
					// Reads the whole file into one buffer sized to its length, then parses it as
					// a JSON array of strings.
					byte[] buffer = new byte[(int)file.length()];
					is.read(buffer);
					is.close();
					JSONArray array = new JSONArray(new String(buffer,"UTF-8"));
					for(int i=0;i<array.length();i++) {
						messageStack.add(array.getString(i));
					}
				} catch(Exception e) {
					try {
						is.close();
					} catch (Exception e2) {}
					e.printStackTrace();
					// Any read or parse failure discards the stored history. The id then counts as
					// new, and the file is rewritten holding only that id.
					messageStack.clear();
				}
			}
			for(String old:messageStack) {
				if(old.equals(messageID)) return false;
			}
			messageStack.add(messageID);
			
			// At most one id is added per call, so dropping the oldest once keeps 25. For example,
			// 25 stored ids plus a new one give 26, and index 0 is removed.
			if(messageStack.size() > 25) {
				messageStack.remove(0);
			}
			
			JSONArray array = new JSONArray(messageStack);
			FileOutputStream fos = null;
			try {
				File file2 = new File(status.getRootPath() + "/messageStack.json");
				fos = new FileOutputStream(file2);
				fos.write(array.toString().getBytes());
				fos.close();
			} catch(Exception e) {
				e.printStackTrace();
				try {
					fos.close();
				} catch (Exception e2) {}
			}
			
			// The id is accepted even if writing the file fails.
			return true;
		}
		return true;
	}
	
	/**
	 * Registers a message the sender expects to receive back, replacing any pending entry with the
	 * same request key, and tells the listener the request is under way.
	 */
	public void beginEcho(ChatTransaction tr) {
		echoTable.put(tr.getRequest(), tr);
		if(listener != null) {
			listener.chattingDidEchoRequest(tr);
		}
		Log.d("CHATTING","beginEcho");
	}
	
	/**
	 * Completes a pending echo when the same request comes back. A transaction that was never
	 * registered, or was already completed, produces no listener call.
	 */
	public void endEcho(ChatTransaction tr) {
		if(echoTable.containsKey(tr.getRequest())) {
			if(listener != null) {
				listener.chattingDidEchoResponse(tr);
			}
			echoTable.remove(tr.getRequest());
		}
		Log.d("CHATTING","endEcho");
	}
	
	/**
	 * Uses the same lookup as endEcho but reports failure, so a second failure report for one
	 * request stays silent.
	 */
	public void failedEcho(ChatTransaction tr) {
		if(echoTable.containsKey(tr.getRequest())) {
			if(listener != null) {
				listener.chattingDidEchoFailed(tr);
			}
			echoTable.remove(tr.getRequest());
		}
		Log.d("CHATTING","failedEcho");
	}
	
	/**
	 * Fails every pending echo. terminate calls it so that no listener is left waiting after the
	 * session closes.
	 */
	public void resetEcho() {
		Enumeration<ChatTransaction> enumerator = echoTable.elements();
		while(enumerator.hasMoreElements()) {
			ChatTransaction tr = enumerator.nextElement();
			if(listener != null) {
				listener.chattingDidEchoFailed(tr);
			}
			echoTable.remove(tr.getRequest());
		}
		Log.d("CHATTING","resetEcho");
	}
	
	/**
	 * Restarts the 30-second timer and then sends a keep-alive packet carrying the user key. When
	 * the timer fires, KeepAliveTask posts MESSAGE_NETWORK_TIMEOUT, which terminates the session,
	 * unless restKeepAlive cancels the timer first.
	 */
	public void beginKeepAlive() {
		// A cancelled Timer cannot take new tasks, and a TimerTask cannot be scheduled twice, so a
		// fresh Timer and task are created each time.
		if(keepAliveTimer != null) {
			keepAliveTimer.cancel();
			keepAliveTimer = null;
			keepAliveTask = null;
		}
		keepAliveTask = new KeepAliveTask();
		keepAliveTimer = new Timer("chatting_keepalive_timer");
		keepAliveTimer.schedule(keepAliveTask, 30000);

		try
        {
			ChatTransaction tr  = new ChatTransaction();
			tr.setClient(this);
			tr.setKeepAlivePacket(userKey);
	        // A send failure is only logged; the timer keeps running regardless.
	        Processor.send( "CHAT", tr );	        	
        } catch(Exception e)
        {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Cancels the timer without sending anything. handleMessage calls it for every incoming
	 * transaction.
	 */
	public void restKeepAlive() {
		if(keepAliveTimer != null) {
			keepAliveTimer.cancel();
			keepAliveTimer = null;
			keepAliveTask = null;
		}
	}
	
	/**
	 * Created on the first call; every static method works on this single instance.
	 */
	public static Chatting getInstance() {
		if(instance == null) {
			instance = new Chatting();
		}
		return instance;
	}
	
	public static String getTarget() {
		return "http://im-server.example:8787";
	}
	
	/**
	 * Clears the stored credentials, so connect(Context) and the rebuild in send no longer start a
	 * session. An open session stays open.
	 */
	public static void reset() {
		getInstance().userKey = null;
		getInstance().password = null;
	}
	
	/**
	 * Reconnects with the credentials kept from the last accepted connect call, and does nothing
	 * after reset.
	 */
	public static void connect(Context context) {
		Chatting i = getInstance();
		if(i.userKey != null && i.password != null) {
			connect(context, i.userKey, i.password);
		}
	}
	
	public static void connect(Context context, String userKey, String password) {
		// All four arguments must be non-null and both strings non-empty; otherwise nothing is
		// stored or sent.
		if(context != null && userKey != null && password != null && userKey.length() > 0 && password.length() > 0) {
			getInstance().context = context;
			getInstance().userKey = userKey;
			getInstance().password = password;
			// The property is built only while none is registered. New credentials therefore reach
			// the login address only after terminate clears the old property.
			if(getInstance().property == null) {
				try {
					Resources res = context.getResources();
					// The login address carries URL-encoded credentials. "CHAT" is the processor
					// id that every Processor.send in this class uses.
					getInstance().property = new ProcessorProperty("CHAT",ProcessorProperty.TYPE_CONNECTION_FULL_ASYNC, getTarget() + "/session/login/?loginid=" + URLEncoder.encode(userKey, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8"), 8787, ChatProcessor.class);
					// Error texts come from the app's string resources, one per network error
					// code.
					getInstance().property.setErrorMessage(ProcessorProperty.NETWORK_ERROR_CONNECT, res.getString(R.string.network_error_connect));
					getInstance().property.setErrorMessage(ProcessorProperty.NETWORK_ERROR_SEND, res.getString(R.string.network_error_send));
					getInstance().property.setErrorMessage(ProcessorProperty.NETWORK_ERROR_RECEIVE, res.getString(R.string.network_error_receive));
					getInstance().property.setErrorMessage(ProcessorProperty.NETWORK_ERROR_TIMEOUT, res.getString(R.string.network_error_timeout));
					Processor.registerProcessor(getInstance().property);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Skips the connection packet while already connected, so a repeated call only
			// refreshes the stored values.
			if(!getInstance().connection) {
				try {
					ChatTransaction tr = new ChatTransaction();
					tr.setClient(getInstance());
					tr.setConnectionPacket();
			        Processor.send( "CHAT", tr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Does nothing if no property is registered. It fails pending echoes and stops the timer
	 * before closing the connection, then clears the property so the next connect or send
	 * registers a new one.
	 */
	public static void terminate() {
		if(getInstance().property != null)
		{
			getInstance().restKeepAlive();
			getInstance().resetEcho();
			getInstance().connection = false;
			Processor.close( getInstance().property );
			Processor.unregisterProcessor( getInstance().property );
			getInstance().property = null;
			
	        Log.d( "Chatting", "terminated" );
		}
	}
	
	public static void setListener(OnChattingListener listener) {
		getInstance().listener = listener;
	}
	
	/**
	 * Sends a chat transaction. If terminate cleared the property, it first re-registers the
	 * processor from the stored context and credentials.
	 */
	public static void send(ChatTransaction tr) {
		if(getInstance().property == null) {
			if(getInstance().context != null && getInstance().userKey != null && getInstance().password != null) {
				try {
					Resources res = getInstance().context.getResources();
					getInstance().property = new ProcessorProperty("CHAT",ProcessorProperty.TYPE_CONNECTION_FULL_ASYNC, getTarget() + "/session/login/?loginid=" + getInstance().userKey + "&pwd=" + getInstance().password, 8787, ChatProcessor.class);
					getInstance().property.setErrorMessage(ProcessorProperty.NETWORK_ERROR_CONNECT, res.getString(R.string.network_error_connect));
					getInstance().property.setErrorMessage(ProcessorProperty.NETWORK_ERROR_SEND, res.getString(R.string.network_error_send));
					getInstance().property.setErrorMessage(ProcessorProperty.NETWORK_ERROR_RECEIVE, res.getString(R.string.network_error_receive));
					getInstance().property.setErrorMessage(ProcessorProperty.NETWORK_ERROR_TIMEOUT, res.getString(R.string.network_error_timeout));
					Processor.registerProcessor(getInstance().property);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Without enough state to register, a self-targeted message is registered and
				// failed at once, so the listener sees both events. The message itself is not
				// sent.
				if(getInstance().userKey != null) {
					for(String target:tr.getTarget()) {
						if(target.equals(getInstance().userKey)) {
							getInstance().beginEcho(tr);
							getInstance().failedEcho(tr);
							break;
						}
					}
				}
				return;
			}
		}
		try {
			// Only messages whose targets include the user's own key are tracked, since only those
			// come back; endEcho runs when handleMessage receives them.
			if(getInstance().userKey != null) {
				for(String target:tr.getTarget()) {
					if(target.equals(getInstance().userKey)) {
						getInstance().beginEcho(tr);
						break;
					}
				}
			}
			// Fills an empty push text from the nickname and the message, cutting the message to
			// 50 characters. For example, a 60-character message becomes the nickname, a newline,
			// its first 50 characters and "...".
			if(tr.push.length() <= 0 && tr.message.length() > 0) {
				tr.push = tr.nickname + "\n" + tr.message;
				if(tr.message.length() > 50) {
					tr.push = tr.nickname + "\n" + tr.message.substring(0,50) + "...";
				}
			}
			tr.setClient(getInstance());
	        Processor.send( "CHAT", tr);
		} catch (Exception e) {
			// Any failure reports the echo as failed; failedEcho does nothing for an untracked
			// message.
			getInstance().failedEcho(tr);
			e.printStackTrace();
		}
	}
	
	@Override
	public  void onReconnect() {
		try {
			ChatTransaction tr = new ChatTransaction();
			tr.setClient(getInstance());
			tr.setConnectionPacket();
	        Processor.send( "CHAT", tr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onConnected(ProcessorProperty property )
	{
        Hashtable<String,Object> messageObject = new Hashtable<String, Object>();
        messageObject.put("property",property);
        Message msg = handler.obtainMessage( MESSAGE_NETWORK_CONNECTED, messageObject );
        handler.sendMessage( msg );	        
	}
	
	@Override
	public void onDisconnected( ProcessorProperty property )
	{   
        Hashtable<String,Object> messageObject = new Hashtable<String, Object>();
        messageObject.put("property",property);
        Message msg = handler.obtainMessage( MESSAGE_NETWORK_DISCONNECTED, messageObject );
        handler.sendMessage( msg );
	}
	
	@Override
	public void onTransactionStart( ProcessorProperty property )
	{
        Hashtable<String,Object> messageObject = new Hashtable<String, Object>();
        messageObject.put("property",property);
        Message msg = handler.obtainMessage( MESSAGE_NETWORK_TRANSACTION_START, messageObject );
        handler.sendMessage( msg );
	}
	
	@Override
	public void onTransactionEnd( ProcessorProperty property )
	{
        Hashtable<String,Object> messageObject = new Hashtable<String, Object>();
        messageObject.put("property",property);
        Message msg = handler.obtainMessage( MESSAGE_NETWORK_TRANSACTION_END, messageObject );
        handler.sendMessage( msg );
	}

	@Override
	public void onListenedTransaction( ProcessorProperty property, Transaction transaction )
	{
        Hashtable<String,Object> messageObject = new Hashtable<String, Object>();
        messageObject.put("property",property);
        messageObject.put("transaction",transaction);
        
        Message msg = handler.obtainMessage( MESSAGE_NETWORK_LISTENED_TRANSACTION, messageObject );
        handler.sendMessage( msg );
	}
	
	@Override
	public void onListenedError( ProcessorProperty property, TransactionException e )
	{
        Hashtable<String,Object> messageObject = new Hashtable<String, Object>();
        messageObject.put("property",property);
        messageObject.put("e",e);
        
        Message msg = handler.obtainMessage( MESSAGE_NETWORK_LISTENED_ERROR, messageObject );
        handler.sendMessage( msg );
	}
	
	@Override
	public void onKeepAlive( ProcessorProperty property )
	{
        Hashtable<String,Object> messageObject = new Hashtable<String, Object>();
        messageObject.put("property",property);
        Message msg = handler.obtainMessage( MESSAGE_NETWORK_KEEPALIVE, messageObject );
        handler.sendMessage( msg );
	}
	
	@Override
	public void onEchoFailed( Transaction transaction )
	{
        Hashtable<String,Object> messageObject = new Hashtable<String, Object>();
        messageObject.put("transaction",transaction);
        Message msg = handler.obtainMessage( MESSAGE_NETWORK_ECHO_FAILED, messageObject );
        handler.sendMessage( msg );
	}

	/**
	 * Codes without a case here, such as transaction start, transaction end and listened errors,
	 * change nothing.
	 */
	protected void handleMessage(int message, Hashtable<String, Object> messageObjectTable) {
    	switch( message )
    	{
    	case MESSAGE_NETWORK_CONNECTED:
    	{
    		Log.d("CHATTING", "connected");
    		// A new connection restarts the batch counting used for notifications.
    		remainMessage = 0;
    		connection = true;
    		break;
    	}
    	case MESSAGE_NETWORK_DISCONNECTED:
    	{
    		Log.d("CHATTING", "disconnected");
    		// A dropped connection and a timer timeout (the case below) both tear the whole
    		// session down through terminate.
    		terminate();
    		break;
    	}
		case MESSAGE_NETWORK_KEEPALIVE:
		{
			// Restarts the timer and sends a keep-alive packet.
			beginKeepAlive();
			break;
		}
		case MESSAGE_NETWORK_TIMEOUT:
		{
			Log.d( "Chatting", "timeout" );
			Chatting.terminate();
			break;
		}
    	case MESSAGE_NETWORK_ECHO_FAILED:
    	{
    		ChatTransaction tr = (ChatTransaction)messageObjectTable.get( "transaction" );
    		failedEcho(tr);
    		break;
    	}
    	case MESSAGE_NETWORK_LISTENED_TRANSACTION:
    	{
    		ChatTransaction tr = (ChatTransaction)messageObjectTable.get( "transaction" );
    		ProcessorProperty property = (ProcessorProperty)messageObjectTable.get( "property" );
    		// Any incoming transaction stops the pending timeout.
    		restKeepAlive();
    		// A "reply" system flag and a "ping" command are each answered with a reply packet
    		// built from the received transaction; send errors are discarded.
    		if("reply".equals(tr.getSystem())) {
                try
                {
        			ChatTransaction ping  = new ChatTransaction();
        			ping.setReplyPacket(tr);
        	        Processor.send("CHAT",ping);
                } catch(Exception e) {} 
    		}
    		if("ping".equals(tr.command)) {
                try
                {
        			ChatTransaction ping  = new ChatTransaction();
        			ping.setReplyPacket(tr);
        	        Processor.send("CHAT",ping);
                } catch(Exception e) {}    			
    		} else if("app.keepalive".equals(tr.command)) {
    			restKeepAlive();
    		} else {
	    		// A message whose id is already in the on-disk history is dropped entirely.
	    		if(verifyMessage(tr.getMsgid())) {
	    			// A message with a count increments remainMessage even if it is then skipped.
	    			// A count of zero or less ends handling here, before the listener, echo and
	    			// notification steps. A count that is not an integer throws
	    			// NumberFormatException.
	    			if(tr.getCount() != null) {
	    				remainMessage++;
	    				int count = Integer.parseInt(tr.getCount());
	    				if(count <= 0) break;
	    			}
		    		if(tr.topicid != null && tr.topicid.length() > 0) {
		    			Topic.incommingMessage(instance.context, tr, userKey);
		    		}
		    		if(listener != null) {
		    			listener.chattingReceivedMessage(property, tr);
		    		}
		    		// Completes the echo if this is a message the user sent to themselves.
		    		endEcho(tr);
		    		// Notifications are posted only for messages from other senders.
		    		if(userKey != null && tr.sender.equals(userKey) == false) {
		    			String contents = "";
		    			if(tr.push != null && tr.push.length() > 0) {
			    			// The first line of the push text is treated as the nickname line. A
			    			// single line is used whole; with more lines the first is dropped and
			    			// the rest are rejoined, so "nick\nhello\nworld" gives "hello\nworld".
			    			// An empty push falls back to the message.
			    			String strings[] = tr.push.split("\n");
			    			if(strings != null && strings.length == 1) {
			    				contents = tr.push;
			    			} else if(strings != null && strings.length > 1) {
			    				StringBuffer stringBuffer = new StringBuffer();
			    				for(int i=0;i<strings.length;i++) {
			    					if(i == 0) continue;
			    					if(i > 1) stringBuffer.append("\n");
			    					stringBuffer.append(strings[i]);
			    				}
			    				contents = stringBuffer.toString();
			    			} else {
			    				contents = tr.message;
			    			}
		    			} else {
		    				contents = tr.message;
		    			}
		    			// For a counted batch, one notification is posted once remainMessage
		    			// reaches the count; with count 3, it posts on the third such message
		    			// since connecting. Otherwise a notification is posted unless topicid
		    			// equals GCMIntentService.sTopicId.
		    			if(tr.topicid != null && tr.getCount() != null) {
			    			int count = Integer.parseInt(tr.getCount()); 
			    			if(remainMessage >= count) {
			    				GCMIntentService.postPush(context, tr.expression, tr.nickname,contents, 0, tr.topicid);
			    			}
		    			} else if(tr.topicid.equals(GCMIntentService.sTopicId) == false) {
		    				GCMIntentService.postPush(context, tr.expression, tr.nickname,contents, 0, tr.topicid);
		    			}
		    		}
	    		}
    		}
    		break;
    	}
    	}
	}
	
    /**
     * Runs on the Timer's thread and only posts MESSAGE_NETWORK_TIMEOUT, so terminate runs on the
     * Handler's thread.
     */
    private static class KeepAliveTask extends TimerTask
    {
		@Override
        public void run()
        {
	        Hashtable<String,Object> messageObject = new Hashtable<String, Object>();
	        Message msg = handler.obtainMessage( MESSAGE_NETWORK_TIMEOUT, messageObject );
	        handler.sendMessage( msg );          
        }
    }
	
}
