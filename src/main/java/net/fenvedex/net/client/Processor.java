/*
 * Runs transactions over a connection that subclasses supply through connect, disconnect, write,
 * read and isConnected, queuing them, running them on background threads and reporting to a
 * Client. A static table maps each procId to a shared Processor (connection-full types) or only
 * its ProcessorProperty (connection-less, each send builds a new instance). Connection-less: a
 * receive thread connects, writes, reads one reply and disconnects while the manager thread
 * enforces the timeout. Full async: the manager connects with retries, starts send and receive
 * threads and watches for unregistration, reply timeouts and keep-alive; all three threads share
 * the transaction lists and client field.
 */
package net.fenvedex.net.client;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.util.PacketBuilder;

public abstract class Processor implements Runnable {
	
	/**
	 * Full async connect makes up to RETRY_COUNT attempts, RETRY_DURATION ms apart;
	 * TIMEOUT_DURATION ms is how often the manager checks sent transactions or emits a keep-alive.
	 */
	private final static int RETRY_COUNT = 3;
	private final static int RETRY_DURATION = 1000;
	private final static int TIMEOUT_DURATION = 30000;
	
	/**
	 * Maps procId to a Processor or a ProcessorProperty; created by the first registerProcessor()
	 * call.
	 */
	protected static Hashtable processorTable;
	private final static Vector pendingConnectionLessProcess = new Vector();
	private final static Vector runningConnectionLessProcess = new Vector();
	private ProcessorProperty property;
	private Thread managerThread = null;
	private Thread sendThread = null;
	private Thread receiveThread = null;
	/**
	 * Transactions queued by send() and not yet written; the connection-less path reads only its
	 * first element.
	 */
	private Vector willSendTransactionList = new Vector();
	/**
	 * Non-poll transactions written in full async mode and still awaiting a reply; the manager
	 * times them out and the receive thread removes matches.
	 */
	private Vector didSentTransactionList = new Vector();
	private Object managerLock = new Object();
	/**
	 * Receives callbacks; replaced by any transaction that carries its own client, and cleared on
	 * error or disconnect.
	 */
	private Client client = null;
	
	/**
	 * A procId already in the table is left as is, so the first registration wins. Connection-full
	 * types are instantiated once through procClass's no-arg constructor and reused by every send.
	 */
	public static void registerProcessor(ProcessorProperty property) throws InstantiationException, IllegalAccessException {
		if(Processor.processorTable == null) Processor.processorTable = new Hashtable();
		Object object = Processor.processorTable.get(property.procId);
		if(object == null) {
			// TYPE_CONNECTION_LESS gets a new processor per send
			if(property.type == ProcessorProperty.TYPE_CONNECTION_LESS) {
				Processor.processorTable.put(property.procId, property);
			} else {
				Processor processor = (Processor) property.procClass.newInstance();
				processor.property = property;
				processorTable.put(property.procId, processor);
			}
		}
	}
	
	/**
	 * Accepts a ProcessorProperty or a procId String; anything else throws
	 * IllegalArgumentException. Removing the entry also makes a running full async manager tear
	 * down on its next one-second check.
	 */
	public static void unregisterProcessor(Object property) {
		String procId;
		if(property instanceof ProcessorProperty) {
			procId = ((ProcessorProperty)property).procId;
		} else if(property instanceof String) {
			procId = (String)property;
		} else {
			throw new IllegalArgumentException();
		}
		
		Object object = Processor.processorTable.get(procId);
		if(object != null) {
			if(object instanceof Processor) {
				((Processor)object).client = null;
				((Processor)object).disconnect();
			}
			Processor.processorTable.remove(procId);
		}
	}
	
	/**
	 * Disconnects every live instance, then empties the table; property-only entries need no
	 * teardown.
	 */
	public static void unregisterAllProcessor() {
		Enumeration enuma = Processor.processorTable.elements();
		Object object;
		while(enuma.hasMoreElements()) {
			object = enuma.nextElement();
			if(object instanceof Processor) {
				((Processor)object).client = null;
				((Processor)object).disconnect();
			}
		}
		Processor.processorTable.clear();
	}
	
