/*
 * Connects a chat session in two steps: authorize() sends an HTTP GET with Basic credentials taken
 * from the query string of the configured address, and connect() reads a WebSocket path from the
 * JSON reply and opens a WebSocket there. Processor drives the rest through the ws field: write()
 * sends a ChatPacketBuilder as text, read() blocks until a frame parses, and disconnect() drops
 * the socket so isConnected() turns false and Processor's loops end.
 */
package net.fenvedex.net.client;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.util.UUID;

import net.fenvedex.android.io.WebSocket;
import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.util.ChatPacketBuilder;
import net.fenvedex.net.util.PacketBuilder;
import net.welvabex.android.util.StringUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ChatProcessor extends Processor {
	
	private Socket socket = null;
	private OutputStream os = null;
	private InputStream is = null;
	private WebSocket ws = null;
	private boolean connecting = false;
	
	public ChatProcessor() {
		super();
	}

	@Override
	protected void connect() throws Exception {
		connecting = true;
		try {
			// authorize() does not throw for HTTP failures: a non-200 status line or an exception
			// message comes back as text, which then fails the JSON parse below and is rethrown as
			// the IOException message.
			String message = authorize(getProperty().getAddress());
			URI path = null;
			
			try {
				JSONObject obj = new JSONObject(message);
				// The reply must be a JSON object whose "path" field holds a full WebSocket URI;
				// any parse or URI error becomes an IOException whose message is the whole reply.
				path = URI.create(JSONUtil.getSafeString(obj, "path"));
			} catch(Exception ignore) {
				throw new IOException(message);
			}
			
			if(path != null) {
				ws = new WebSocket(path);
				ws.connect();
			} else {
				throw new IOException(message);
			}
		} catch(Exception ex) {
			throw ex;
		} finally {
			connecting = false;
		}
	}

	@Override
	protected void disconnect() {
		// Close errors are ignored, including the NullPointerException when no socket was opened;
		// clearing ws is what makes isConnected() return false.
		try { ws.close(); } catch(Exception ignore) {}
		ws = null;
	}

	@Override
	protected void priorityProcess() throws Exception {
		
	}

	@Override
	protected void write(PacketBuilder packetBuilder) throws Exception {
		// Only a ChatPacketBuilder is accepted; any other PacketBuilder throws ClassCastException,
		// which Processor reports as a send error. A null builder casts to null and nothing is
		// sent.
		ChatPacketBuilder cpb = (ChatPacketBuilder)packetBuilder;
		if(cpb != null) ws.send(cpb.toString());
	}

	@Override
	protected PacketBuilder read() throws Exception {
		ChatPacketBuilder cpb = new ChatPacketBuilder();
		// The loop keeps waiting for the next frame until one parses, while an exception from
		// recv() itself propagates to Processor as a receive error.
		while(true) {
			String packet = ws.recv();
			try {
				cpb.fromString(packet);
				return cpb;
			} catch(IllegalArgumentException e) {
				// a frame that is not JSON is dropped, the connection stays
			}
		}
	}

	@Override
	protected boolean isConnected() {
		// True whenever a WebSocket object exists, from connect() until disconnect(), without
		// checking the socket itself.
		return ws == null ? false : true;
	}
	
	/**
	 * Example: an address with no port and the query loginid=a&pwd=b gives port 80, a GET to the
	 * same scheme and host at port 80 with a random UUID after the path, and an Authorization
	 * header of "Basic " plus the unwrapped Base64 of "a:b".
	 */
	private String authorize(String authorizePath) throws IOException, IllegalArgumentException {
		URI uri = URI.create(authorizePath);
		String host = uri.getHost();
		int port = uri.getPort();
		// URI.getPort() returns -1 when the address has no port, so -1 and 0 both become 80,
		// whatever the scheme.
		port = port <= 0 ? 80 : port;
		String path = uri.getPath();
		String query = uri.getRawQuery();
		String pwd = "";
		String loginid = "";
		
		// Only loginid and pwd are read, URL-decoded as UTF-8; other parameters are ignored and a
		// missing one stays empty, giving a pair such as ":b".
		String[] array = StringUtil.split(query, "&");
		String[] keyNValue = null;
		for(int i = 0; i < array.length; i++) {
			keyNValue = StringUtil.split(array[i], "=");
			if(keyNValue[0].equals("loginid")) loginid = URLDecoder.decode(keyNValue[1], "UTF-8");
			else if(keyNValue[0].equals("pwd")) pwd = URLDecoder.decode(keyNValue[1], "UTF-8");
		}
		
		String idpwdPair = loginid + ":" + pwd;
		byte[] idpwdPairBuffer = idpwdPair.getBytes("UTF-8");
		String basicAuthorization = "Basic " + Base64.encodeToString(idpwdPairBuffer, 0, idpwdPairBuffer.length, Base64.NO_WRAP);
		
		String authorizationResult = null;
		
		HttpClient httpClient = null;
		HttpResponse response = null;
		StatusLine status = null;
		HttpEntity entity = null;
		HttpGet method = null;
		
		// The UUID is appended right after the path with no separator added, and the query string
		// is dropped, so credentials travel only in the header.
		String s = uri.getScheme() + "://" + host + ":" + port + path + UUID.randomUUID().toString();
		
		try {
		    httpClient = new DefaultHttpClient();
		    method = new HttpGet(s);
		    method.setHeader("User-Agent", "Profile/DALVIK-1.0 Configuration/Android-2.2");
		    method.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
		    method.setHeader("Content-Language", "ko-KR");
		    method.setHeader("Authorization", basicAuthorization);
		    response = httpClient.execute(method);
		    status = response.getStatusLine();
		    
		    // Only status 200 yields the body; other statuses return the status line text, which
		    // later fails connect()'s JSON parse.
		    if(status.getStatusCode() == 200) {
			    entity = response.getEntity();
			    if(entity != null) {
				    authorizationResult = EntityUtils.toString(entity);
			    } else {
				    authorizationResult = "chatting authorization empty result data";
			    }
		    } else {
		    	authorizationResult = status.toString();
		    }
		} catch (Exception e) {
			authorizationResult = e.getMessage();
		} finally {
		    // Shutting down the connection manager releases the HTTP connection on both the
		    // success and the failure path.
		    if(httpClient != null) httpClient.getConnectionManager().shutdown();
		    closeAuthorization();
		}
		
		return authorizationResult;
	}
	
	private void closeAuthorization() {
		try { socket.shutdownInput(); } catch(Exception ignore) {}
		try { socket.shutdownOutput(); } catch(Exception ignore) {}
		try { is.close(); } catch(Exception ignore) {}
		try { os.close(); } catch(Exception ignore) {}
		try { socket.close(); } catch(Exception ignore) {}
		is = null;
		os = null;
		socket = null;
	}
	
	private static String readHTTP(InputStream is) throws Exception {
		int length;
		int offset = 0;
		int recvlen;
		int size;
		String message;
		byte[] buffer;
		
		length = is.available();
		while(length <= 0) {
			Thread.sleep(50);
			length = is.available();
		}
		
		buffer = new byte[length];
		while(true) {
			recvlen = length - offset;
			recvlen = recvlen > 8192 ? 8192 : recvlen;
			
			size = 0;
			if(recvlen > 0) {
				size = is.read(buffer, offset, recvlen);
			}
			
			if(size < 0) {
				throw new Exception("Input Stream read : " + size);
			}
			
			offset += size;
			
			if(size > 0) {
				String messageColse = new String(buffer);
				
				int index = messageColse.indexOf("Content-Length:");
				int index_r = index;
				if(index >= 0)
					index_r = messageColse.indexOf("\r\n", index);
				
				int index_e = messageColse.indexOf("\r\n\r\n");
				
				if(index >= 0 && index_r >= 0 && index_e >= 0) {
					String messageLength = messageColse.substring(index, index_r);
					String[] messageLengthArray = StringUtil.split(messageLength, ":");
					int contentLength = Integer.parseInt(messageLengthArray[1].trim());
					// total length = header + blank line + body
					length = contentLength + index_e + 4;
					
					if(length != buffer.length)
						buffer = reallocate(buffer, length);

					if(offset == length) {
						message = messageColse;
						return message;
					}
				} else if(index_e >= 0 && index < 0)  {
					message = messageColse;
					return message;
				}
			}
			
			Thread.sleep(50);
			
			if(offset == length) {
				int reti = is.available();
				if(reti > 0) {
					length += reti;
					buffer = reallocate(buffer, length);
				}
			}
		} // end while
	}
	
	private static byte[] reallocate(byte[] bytes, int newsize) {
		byte[] buffer = new byte[newsize];
		System.arraycopy(bytes, 0, buffer, 0, bytes.length);
		return buffer;
	}
	
    public static synchronized boolean checkConnection() {
    	return true;
    }

    public interface ReconnectListener {
    	public void onReconnect();
    }
}
