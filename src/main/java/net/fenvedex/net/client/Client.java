/*
 * Callbacks a Processor uses to report connection, transaction start and end, received replies,
 * errors, keep-alive and disconnect; onTransactionStart runs on the sender's thread, and the
 * others may run on Processor's background threads.
 */
package net.fenvedex.net.client;

import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;

public interface Client {
	public void onConnected(ProcessorProperty property);
	
	public void onTransactionStart(ProcessorProperty property);
	
	public void onTransactionEnd(ProcessorProperty property);
	
	public void onListenedTransaction(ProcessorProperty property, Transaction transaction);
	
	public void onListenedError(ProcessorProperty property, TransactionException exception);
	
	public void onEchoFailed(Transaction transaction);
	
	public void onDisconnected(ProcessorProperty property);
	
	public void onKeepAlive(ProcessorProperty property);
}