	/**
	 * An unknown procId is ignored. For a connection-less entry a fresh instance is built for this
	 * call and never stored, so its state lives only as long as its threads.
	 */
	public static void send(Object property, Transaction transaction) throws InstantiationException, IllegalAccessException {
		String procId;
		if(property instanceof ProcessorProperty) {
			procId = ((ProcessorProperty)property).procId;
		} else if(property instanceof String) {
			procId = (String)property;
		} else {
			throw new IllegalArgumentException();
		}
		
		ProcessorProperty prop;
		Processor proc = null;
		Object object = Processor.processorTable.get(procId);
		if(object != null) {
			if(object instanceof Processor) {
				proc = (Processor)object;
			} else if(object instanceof ProcessorProperty) {
				prop = (ProcessorProperty)object;
				proc = (Processor) prop.procClass.newInstance();
				proc.property = prop;
			}
			
			proc.send(transaction);
		}
	}
	
	/**
	 * Unlike unregisterProcessor(), the entry stays in the table, so a later send() reuses the
	 * same instance and can start a new manager thread.
	 */
	public static void close(Object property) {
		String procId;
		if(property instanceof ProcessorProperty) {
			procId = ((ProcessorProperty)property).procId;
		} else if(property instanceof String) {
			procId = (String)property;
		} else {
			throw new IllegalArgumentException();
		}
		
		Object object = Processor.processorTable.get(procId);
		if(object != null) {
			if(object instanceof Processor) {
				((Processor)object).client = null;
				((Processor)object).disconnect();
			}
		}
	}
	
	/**
	 * Only registered instances are affected; for connection-less procIds the client must travel
	 * with each transaction.
	 */
	public static void setClient(Object property, Client client) {
		String procId;
		if(property instanceof ProcessorProperty) {
			procId = ((ProcessorProperty)property).procId;
		} else if(property instanceof String) {
			procId = (String)property;
		} else {
			throw new IllegalArgumentException();
		}
		
		Object object = Processor.processorTable.get(procId);
		if(object != null) {
			if(object instanceof Processor) {
				((Processor)object).client = client;
			}
		}
	}
	
	/**
	 * Poll transactions get no onTransactionStart. A transaction's own client becomes the
	 * processor's client, so unmatched replies and keep-alives go to whoever sent last.
	 * Connection-less goes straight to the receive thread, which starts the manager only after
	 * connecting.
	 */
	private void send(Transaction transaction) {
		if(transaction.getClient() != null && transaction.isPoll() == false)
			transaction.getClient().onTransactionStart(property);
		
		if(transaction.getClient() != null) {
			client = transaction.getClient();
		}
		
		willSendTransactionList.addElement(transaction);
		
		switch(property.type) {
			case ProcessorProperty.TYPE_CONNECTION_LESS:
				startReceiveThread();
			break;
			case ProcessorProperty.TYPE_CONNECTION_FULL_SYNC:
			case ProcessorProperty.TYPE_CONNECTION_FULL_ASYNC:
				startManagerThread();
			break;
		}
	}
	
	private void startManagerThread() {
		// The null check keeps one manager per instance; run() clears the field when it finishes
		// so a later send can start another. The send and receive starters below follow the same
		// rule.
		if(managerThread == null) {
			managerThread = new Thread(this);
			switch(property.type) {
				case ProcessorProperty.TYPE_CONNECTION_LESS:
					managerThread.setName("connection less managerThread");
				break;
				case ProcessorProperty.TYPE_CONNECTION_FULL_SYNC:
					managerThread.setName("connection full sync managerThread");
				break;
				case ProcessorProperty.TYPE_CONNECTION_FULL_ASYNC:
					managerThread.setName("connection full async managerThread");
				break;
			}
			managerThread.start();
		}
	}
	
