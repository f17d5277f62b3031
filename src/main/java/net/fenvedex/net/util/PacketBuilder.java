/*
 * Contract for packets that convert to and from bytes and name their transaction.
 */
package net.fenvedex.net.util;

public interface PacketBuilder
{
	public String getTransactionCode() throws Exception;	
	
	public void fromBytes( byte[] buffers );
	
	public byte[] toBytes();
}
