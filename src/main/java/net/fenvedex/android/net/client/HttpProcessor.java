/*
 * Sends one packet as an HTTP POST and turns the reply into a JSON packet. connect() builds a
 * client and a POST for the configured address, and write() attaches headers and the packet's
 * bytes. read() then executes the request, so the network round trip happens in read(), not in
 * write(). disconnect() closes the reply reader and shuts down the client's connection manager.
 */
package net.fenvedex.android.net.client;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import net.fenvedex.android.net.util.StandardJSONPacketBuilder;
import net.fenvedex.net.client.Processor;
import net.fenvedex.net.util.PacketBuilder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpProcessor extends Processor {

	private HttpClient httpClient;
	private HttpPost method;
	private BufferedReader is = null;
	private HttpResponse res;

	@Override
	protected void connect() throws Exception {

		String url = getProperty().getAddress();

		httpClient = new DefaultHttpClient();
		method = new HttpPost(url);
	}

	@Override
	protected void disconnect() {

		try {
			// is stays null until read() has run; any exception from closing is swallowed, so
			// disconnect() never throws.
			is.close();
		} catch (Exception e) {
		}
		is = null;
		if (httpClient != null) httpClient.getConnectionManager().shutdown();
	}

	@Override
	protected void priorityProcess() throws Exception {

	}

	@Override
	protected void write(PacketBuilder packetBuilder) throws Exception {

		byte[] buffer = packetBuilder.toBytes();

		method.setHeader("User-Agent",
				"Profile/DALVIK-1.0 Configuration/Android-2.2");
		// The content type matches StandardJSONPacketBuilder.toBytes(), which produces a single
		// tr= form field holding the URL-encoded JSON.
		method.setHeader("Content-Type",
				"application/x-www-form-urlencoded;charset=utf-8");
		method.setHeader("Accept-Encoding", "gzip");
		HttpEntity entity = new ByteArrayEntity(buffer);
		method.setEntity(entity);
	}

	@Override
	protected PacketBuilder read() throws Exception {

		// The request is actually sent here. Any status other than 200 aborts, with the server's
		// reason phrase as the exception message.
		res = httpClient.execute(method);
		StatusLine status = res.getStatusLine();
		if (status.getStatusCode() != 200) {
			throw new Exception(status.getReasonPhrase());
		}
		InputStream in = res.getEntity().getContent();
		Header enc = res.getFirstHeader("Content-Encoding");
		// The body is unzipped only when the server declares gzip, which the Accept-Encoding
		// header set in write() invites.
		if (enc != null && "gzip".equalsIgnoreCase(enc.getValue().trim())) {
			in = new GZIPInputStream(in);
		}
		is = new BufferedReader(
				new InputStreamReader(in, "UTF-8"));

		String line;
		StringBuffer response = new StringBuffer();
		// readLine() drops line breaks, so a multi-line reply is joined into one string before
		// parsing; JSON treats those breaks as insignificant whitespace.
		while ((line = is.readLine()) != null) {
			response.append(line);
		}

		StandardJSONPacketBuilder sjpb = new StandardJSONPacketBuilder();
		// Malformed JSON surfaces here as the IllegalArgumentException thrown by fromBytes().
		sjpb.fromBytes(response.toString().getBytes("UTF-8"));
		return sjpb;
	}

	@Override
	protected boolean isConnected() {
		return httpClient != null;
	}
}