	protected void startSendThread() {
		if(sendThread == null) {
			sendThread = new Thread(sendRunnable);
			switch(property.type) {
				case ProcessorProperty.TYPE_CONNECTION_LESS:
					sendThread.setName("connection less sendThread");
				break;
				case ProcessorProperty.TYPE_CONNECTION_FULL_SYNC:
					sendThread.setName("connection full sync sendThread");
				break;
				case ProcessorProperty.TYPE_CONNECTION_FULL_ASYNC:
					sendThread.setName("connection full async sendThread");
				break;
			}
			sendThread.start();
		}
	}
	
	protected void startReceiveThread() {
		if(receiveThread == null) {
			receiveThread = new Thread(receiveRunnable);
			switch(property.type) {
				case ProcessorProperty.TYPE_CONNECTION_LESS:
					receiveThread.setName("connection less receiveThread");
				break;
				case ProcessorProperty.TYPE_CONNECTION_FULL_SYNC:
					receiveThread.setName("connection full sync receiveThread");
				break;
				case ProcessorProperty.TYPE_CONNECTION_FULL_ASYNC:
					receiveThread.setName("connection full async receiveThread");
				break;
			}
			receiveThread.start();
		}
	}
	
	/**
	 * Only full async uses a separate send thread; for the other types it exits at once.
	 */
	private final Runnable sendRunnable = new Runnable() {
		public void run() {
			switch(property.type) {
				case ProcessorProperty.TYPE_CONNECTION_LESS:
				break;
				case ProcessorProperty.TYPE_CONNECTION_FULL_SYNC:
				break;
				case ProcessorProperty.TYPE_CONNECTION_FULL_ASYNC:
					connectionFullAsyncSend();
				break;
			}
			sendThread = null;
		}
	};
	
	/**
	 * For connection-less this thread does all the work (connect, write, read); for full async it
	 * only reads.
	 */
	private final Runnable receiveRunnable = new Runnable() {
		public void run() {
			switch(property.type) {
				case ProcessorProperty.TYPE_CONNECTION_LESS:
					connectionLessProcess();
				break;
				case ProcessorProperty.TYPE_CONNECTION_FULL_SYNC:
					connectionFullSyncProcess();
				break;
				case ProcessorProperty.TYPE_CONNECTION_FULL_ASYNC:
					connectionFullAsyncReceive();
				break;
			}
			receiveThread = null;
		}
	};
	
	public void run() {
		switch(property.type) {
			case ProcessorProperty.TYPE_CONNECTION_LESS:
				connectionLessTimeout();
			break;
			case ProcessorProperty.TYPE_CONNECTION_FULL_SYNC:
				connectionFullSyncTimoue();
			break;
			case ProcessorProperty.TYPE_CONNECTION_FULL_ASYNC:
				connectionFullAsyncProcess();
			break;
		}
		managerThread = null;
	}
	
