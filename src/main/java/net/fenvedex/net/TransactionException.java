/*
 * An exception that ties a numeric message id, and the Transaction that failed, to the usual
 * message text.
 */
package net.fenvedex.net;

public class TransactionException extends Exception {

	private int messageId;
	private Transaction transaction;

	public TransactionException(int messageId, String message,
			Transaction transaction) {

		super(message);
		this.messageId = messageId;
		this.transaction = transaction;
	}

	public int getMessageId() {

		return messageId;
	}

	public Transaction getTransaction() {

		return transaction;
	}
}
