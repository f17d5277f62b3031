/*
 * Manages one connectionless HTTP processor registered under the name "SERVICE". A non-null
 * property means connected. connect builds and registers it once, and terminate closes,
 * unregisters and clears it. send and sendSecure pass transactions to the processor only while it
 * is set and do nothing otherwise.
 */
package net.welvabex.android.app;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.android.net.client.HttpProcessor;
import net.fenvedex.net.client.Processor;
import net.fenvedex.net.client.ProcessorProperty;

public class Service {
	private static Service instance = null;
	ProcessorProperty property = null;
	
	public static Service getInstance() {
		if(instance == null) {
			instance = new Service();
		}
		
		return instance;
	}
	
	public static void connect(Context context) {
		// step : context
		if(context == null) {
			return;
		}
		
		// step : instance
		Service service = getInstance();
		
		// step : property
		if(service.property == null) {							
			// Setup runs only while property is null, so repeated connect calls register the
			// processor once.
			try {				
				Resources resources = context.getResources();
				service.property = new ProcessorProperty("SERVICE", ProcessorProperty.TYPE_CONNECTION_LESS, "http://msg.service.example/request.json", 80, HttpProcessor.class);
				// Localized texts for each network failure kind: connect, send, receive and
				// timeout.
				service.property.setErrorMessage(ProcessorProperty.NETWORK_ERROR_CONNECT, resources.getString(R.string.network_error_connect));
				service.property.setErrorMessage(ProcessorProperty.NETWORK_ERROR_SEND, resources.getString(R.string.network_error_send));
				service.property.setErrorMessage(ProcessorProperty.NETWORK_ERROR_RECEIVE, resources.getString(R.string.network_error_receive));
				service.property.setErrorMessage(ProcessorProperty.NETWORK_ERROR_TIMEOUT, resources.getString(R.string.network_error_timeout));	

				Processor.registerProcessor(service.property);
			} catch(Exception e) {
				e.printStackTrace();       				     
			}
		}
	}

	public static void terminate() {
		// step : instance
		Service service = getInstance();
		
		// step : property
		if(service.property != null) {
			// Closes before unregistering, then clears property so later sends are dropped until
			// connect runs again.
			Processor.close(service.property);
			Processor.unregisterProcessor(service.property);		
			service.property = null;			
			Log.d("Service", "terminated");
		}
	}	
	
	public static void send(StandardJSONTransaction tr) {
		// step : instance
		Service service = getInstance();
		
		// step : send message
		if(service.property != null) {
			try {
				// The name must match the one given to ProcessorProperty in connect. Send failures
				// are only printed.
				Processor.send("SERVICE", tr);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void sendSecure(StandardJSONTransaction tr) {
		// step : instance
		Service service = getInstance();
		
		// step : send message
		if(service.property != null) {
			try {
				Processor.send("SERVICE", tr);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