	/**
	 * The list holds the single transaction queued by the static send() that created this
	 * instance.
	 */
	private void connectionLessProcess() {
		Transaction transaction = (Transaction)willSendTransactionList.firstElement();
		PacketBuilder packetBuilder;
		
		try {
			// A connect failure reports the error, which also disconnects, and ends the thread
			// before the timeout watcher starts.
			connect();
			if(client != null) client.onConnected(property);
		} catch(TransactionException ex) {
			exceptionProcess(transaction, ex);
			runningConnectionLessProcess.removeAllElements();
			pendingConnectionLessProcess.removeAllElements();
			return;
		} catch(Exception ex) {
			exceptionProcess(transaction, new TransactionException(ProcessorProperty.NETWORK_ERROR_CONNECT, property.getErrorMessage(ProcessorProperty.NETWORK_ERROR_CONNECT) + "(" + ex.getMessage() + ")", transaction));
			runningConnectionLessProcess.removeAllElements();
			pendingConnectionLessProcess.removeAllElements();
			return;
		}
		
		// Started only after connect succeeds, so the transaction's timeout covers just the write
		// and read.
		startManagerThread();

		try {
			packetBuilder = transaction.getPacketBuilder();
			write(packetBuilder);
		} catch(TransactionException ex) {
			exceptionProcess(transaction, ex);
			runningConnectionLessProcess.removeAllElements();
			pendingConnectionLessProcess.removeAllElements();
			return;
		} catch(Exception ex) {
			exceptionProcess(transaction, new TransactionException(ProcessorProperty.NETWORK_ERROR_SEND, property.getErrorMessage(ProcessorProperty.NETWORK_ERROR_SEND) + "(" + ex.getMessage() + ")", transaction));
			runningConnectionLessProcess.removeAllElements();
			pendingConnectionLessProcess.removeAllElements();
			return;
		}
		
		try {
			// onTransactionEnd comes before onListenedTransaction, and the reply is delivered even
			// for poll transactions.
			packetBuilder = read();
			if(transaction.getClient() != null && transaction.isPoll() == false)
				transaction.getClient().onTransactionEnd(property);
			if(transaction.getClient() != null) {
				transaction.getClient().onListenedTransaction(property, Transaction.newInstance(packetBuilder));
			}
		} catch(TransactionException ex) {
			// A TransactionException from read is reported but falls through to the teardown
			// below, so even a NETWORK_ERROR_BY_RESULT error ends with disconnect.
			exceptionProcess(transaction, ex);
		} catch(Exception ex) {
			exceptionProcess(transaction, new TransactionException(ProcessorProperty.NETWORK_ERROR_RECEIVE, property.getErrorMessage(ProcessorProperty.NETWORK_ERROR_RECEIVE)+"(" + ex.getMessage() + ")", transaction));
			runningConnectionLessProcess.removeAllElements();
			pendingConnectionLessProcess.removeAllElements();
			return;
		}
		
		// The client is saved and cleared first, so onDisconnected goes to the saved reference
		// after the connection is down.
		Client rcl = client;
		client = null;
		resetClient();
		disconnect();
		if(rcl != null) {
			rcl.onDisconnected(property);
		}
	}
	
	/**
	 * Example: with a 5000 ms transaction timeout this wakes 5 s after connect; if receiveThread
	 * has not yet been cleared, the transaction fails with NETWORK_ERROR_TIMEOUT. Interruptions
	 * and other errors are swallowed.
	 */
	private void connectionLessTimeout() {
		try {
			Transaction transaction = (Transaction)(willSendTransactionList.firstElement());
			Thread.sleep(transaction.getTimeout());
			if(receiveThread != null) {
				exceptionProcess(transaction, new TransactionException(ProcessorProperty.NETWORK_ERROR_TIMEOUT, property.getErrorMessage(ProcessorProperty.NETWORK_ERROR_TIMEOUT), transaction));
			}
		} catch(Exception ex) {}
	}
	
	private void connectionFullSyncProcess() {}
	
	private void connectionFullSyncTimoue() {}
	
