/*
 * Base for a unit of exchange that converts itself to and from a PacketBuilder, remembers its
 * owning client, and tracks a send time against a timeout. newInstance() builds the right subclass
 * from an incoming packet by loading the class named by its transaction code.
 */
package net.fenvedex.net;

import net.fenvedex.net.client.Client;
import net.fenvedex.net.util.PacketBuilder;

public abstract class Transaction {

	private Client client;
	private long sentTime;
	private long timeout = 30000L;
	private boolean isPoll = false;

	public static Transaction newInstance(PacketBuilder packetBuilder)
			throws Exception {

		// The named class needs an accessible no-argument constructor and must extend Transaction;
		// otherwise the reflection or the cast throws.
		Class<?> transactionClass = Class.forName(packetBuilder
				.getTransactionCode());
		Transaction transaction = (Transaction) transactionClass.newInstance();
		transaction.setPacketBuilder(packetBuilder);
		return transaction;
	}

	public abstract void setPacketBuilder(PacketBuilder packetBuilder)
			throws Exception;

	public abstract PacketBuilder getPacketBuilder() throws Exception;

	public Client getClient() {

		return client;
	}

	public void setClient(Client client) {

		this.client = client;
	}

	protected void setPoll() {

		isPoll = true;
	}

	public boolean isPoll() {

		return isPoll;
	}

	protected void setTimeout(long timeout) {

		this.timeout = timeout;
	}

	public void markSentTime() {

		sentTime = System.currentTimeMillis();
	}

	/**
	 * For example, a transaction sent at 1000 ms with the 30000 ms default turns true after 31000
	 * ms. Before markSentTime() runs, sentTime is 0, so the result is already true.
	 */
	public boolean isTimeout() {

		return (sentTime + timeout < System.currentTimeMillis());
	}

	public long getTimeout() {

		return timeout;
	}

	@Override
	public boolean equals(Object obj) {

		// Any two instances of the same class are equal, with hashCode to match, unless a subclass
		// narrows the rule.
		return obj != null && getClass().equals(obj.getClass());
	}

	@Override
	public int hashCode() {

		return getClass().hashCode();
	}

	public void echoFailed() {

	}
}
