/*
 * Holds the settings of one network processor: its id, connection type, address, port and class,
 * plus one display text per network error code. Callers build it, fill in the texts with
 * setErrorMessage and pass it to the processor code. Equality and hashing use only the id.
 */
package net.fenvedex.net.client;

public class ProcessorProperty 
{
	String procId;
	int type;
	String address;
	int port;
	Class procClass;
	
	/**
	 * Connection modes passed as type; Chatting uses TYPE_CONNECTION_FULL_ASYNC.
	 */
	public static final int TYPE_CONNECTION_LESS  = 0;
	public static final int TYPE_CONNECTION_FULL_SYNC = 1;
	public static final int TYPE_CONNECTION_FULL_ASYNC = 2;
	
	/**
	 * Error codes for setErrorMessage and getErrorMessage. NETWORK_ERROR_BY_RESULT has no case in
	 * either method, so no text is stored for it.
	 */
	public static final int NETWORK_ERROR_CONNECT = 0;
	public static final int NETWORK_ERROR_SEND    = 1;
	public static final int NETWORK_ERROR_RECEIVE = 2;
	public static final int NETWORK_ERROR_TIMEOUT = 3;
	public static final int NETWORK_ERROR_BY_RESULT = 4; 
	
	/**
	 * Empty until set, so any of the four known codes returns a non-null text.
	 */
	private String errorMessageConnect = "";
	private String errorMessageSend    = "";
	private String errorMessageReceive = "";
	private String errorMessageTimeout = "";
	
	public ProcessorProperty(
			String _procID, 
			int _type,
			String _address, 
			int _port,
			Class _procClass )
	{
		this.procId    = _procID;
		this.type      = _type;
		this.address   = _address;
		this.port      = _port;
		this.procClass = _procClass;
	}
	
	public void setErrorMessage( int type, String errorMessage ){
		switch ( type ){
		case NETWORK_ERROR_CONNECT:
			this.errorMessageConnect = errorMessage;
			break;
		case NETWORK_ERROR_SEND:
			this.errorMessageSend = errorMessage;
			break;
		case NETWORK_ERROR_RECEIVE:
			this.errorMessageReceive = errorMessage;
			break;
		case NETWORK_ERROR_TIMEOUT:
			this.errorMessageTimeout = errorMessage;
			break;
		}//switch
	}//setErrorMessage
	
	
	/**
	 * Returns null for any code without a case, including NETWORK_ERROR_BY_RESULT.
	 */
	String getErrorMessage( int type ){
		String errorMessage = null;  
		switch ( type ){
		case NETWORK_ERROR_CONNECT:
			errorMessage = this.errorMessageConnect;
			break;
		case NETWORK_ERROR_SEND:
			errorMessage = this.errorMessageSend;
			break;
		case NETWORK_ERROR_RECEIVE:
			errorMessage = this.errorMessageReceive;
			break;
		case NETWORK_ERROR_TIMEOUT:
			errorMessage = this.errorMessageTimeout;
			break;
		}//switch
		return errorMessage;
	}//getErrorMessage

	public String getProcId() {
		return this.procId;
	}

	public String getAddress() {
		return this.address;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean result = false;
		if(object instanceof ProcessorProperty) {
			result = this.procId.equals(((ProcessorProperty)object).procId);
		} else if(object instanceof String) {
			result = this.procId.equals(object);
		}
		return result;
	}

	@Override
	public int hashCode() {
		return this.procId == null ? 0 : this.procId.hashCode();
	}
}