	private void connectionFullAsyncProcess() {
		Transaction transaction;
		long startTime;
		long currentTime;
		
		// The whole run holds managerLock, so a second manager on the same instance waits until
		// this one ends.
		synchronized(managerLock) {
			try {
				// Example: failures at i = 0 and 1 each sleep 1000 ms; a failure at i = 2 is
				// rethrown, so at most three attempts and about two seconds of waiting precede the
				// connect error.
				for(int i=0; i<RETRY_COUNT; i++) {
					try {
						connect();
					} catch(Exception ex) {
						if(i == RETRY_COUNT - 1) {
							throw ex;
						} else {
							Thread.sleep(RETRY_DURATION);
						}
						continue;
					}
					
					break;
				}
				if(client != null) client.onConnected(property);
			} catch(TransactionException ex) {
				// A connect failure fails the first queued transaction and drops every other
				// queued or sent one without callbacks.
				exceptionProcess((Transaction)willSendTransactionList.firstElement(), ex);
				willSendTransactionList.removeAllElements();
				didSentTransactionList.removeAllElements();
				return;
			} catch(Exception ex) {
				transaction = (Transaction)willSendTransactionList.firstElement();
				exceptionProcess(transaction, new TransactionException(ProcessorProperty.NETWORK_ERROR_CONNECT, property.getErrorMessage(ProcessorProperty.NETWORK_ERROR_CONNECT) + "(" + ex.getMessage() + ")", transaction));
				willSendTransactionList.removeAllElements();
				didSentTransactionList.removeAllElements();
				return;
			}
			
			// Send and receive threads start only after a successful connect and run while
			// isConnected() stays true.
			startSendThread();
			startReceiveThread();
			
			startTime = System.currentTimeMillis();
			while(isConnected()) {
				try {
					// Unregistration is detected here within about a second: thread fields are
					// cleared and the connection closed without notifying the client.
					if(processorTable.containsKey(property.getProcId()) == false) {
						managerThread = null;
						sendThread = null;
						receiveThread = null;
						disconnect();
						willSendTransactionList.removeAllElements();
						didSentTransactionList.removeAllElements();
						return;
					}
					
					currentTime = System.currentTimeMillis();
					// Every 30 s: if replies are outstanding, the first timed-out one fails the
					// whole connection and all transactions are dropped; if none has timed out,
					// startTime stays, so the check repeats each second. With nothing outstanding
					// the window restarts and onKeepAlive fires.
					if(currentTime >= startTime + TIMEOUT_DURATION) {
						if(didSentTransactionList.size() != 0) {
							Enumeration enuma = didSentTransactionList.elements();
							while(enuma.hasMoreElements()) {
								transaction = (Transaction)enuma.nextElement();
								if(transaction.isTimeout()) {
									transaction.echoFailed();
									exceptionProcess(transaction, new TransactionException(ProcessorProperty.NETWORK_ERROR_TIMEOUT, property.getErrorMessage(ProcessorProperty.NETWORK_ERROR_TIMEOUT), transaction));
									willSendTransactionList.removeAllElements();
									didSentTransactionList.removeAllElements();
									return;
								}
							}
						} else {
							startTime = currentTime;
							if(client != null) client.onKeepAlive(property);							
						}
					}
					// Sleep and loop errors, interruption included, are swallowed, so only a lost
					// connection or unregistration ends the loop.
					Thread.sleep(1000);
				} catch(Exception ex) {}
				
				Thread.yield();
			}
		}
		
		// Reached once isConnected() turns false, as after disconnect() on an error path; leftover
		// transactions are dropped without callbacks.
		willSendTransactionList.removeAllElements();
		didSentTransactionList.removeAllElements();
		managerThread = null;
	}
	
	/**
	 * Each 100 ms pass writes the queued transactions in order; non-poll ones are stamped and
	 * moved to didSentTransactionList for reply matching and timeout, and poll ones are forgotten
	 * once written.
	 */
	private void connectionFullAsyncSend() {
		Transaction transaction;
		Enumeration enuma;
		
		while(isConnected()) {
			transaction = null;
			if(willSendTransactionList.size() > 0) {
				transaction = (Transaction)willSendTransactionList.firstElement();
			}
			
			try {
				if(willSendTransactionList.size() > 0) {
					// Removal is by count from the head, so only the elements actually written
					// leave the queue.
					int sentCount = 0;
					enuma = willSendTransactionList.elements();
					while(enuma.hasMoreElements()) {
						transaction = (Transaction)enuma.nextElement();
						write(transaction.getPacketBuilder());
						if(transaction.isPoll() == false) {
							transaction.markSentTime();
							didSentTransactionList.addElement(transaction);
						}
						sentCount++;
					}
					while(sentCount-- > 0) willSendTransactionList.removeElementAt(0);
				}
				Thread.sleep(100);
				continue;
			} catch(TransactionException ex) {
				// A write failure reports the transaction being written, which normally
				// disconnects, and then ends the send thread.
				exceptionProcess(transaction, ex);
			} catch(Exception ex) {
				exceptionProcess(transaction, new TransactionException(ProcessorProperty.NETWORK_ERROR_SEND, property.getErrorMessage(ProcessorProperty.NETWORK_ERROR_SEND) + "(" + ex.getMessage() + ")", transaction));
			}
			return;
		}
		this.sendThread = null;
	}
	
