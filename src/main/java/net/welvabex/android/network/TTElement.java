/*
 * Loads element packages (zip archives holding a JSON description plus PNG, JPG or SVG images)
 * from raw resources, from a local element directory, or by download, and turns each into a
 * TTElement holding the parsed JSON and a table of drawables keyed by entry name. The static
 * getElement overloads look first in a shared in-memory cache of at most 128 entries, evicted
 * least recently used, then in the zip on disk, and finally queue a download on a single-thread
 * executor. Listeners asking for a key whose download is pending are gathered in a shared table
 * and notified when it ends. When no url is given, the server is asked for one, using the endpoint
 * and parameters stored earlier through setURL and setParam. initialize must run after loading to
 * derive size and type from the JSON and the drawables.
 */
package net.welvabex.android.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fenvedex.android.util.JSONUtil;
import net.welvabex.android.info.IStatus;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTElement {

	/**
	 * Parsed from the zip's .json entry; null when the archive had none, in which case initialize
	 * does nothing and isEnabled returns false.
	 */
	private JSONObject status;
	public JSONObject getStatus() { return status; }

	/**
	 * Set after loading to the cache key; stays null for an element downloaded without a key.
	 */
	private String key;
	public String getKey() { return key; }

	/**
	 * Drawables keyed by the full zip entry name, extension included (e.g. "bg.png"); entries
	 * whose image or SVG failed to decode are absent, so lookups can return null.
	 */
	private Hashtable<String, Drawable> data = new Hashtable<String, Drawable>();
	public Drawable getData(String key) {
		return data.get(key);
	}

	/**
	 * Filled from the JSON "width" and "height", then for BACKGROUND and BALLOON overridden by the
	 * intrinsic size of the first named drawable.
	 */
	private PointF size = new PointF();
	public PointF getSize() { return size; }
	
	/**
	 * Remains UNDEFINED unless the JSON "type" equals one of the four constant names exactly, case
	 * included.
	 */
	private Type type = Type.UNDEFINED;
	public Type getType() { return type; }
	
	public enum Type {
		
		EXPRESSION(0),
		BACKGROUND(1),
		ACTION(2),
		BALLOON(3),
		UNDEFINED(-1);
		
		public int value;
		Type() {}
		Type(int val) {
			value = val;
		}
	};	
	
	/**
	 * Returns true only when status has an array "flags" containing exactly this string; a missing
	 * array or a bad entry is swallowed by the catch and yields false. Example: flags
	 * ["loop","mute"] with "mute" gives true, with "Mute" false.
	 */
	public Boolean isEnabled(String flag) {
	    
	    if(flag == null) 		 						return false;
	    if(status == null)                             return false;

	    try {
		    JSONArray flags = status.getJSONArray("flags");
		    for(int i = 0; i < flags.length(); ++i) {
		        String _flag = flags.getString(i);
		        if (_flag.equals(flag)) {
		        	return true;
		        }
		    }
		} catch (Exception e) {
		}
	    
	    return false;
	}
	
	/**
	 * onDownloadCompleted can receive null when the zip was obtained but could not be parsed.
	 */
	public interface OnDownloadListener {
		public void onDownloadCompleted(TTElement element);
		public void onDownloadFailed(Exception e);
	}

	/**
	 * Created lazily inside the executor task and used to serialise the whole download sequence.
	 */
	private static Object downloadLock = null;
	/**
	 * Maps a key with a download in flight to the further listeners that asked for it meanwhile;
	 * the entry's presence marks the download pending, and it is removed when the download
	 * succeeds or fails.
	 */
	private static Hashtable<String, Vector<OnDownloadListener>> delegateTable = null;
	
	/**
	 * One worker thread, so downloads run one after another in submission order and every download
	 * callback arrives on that thread.
	 */
	static final ExecutorService service = Executors.newSingleThreadExecutor();
	
	private static Hashtable<String, TTElement> cacheTable = null;
	/**
	 * Keys ordered from least to most recently used; a hit moves its key to the end and eviction
	 * takes from the front.
	 */
	private static Vector<String> cacheSequence = null;
	
	/**
	 * Example: adding a 129th key makes the loops below drop the key at the front of
	 * cacheSequence, and its table entry with it.
	 */
	private static final int MAX_CACHE_SIZE = 128;
	
	/**
	 * Loads synchronously on the calling thread under the key "system_res_<id>". The listener is
	 * called on a fresh load, with null if the resource could not be read, but not on a cache hit.
	 */
	public static TTElement getElement(Context context, int resID, OnDownloadListener listener) {
		
		String key = "system_res_" + resID;
		
		// The key comes from concatenation and is never null, so this block always runs and
		// guarantees the cache tables exist before they are written below.
		if (key != null) {
			if (cacheTable == null) {
				cacheTable = new Hashtable<String, TTElement>();
				cacheSequence = new Vector<String>();
			}
			TTElement element = cacheTable.get(key);
			if (element != null) {
				cacheSequence.remove(key);
				cacheSequence.add(key);
				// Rerun on every hit, recomputing size and type from the stored status and
				// drawables.
				element.initialize();
				return element;
			}
		}
		
		TTElement element = getElementFromResource(context, resID);
		if (element != null) {
			
			key = "system_res_" + resID;
			
			cacheTable.put(key, element);
			cacheSequence.add(key);
			
			while (cacheSequence.size() > MAX_CACHE_SIZE) {
				String oldKey = cacheSequence.firstElement();
				cacheSequence.remove(oldKey);
				cacheTable.remove(oldKey);
			}
			
			element.key = key;
			element.initialize();
		}
		// Reached even when loading failed, so the listener then receives null.
		if (listener != null) listener.onDownloadCompleted(element);
		return element;
	}
	
	/**
	 * Passing no url means a download, if needed, first asks the server for the link.
	 */
	public static TTElement getElement(Context context, String key, OnDownloadListener listener) {
		return getElement(context, key, null, listener);
	}
	
	/**
	 * Returns the element only when it is in memory or in the zip on disk; otherwise returns null
	 * and the result arrives later through the listener on the executor thread.
	 */
	public static TTElement getElement(Context context, String key, String url, OnDownloadListener listener) {

		// At least one of key and url is required; the url alone selects a one-off download.
		if (key == null && url == null) throw new IllegalArgumentException();
		
		if (key != null) {
			if (cacheTable == null) {
				cacheTable = new Hashtable<String, TTElement>();
				cacheSequence = new Vector<String>();
			}
			TTElement element = cacheTable.get(key);
			// A hit returns at once and does not call the listener.
			if (element != null) {
				cacheSequence.remove(key);
				cacheSequence.add(key);
				element.initialize();
				return element;
			}
		}
		
		// Without a key the download goes to a shared temp file and bypasses both the cache and
		// the pending table, so only this listener hears the result.
		if (key == null) {
			download(context, key, url, listener);
			return null;
		}
		
		// An unreadable zip is deleted by getElementFromFile, so this call falls through to a
		// fresh download.
		TTElement element = getElementFromFile(context, key);
		if (element != null) {
			cacheTable.put(key, element);
			cacheSequence.add(key);
			
			while (cacheSequence.size() > MAX_CACHE_SIZE) {
				String oldKey = cacheSequence.firstElement();
				cacheSequence.remove(oldKey);
				cacheTable.remove(oldKey);
			}
			
			element.key = key;
			element.initialize();
			if (listener != null) listener.onDownloadCompleted(element);
			return element;
		}
		
		if (delegateTable == null) {
			delegateTable = new Hashtable<String, Vector<OnDownloadListener>>();
		}
		
		// A download for this key is already pending: the listener joins the waiting list instead
		// of starting another, and a null listener is simply not added.
		if (delegateTable.containsKey(key)) {
			Vector<OnDownloadListener> listeners = delegateTable.get(key);
			if (listener != null) listeners.add(listener);
			return null;
		}
		
		// The empty list marks the key pending; this first caller's listener is handed to download
		// directly rather than stored in the list.
		delegateTable.put(key, new Vector<OnDownloadListener>());
		download(context, key, url, listener);
		return null;
	}
	
	/**
	 * Example: status {"width":100,"height":50,"type":"BACKGROUND","textures":[{"name":"a.png"}]}
	 * with a 256x128 a.png in data ends with size 256x128 and type BACKGROUND; a non-numeric width
	 * would give x = 0 before the override.
	 */
	private void initialize() {
		// With no status the size and type keep their current values, (0,0) and UNDEFINED on a new
		// element.
		if (status == null) return;
		try {
			size.x = (float)(status.getDouble("width"));
		} catch (Exception e) {
			size.x = 0;
		}
		try {
			size.y = (float)(status.getDouble("height"));
		} catch (Exception e) {
			size.y = 0;
		}
		
		String strType = JSONUtil.getSafeString(status, "type");
		if(strType != null){
			if(strType.equals("EXPRESSION")) type = Type.EXPRESSION;
			if(strType.equals("BACKGROUND")) type = Type.BACKGROUND;
			if(strType.equals("ACTION")) type = Type.ACTION;
			if(strType.equals("BALLOON")) type = Type.BALLOON;
		}
		if (data != null) {
			switch (type) {
				case BACKGROUND: {
					JSONArray textures = JSONUtil.getSafeArray(status, "textures");
					if (textures != null) {
						int size = textures.length();
						// Stops at the first texture with a name; if that name is not in data, the
						// null drawable throws, the catch breaks, and the JSON size stays.
						for (int i = 0; i < size; ++i) {
							try {
								String name = JSONUtil.getSafeString(textures.getJSONObject(i), "name");
								if (name != null) {
									Drawable drawable = data.get(name);
									this.size.x = drawable.getIntrinsicWidth();
									this.size.y = drawable.getIntrinsicHeight();
									break;
								}
							} catch (Exception ignore) {
								break;
							}
						}
					}
					break;
				}
				// Same rule as BACKGROUND, but taking the "svg" name of the first entry in
				// "elements".
				case BALLOON: {
					JSONArray elements = JSONUtil.getSafeArray(status, "elements");
					if (elements != null) {
						int size = elements.length();
						for (int i = 0; i < size; ++i) {
							try {
								String name = JSONUtil.getSafeString(elements.getJSONObject(i), "svg");
								if (name != null) {
									Drawable drawable = data.get(name);
									this.size.x = drawable.getIntrinsicWidth();
									this.size.y = drawable.getIntrinsicHeight();
									break;
								}
							} catch (Exception ignore) {
								break;
							}
						}
					}
					break;
				}
				default:
					break;
			}
		}
	}
	
	/**
	 * Streams the raw resource as a zip, entry by entry; any exception discards the whole element
	 * and returns null. Names are matched by substring past the first character, so "face.png"
	 * matches but a bare ".png" does not, and any later occurrence such as "a.json.bak" also
	 * counts.
	 */
	private static TTElement getElementFromResource(Context context, int resID) {

		InputStream is = null;
		ZipInputStream zipin = null;
		TTElement element = null;
		
		try {
			is = context.getResources().openRawResource(resID);
			zipin = new ZipInputStream(is);
			element = new TTElement();

			for (;;) {

				ZipEntry zipentry = zipin.getNextEntry();
				if (zipentry == null) break;

				BitmapFactory.Options options = null;

				String name = zipentry.getName();

				// read JSON from ZIP
				if (name.indexOf(".json") > 0) {

					// getSize is -1 when the entry header gives no size; readAll then collects the
					// entry and the loop below is skipped because 0 < -1 is false.
					int size = (int)zipentry.getSize();
					byte[] buffer = size >= 0 ? new byte[size] : readAll(zipin);
					int len = 0;
					while (len < size) {
						// A read of zero or end-of-entry before the declared size is reached means
						// truncated data and aborts the whole load.
						int rbyte = zipin.read(buffer, len, size - len);
						if (rbyte > 0) {
							len += rbyte;
						} else {
							throw new Exception("size = " + rbyte);
						}
					}
					// If the archive holds several .json entries, the last one read wins.
					element.status = new JSONObject(new String(buffer, "UTF-8"));

				// read PNG/JPG from ZIP
				} else if (name.indexOf(".png") > 0 || name.indexOf(".jpg") > 0) {

					options = new BitmapFactory.Options();
					options.inPurgeable = true;
					options.inDither = true;

					int size = (int)zipentry.getSize();
					byte[] buffer = size >= 0 ? new byte[size] : readAll(zipin);
					int len = 0;
					while (len < size) {
						int rbyte = zipin.read(buffer, len, size - len);
						if (rbyte > 0) {
							len += rbyte;
						} else {
							throw new Exception("size = " + rbyte);
						}
					}

					Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
					if (bitmap != null) {
						// Density 0 means the bitmap is drawn unscaled, so the drawable's
						// intrinsic size equals its pixel size, which initialize relies on.
						bitmap.setDensity(0);
						element.data.put(name, new BitmapDrawable(bitmap));
					}

				// read SVG from ZIP
				} else if (name.indexOf(".svg") > 0) {

					int size = (int)zipentry.getSize();
					byte[] buffer = size >= 0 ? new byte[size] : readAll(zipin);
					int len = 0;
					while (len < size) {
						int rbyte = zipin.read(buffer, len, size - len);
						if (rbyte > 0) {
							len += rbyte;
						} else {
							throw new Exception("size = " + rbyte);
						}
					}

					SVG svg = SVGParser.getSVGFromInputStream(new ByteArrayInputStream(buffer));
					if (svg != null) {
						svg.getPicture();
						element.data.put(name, svg.createPictureDrawable());
					}
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
			return null;

		} finally {
			// The zip stream is closed first, then the underlying resource stream, each failure
			// ignored so both are attempted.
			try { if (zipin != null) zipin.close(); } catch (Exception ignore) {}
			try { if (is != null)    is.close();    } catch (Exception ignore) {}
		}
		return element;
	}

	@SuppressLint("NewApi")
	private static TTElement getElementFromFile(Context context, String key) {

		String path = makeDirectory(context);
		File zipFile = new File(path + key + ".zip");
		// A missing file returns null without touching any listener, letting the caller decide to
		// download.
		if (!zipFile.exists()) return null;

		
		FileInputStream in = null;
		ZipInputStream zipin = null;
		TTElement element = null;
	
		try {
			in = new FileInputStream(path + key + ".zip");
			zipin = new ZipInputStream(in);
			element = new TTElement();
			
			for (;;) {
				
				ZipEntry zipentry = zipin.getNextEntry();
				if (zipentry == null) break;
				
				String name = zipentry.getName();
				
				// read JSON from ZIP
				if(name.indexOf(".json") > 0){
					
					int size = (int)zipentry.getSize();
					byte[] buffer = size >= 0 ? new byte[size] : readAll(zipin);
					int len = 0;
					while (len < size) {
						int rbyte = zipin.read(buffer, len, size - len);
						if (rbyte > 0) {
							len += rbyte;
						} else { 
							throw new Exception("size = " + rbyte);
						}
					}
					element.status = new JSONObject(new String(buffer, "UTF-8"));

				// read PNG/JPG from ZIP
				} else if (name.indexOf(".png") > 0 || name.indexOf(".jpg") > 0) {

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true;
					options.inDither = true;

					int size = (int)zipentry.getSize();
					byte[] buffer = size >= 0 ? new byte[size] : readAll(zipin);
					int len = 0;
					while (len < size) {
						int rbyte = zipin.read(buffer, len, size - len);
						if (rbyte > 0) {
							len += rbyte;
						} else {
							throw new Exception("size = " + rbyte);
						}
					}

					Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
					if(bitmap != null){
						
						bitmap.setDensity(0);
						element.data.put(name, new BitmapDrawable(bitmap));
					}

				// read SVG from ZIP
				} else if (name.indexOf(".svg") > 0) {

					int size = (int)zipentry.getSize();
					byte[] buffer = size >= 0 ? new byte[size] : readAll(zipin);
					int len = 0;
					while (len < size) {
						int rbyte = zipin.read(buffer, len, size - len);
						if (rbyte > 0) {
							len += rbyte;
						} else {
							throw new Exception("size = " + rbyte);
						}
					}

					SVG svg = SVGParser.getSVGFromInputStream(new ByteArrayInputStream(buffer));
					if (svg != null) {
						svg.getPicture();
						element.data.put(name, svg.createPictureDrawable());
					}
				}
			}

		} catch (Exception e) {

			// ZipFile Error
			e.printStackTrace();
			// A corrupt or unreadable archive is removed so the next request downloads it again
			// instead of failing on the same file.
			zipFile.delete();
			return null;

		} finally {
			try { if (zipin != null) zipin.close(); } catch (Exception ignore) {}
			try { if (in != null)    in.close();    } catch (Exception ignore) {}
		}
		return element;
	}
	
	/**
	 * Reads until the stream reports -1 in 4096-byte chunks; on a ZipInputStream that is the end
	 * of the current entry only.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) != -1;) out.write(chunk, 0, n);
		return out.toByteArray();
	}

	/**
	 * Removing the list clears the pending mark, so a later getElement starts a new download; only
	 * queued listeners are told here, and callers notify the direct listener themselves.
	 */
	private static void notifyFailed(String key, Exception e) {
		if (delegateTable == null || key == null) return;
		Vector<OnDownloadListener> listeners = delegateTable.remove(key);
		if (listeners != null) {
			for (OnDownloadListener delegate : listeners) delegate.onDownloadFailed(e);
		}
	}

	/**
	 * Creates the element directory when absent and returns its path string.
	 */
	private static String makeDirectory(Context context) {

		IStatus status = new IStatus(context);

		File path = new File(status.getElementPath());
		if (!path.exists()) {
			path.mkdirs();
		}
		return status.getElementPath();
	}
	
	/**
	 * Stores the lookup endpoint used by download when no url is given; until it is set, getURL
	 * returns null.
	 */
	public static void setURL(Context context, String url) {
		
		SharedPreferences pref = context.getSharedPreferences("TTElement", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("url", url);
		edit.commit();
	}
	
	private static String getURL(Context context) {
		
		SharedPreferences pref = context.getSharedPreferences("TTElement", Context.MODE_PRIVATE);
		return pref.getString("url", null);
	}
	
	/**
	 * Each value goes into the head of every lookup request; with org.json, putting a null value
	 * removes the key, so an unset parameter is simply omitted.
	 */
	public static void setParam(Context context, String userID, String mediaID, String session, String version, String locale) {
		
		SharedPreferences pref = context.getSharedPreferences("TTElement", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("user_id", userID);
		edit.putString("media_id", mediaID);
		edit.putString("session", session);
		edit.putString("version", version);
		edit.putString("locale", locale);
		edit.commit();
	}
	
	/**
	 * Builds {"head":{...},"body":{"resource_list":[{"resource_id":key}]}}, serialises it,
	 * URL-encodes it and prefixes "tr=" to form a form-encoded POST body in UTF-8 bytes.
	 */
	private static byte[] getTransaction(Context context, String key) throws JSONException, UnsupportedEncodingException{
		
		SharedPreferences pref = context.getSharedPreferences("TTElement", Context.MODE_PRIVATE);
		
		String userID  = pref.getString("user_id", null);
		String mediaID = pref.getString("media_id", null);
		String session = pref.getString("session", null);
		String version = pref.getString("version", null);
		String locale  = pref.getString("locale", null);
		
		JSONObject jsonTR = new JSONObject();
		
		JSONObject jsonHEAD = new JSONObject();
		
		JSONObject jsonBODY = new JSONObject();
		
		// head
			
		putSafe(jsonHEAD, "user_id",   userID);
		putSafe(jsonHEAD, "media_id",  mediaID);
		putSafe(jsonHEAD, "handle",    "");
		putSafe(jsonHEAD, "app",       "");
		putSafe(jsonHEAD, "session",   session);
		putSafe(jsonHEAD, "code",      "SYST0018");
		putSafe(jsonHEAD, "request",   "0x00000000");
		putSafe(jsonHEAD, "version",   version);
		putSafe(jsonHEAD, "locale",    locale);
		
		// body
		
		JSONArray resourceList = new JSONArray();
		
		JSONObject resource = new JSONObject();
		putSafe(resource, "resource_id", key);
		
		resourceList.put(resource);
		jsonBODY.put("resource_list", resourceList);
		
		// tr
		
		jsonTR.put("head", jsonHEAD);
		jsonTR.put("body", jsonBODY);
		
		String encodedMessage = jsonTR.toString();
		String transactionMessage = "tr="+URLEncoder.encode(encodedMessage, "UTF-8");
		
		return transactionMessage.getBytes("UTF-8");
	}
	
	/**
	 * Swallows the JSONException so one bad value cannot abort building the request.
	 */
	private static void putSafe(JSONObject json, String key, String value) {
		try {
			json.put(key, value);
		} catch (Exception ignore) {}
	}
	
	/**
	 * Returns the download_url of the first resource_list entry whose resource_id equals id, or
	 * null when none matches; a missing body or list throws JSONException, which download reports
	 * as a failure.
	 */
	private static String parseResponse(String body, String id) throws JSONException {

		JSONObject jsonBody = new JSONObject(body);
		JSONArray arrayList = jsonBody.getJSONObject("body").getJSONArray("resource_list");

		for (int i = 0; i < arrayList.length(); ++i) {
			JSONObject jsonRes = arrayList.getJSONObject(i);
			String resID = jsonRes.getString("resource_id");
			if (id.equals(resID)) {
				return jsonRes.getString("download_url");
			}
		}
		return null;
	}
	
	/**
	 * Runs on the executor: resolves the link, reuses a zip already on disk for the key, otherwise
	 * fetches it, parses it and notifies the direct listener and then the queued ones.
	 */
	private static void download(final Context context, final String key, final String url, final OnDownloadListener listener) {
		
		service.submit(new Runnable() {
			@Override public void run() {
				
				if (downloadLock == null) downloadLock = new Object();
				
				synchronized (downloadLock) {

					// without a url, ask the server for the download url of the key
					String link = url;
					if (link == null || link.length() == 0) {
						BufferedReader reader = null;
						HttpClient client = null;
						try {
							client = new DefaultHttpClient();
							HttpParams params = client.getParams();
							// Ten seconds to connect and fifteen to wait for data; exceeding
							// either throws into the failure path.
							HttpConnectionParams.setConnectionTimeout(params, 10000);
							HttpConnectionParams.setSoTimeout(params, 15000);

							HttpPost postRequest = new HttpPost(getURL(context));
							postRequest.setHeader("User-Agent", "Profile/DALVIK-1.0 Configuration/Android-2.2");
							postRequest.setHeader("Content-Type", "application/x-www-form-urlencoded;" + "charset=UTF-8");
							HttpEntity postEntity = new ByteArrayEntity(getTransaction(context, key));
							postRequest.setEntity(postEntity);

							HttpResponse response = client.execute(postRequest);

							StatusLine statusLine = response.getStatusLine();
							// Any status other than 200 becomes an exception carrying the reason
							// phrase and is reported as a failure.
							if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
								reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
								final StringBuffer result = new StringBuffer();
								for (;;) {
									String line = reader.readLine();
									if (line == null) break;
									// Lines are joined without separators, which is harmless for
									// JSON.
									result.append(line);
								}
								link = parseResponse(result.toString(), key);
							} else {
								throw new Exception(statusLine.getReasonPhrase());
							}

						} catch (Exception e) {
							e.printStackTrace();
							// Both the direct listener and the queued ones are told, and the
							// return skips the file transfer.
							if (listener != null) listener.onDownloadFailed(e);
							notifyFailed(key, e);
							return;
						} finally {
							try {
								if (reader != null) reader.close();
							} catch (Exception ignore) {}
							// A new client is made per lookup, so its connection manager is shut
							// down here to release its connections.
							if (client != null) client.getConnectionManager().shutdown();
						}
					}

					byte[] buffer = new byte[1024];

					InputStream input = null;
					OutputStream output = null;

					String path = makeDirectory(context);
					// Without a key every download shares the one "_temp.zip", overwriting the
					// previous one.
					File savedFile; if (key == null) {
						savedFile = new File(path + "_temp.zip");
					} else {
						savedFile = new File(path + key + ".zip");
					}

					// A file already present for the key, for example one finished by an earlier
					// task in the queue, is parsed directly instead of being fetched again; a
					// leftover temp file is deleted and re-downloaded.
					if (savedFile.exists()) {
						if (key != null) {
							TTElement element = getElementFromFile(context, key == null ? "_temp" : key);
							
							if (element != null) {
								element.key = key;
								element.initialize();
							}
							
							// The element is null if the existing file could not be parsed, in
							// which case that file has also been deleted.
							if (listener != null) listener.onDownloadCompleted(element);

						    if (delegateTable != null) {
						    	Vector<OnDownloadListener> listeners = delegateTable.remove(key);
						    	if (listeners != null) {
							    	for (OnDownloadListener delegate : listeners) {
										delegate.onDownloadCompleted(element);
									}
						    	}
							}
						    
							return;
						}

						try { savedFile.delete(); } catch (Exception ignore) {}
					}

					try {
						URL downLoadURL = new URL(link);
						URLConnection connection = downLoadURL.openConnection();
						connection.setUseCaches(false);
						connection.connect();
						input = downLoadURL.openStream();
						// written aside and renamed when complete, so a reader never parses half a zip
						File partFile = new File(savedFile.getPath() + ".part");
						output = new BufferedOutputStream(new FileOutputStream(partFile));
						// Copies the body in 1024-byte chunks until end of stream.
						for (;;) {
							int length = input.read(buffer);
							if (length == -1) break;
							output.write(buffer, 0, length);
						}
						input.close();
						output.close();
						partFile.renameTo(savedFile);

						// Parsed from disk rather than kept in memory, and not added to the cache
						// here; the next getElement finds the file and caches it then.
						TTElement element = getElementFromFile(context, key == null ? "_temp" : key);
						
						if (element != null) {
							element.key = key;
							element.initialize();
						}
						
						if (listener != null) listener.onDownloadCompleted(element);

						// A keyless download never has a pending list, so only the direct listener
						// was told.
						if (delegateTable != null && key != null) {
					    	Vector<OnDownloadListener> listeners = delegateTable.remove(key);
					    	if (listeners != null) {
						    	for (OnDownloadListener delegate : listeners) {
									delegate.onDownloadCompleted(element);
								}
					    	}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						notifyFailed(key, e);
						
						if (listener != null) listener.onDownloadFailed(e);

					} finally {
						// Closes whichever stream is still open when the transfer threw part way
						// through.
						if (input != null) {
							try { input.close(); } catch (IOException e) { e.printStackTrace(); }
						}
						if (output != null) {
							try { output.close(); } catch (IOException e) { e.printStackTrace(); }
						}
					}
				}
			}
		});
	}
}