	/**
	 * Each reply is matched against outstanding transactions with Transaction.equals; the first
	 * match is removed so it can no longer time out, and its client gets onTransactionEnd
	 * (non-poll only) and the reply. An unmatched reply, or a match with no client, goes to the
	 * processor's client.
	 */
	private void connectionFullAsyncReceive() {
		PacketBuilder packetBuilder;
		Transaction transaction;
		Transaction temp = null;
		Enumeration enuma;
		
		while(isConnected()) {
			transaction = null;
			try {
				packetBuilder = read();
				transaction = Transaction.newInstance(packetBuilder);
				// A packet that yields no Transaction is skipped without ending the loop.
				if(transaction == null) {
					Thread.yield();
					continue;
				}

				temp = null;
				enuma = didSentTransactionList.elements();
				while(temp == null && enuma.hasMoreElements()) {
					Transaction candidate = (Transaction)enuma.nextElement();
					try {
						if(transaction.equals(candidate)) {
							temp = candidate;
						}
					} catch(Exception ignore) {}
				}
				if(temp != null) didSentTransactionList.removeElement(temp);

				if(temp != null && temp.getClient() != null && temp.isPoll() == false)
					temp.getClient().onTransactionEnd(property);

				if(temp != null && temp.getClient() != null) {
					temp.getClient().onListenedTransaction(property, transaction);
				} else if(client != null) {
					client.onListenedTransaction(property, transaction);
				}
			} catch(TransactionException ex) {
				// A TransactionException is reported and the loop keeps reading while still
				// connected; any other error ends the receive thread.
				exceptionProcess(transaction, ex);
			} catch(Exception ex) {
				exceptionProcess(transaction, new TransactionException(ProcessorProperty.NETWORK_ERROR_RECEIVE, property.getErrorMessage(ProcessorProperty.NETWORK_ERROR_RECEIVE) + "(" + ex.getMessage() + ")", transaction));
				return;
			}
			Thread.yield();
		}
		this.receiveThread = null;
	}
	
	/**
	 * With a null or poll transaction the client gets no onTransactionEnd or onListenedError, but
	 * the disconnect below still happens.
	 */
	private void exceptionProcess(Transaction transaction, TransactionException exception) {
		Client rcl = this.client;
		boolean poll = true;
		if(transaction != null) {
			poll = transaction.isPoll();
		}
		
		if(rcl != null && poll == false)
			rcl.onTransactionEnd(property);
		
		if(rcl != null && poll == false)
			rcl.onListenedError(property, exception);
		
		// message id NETWORK_ERROR_BY_RESULT keeps the connection open
		if(exception.getMessageId() != ProcessorProperty.NETWORK_ERROR_BY_RESULT) {
			// resetClient stops queued or sent transactions from calling back after the connection
			// closes.
			this.client = null;
			resetClient();
			disconnect();
			if(rcl != null) {
				rcl.onDisconnected(property);
			}
		}
		
		// Thread fields are cleared even while those threads still run, so the next send() can
		// start new ones.
		managerThread = null;
		sendThread = null;
		receiveThread = null;
	}

	private void resetClient() {
		Transaction transaction;
		
		for(int i=0; i<willSendTransactionList.size(); i++) {
			transaction = (Transaction)willSendTransactionList.elementAt(i);
			transaction.setClient(null);
		}
		for(int i=0; i<didSentTransactionList.size(); i++) {
			transaction = (Transaction)didSentTransactionList.elementAt(i);
			transaction.setClient(null);
		}
	}
	
	protected ProcessorProperty getProperty() {
		return property;
	}
	
	/**
	 * Subclass contract: connect opens the link or throws, read blocks until one packet arrives,
	 * and isConnected must turn false after disconnect, since every full async loop runs while it
	 * stays true.
	 */
	protected abstract void connect() throws Exception;
	protected abstract void disconnect();
	protected abstract void priorityProcess() throws Exception;
	protected abstract void write(PacketBuilder packetBuilder) throws Exception;
	protected abstract PacketBuilder read() throws Exception;
	protected abstract boolean isConnected();
}
