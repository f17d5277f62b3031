/*
 * Turns image ids into Bitmaps, checking three places in turn: a static in-memory table, files in
 * a download folder on external storage, and the network. acquire tries memory and disk at once
 * and returns a hit directly. Otherwise it runs the AsyncTask, whose background thread either asks
 * the server for the image URL (SYST0120) or downloads a plain http URL, then waits on mDoneLock
 * until finishDownload signals. download saves the raw bytes, decodes them, scales them to the
 * requested Quality and caches the result under a q2_/q4_/q8_ key. onPostExecute then calls the
 * listener and drops references. Ids containing '_' are filed in nested folders named after their
 * first two parts.
 */
package net.welvabex.android.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.Client;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.Service;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.util.GraphicsUtil;
import net.welvabex.android.util.PreferenceUtil;
import net.welvabex.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadableBitmap extends AsyncTask<String, Integer, Long> implements Client{
	
	/**
	 * Entry limit for loadedTable; once it is exceeded, addLoadTable removes one other entry.
	 */
	private final static int	LOAD_MAX = 100; 
	/**
	 * Shared by all instances; keys are file-style ids, with a prefix for scaled copies, e.g.
	 * "q4_abc".
	 */
	private static Hashtable<String, Bitmap> loadedTable	= new Hashtable<String, Bitmap>();
	/**
	 * Serializes get's memory lookup, disk load and scaling across instances.
	 */
	private static Object lock = new Object();
	
	private final static String EXTERNAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	private final static String EXTERNAL_TOONSTORY_DOWONLOAD_PATH = EXTERNAL_PATH + "/" + "ToonStory" + "/" + "Download" + "/";	
	
	public static final int CLEAR_ALL = 0;
	public static final int CLEAR_STORY = 1;
	public static final int CLEAR_CHAT = 2;
	public static final int CLEAR_IMAGE = 3;
	
	public enum Quality {
		ORIGINAL(0), HALF(1), QUARTER(2), EIGHTH(3);
		public int value;
		
		Quality(){}
		
		Quality(int value){
			this.value = value;
		}
	}
	
	
	private OnImageDownloadListener	mListener;
	private Context					mContext;
	private String					mImgId;
	private Hashtable<String, Object>	mUserInfo = new Hashtable<String, Object>();
	private Quality					mQuality = Quality.ORIGINAL;
	private Bitmap 					mBitmap = null;
	/**
	 * mDoneLock and mDone let doInBackground block until the reply callback, which may run on
	 * another thread, has finished downloading; mDone is only ever set to true.
	 */
	private final Object			mDoneLock = new Object();
	private boolean					mDone = false;
	
	
	public DownloadableBitmap(Context context, String imgId) {
		mContext = context;
		mImgId = imgId;
	}

	public DownloadableBitmap(Context context, String imgId, Quality quality) {
		mContext = context;
		mImgId = imgId;
		mQuality = quality;
	}
	
	public static interface OnImageDownloadListener{
		public void onEndDownLoad(DownloadableBitmap image);
	}
	
	public void setOnImageDownlodListener(OnImageDownloadListener listener){
		mListener = listener;
	}
	
	public Bitmap getBitmap(){
		return mBitmap;
	}
	
	public Hashtable<String, Object> getUserInfo(){
		return mUserInfo;
	}

	// External call
	public Bitmap acquire(OnImageDownloadListener listener){
		// A hit is returned at once and the listener is not called; on null, the result comes
		// through onEndDownLoad.
		Bitmap bitmap;
		mListener = listener;

		bitmap = get(mImgId);
		if(bitmap != null){
			return bitmap;
		}else{
			execute(mImgId);
		}
		
		return null;
	}
	
	private Bitmap get(String imgId){
		Bitmap bitmap = null;
		
		// direct url -> cached file name
		boolean isDirect = isDirect(imgId);
		if(isDirect)
			imgId = convertImgId(imgId);

		// A null or empty id yields null, which makes acquire go to the network.
		if(imgId != null && imgId.length() != 0){
			
			synchronized(lock){
				
				// The unprefixed id is kept so the original file can be loaded when the scaled
				// file is absent.
				String orgId = imgId;
				
				switch(mQuality){
				case HALF:
					imgId = "q2_" + imgId;
					break;
				case QUARTER:
					imgId = "q4_" + imgId;
					break;
				case EIGHTH:
					imgId = "q8_" + imgId;
					break;
				default:
					break;
				}

				bitmap = loadedTable.get(imgId);
				
				if(bitmap == null){
					bitmap = load(imgId);
					if(bitmap != null){
						addLoadTable(bitmap, imgId);
					}else{
						
						// create need quality image
						if(mQuality != Quality.ORIGINAL){
							bitmap = load(orgId);	// original
							if(bitmap != null){
								float p = 1f;
								switch(mQuality){
								case HALF:
									p = 0.5f;
									break;
								case QUARTER:
									p = 0.25f;
									break;
								case EIGHTH:
									p = 0.125f;
									break;
								default:
									break;
								}
								
								// The int casts truncate, so a width of 101 at HALF becomes 50.
								bitmap = Bitmap.createScaledBitmap(bitmap,
										(int)(bitmap.getWidth() * p), (int)(bitmap.getHeight() * p), true);									
								
								addLoadTable(bitmap, imgId);
								save(imgId, orgId, bitmap);
							}
						}//end if original
					}//end if load image
				}
			}
		}

		return bitmap;
	}
	
	public void addLoadTable(Bitmap bitmap, String imgId){
		// put runs outside the synchronized block; Hashtable locks each call on its own. At 101
		// entries, the first key in keySet order that is not the new one is removed, leaving 100;
		// hash order makes that choice arbitrary.
		if(bitmap != null){
			loadedTable.put(imgId, bitmap);
			
			// evict one other entry once the cache is over its limit
			synchronized(loadedTable){
				if(loadedTable.size()>LOAD_MAX){
					for(String temp : loadedTable.keySet()){
						if(!temp.equals(imgId)){
							loadedTable.remove(temp);
							break;
						}
					}
				}
			}
		}
	}
	
	private static boolean isDirect(String imgId){
		return imgId.startsWith("http://");
	}
	
	private boolean isFaceBookUrl(String imgId){
		return imgId.startsWith("http://graph.facebook.com/");
	}
	
	private static String convertImgId(String imgId){
		if(isDirect(imgId)){
			String[] array = StringUtil.split(imgId, "/");
			
			if(array != null && array.length>0){
				String filename = array[array.length-1];
				imgId = filename + ".x";
			}
			
			
		}
		
		return imgId;
	}
	
	private static void mkdir(String dirname){ 
		// Creates the folder and any parents under the download root; mkdir("") ensures the root
		// itself.
		File file = new File(EXTERNAL_TOONSTORY_DOWONLOAD_PATH + dirname + "/");
		if(!file.exists()){
			file.mkdirs();
		}
	}	
	
	
	///////////////////////////////////////////////////
	// Client callbacks
	@Override
	public void onConnected(ProcessorProperty property) {}
	@Override
	public void onDisconnected(ProcessorProperty property) {}
	@Override
	public void onKeepAlive(ProcessorProperty property) {}
	@Override
	public void onTransactionStart(ProcessorProperty property) {}
	@Override
	public void onTransactionEnd(ProcessorProperty property) {}
	@Override
	public void onEchoFailed(Transaction transaction) {}
	@Override
	public void onListenedError(ProcessorProperty property,TransactionException exception) {}
	//////////////////////////////////////////////////////
	
	private byte[] reallocate(byte[] origin, int size){
		// size must be at least origin.length, or arraycopy throws.
		byte[] newarray = new byte[size];
		System.arraycopy(origin, 0, newarray, 0, origin.length);
		return newarray;
	}	
	
	/**
	 * The folder comes from the original id, not the prefixed key, so the scaled file sits beside
	 * its source: origin "a_b_c" with key "q2_a_b_c" goes to a/b/q2_a_b_c. Failures are printed
	 * and swallowed.
	 */
	private static void save(String img_id, String origin_img_id, Bitmap bitmap){
		String 	path = EXTERNAL_TOONSTORY_DOWONLOAD_PATH + img_id;
		File file = null;

		mkdir("");
		String[] array = StringUtil.split(origin_img_id, "_");
		
		path = EXTERNAL_TOONSTORY_DOWONLOAD_PATH + img_id;
		if(array.length>1){
			mkdir(array[0]);
			mkdir(array[0] + "/" + array[1]);

			path = EXTERNAL_TOONSTORY_DOWONLOAD_PATH + array[0] + "/" + array[1] + "/" + img_id;
		}	
		
		FileOutputStream fileOutputStream = null;
		
		try{
			file = new File(path);
			
			fileOutputStream = new FileOutputStream(file);
			// PNG is lossless, so the quality argument of 100 has no effect on it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
			
			fileOutputStream.close();
			
		}catch(Exception une){
			une.printStackTrace();
			
			try {
				fileOutputStream.close();
			} catch (Exception e) {}
			
			return;
		}
	}
	
	private static void save(String img_id, byte[] buffer){
		// Writes the bytes exactly as received, without re-encoding; an id without '_' is stored
		// directly in the root folder.
		String 	path = EXTERNAL_TOONSTORY_DOWONLOAD_PATH + img_id;
		File file = null;

		mkdir("");
		String[] array = StringUtil.split(img_id, "_");
		
		path = EXTERNAL_TOONSTORY_DOWONLOAD_PATH + img_id;
		if(array.length>1){
			mkdir(array[0]);
			mkdir(array[0] + "/" + array[1]);
			
			path = EXTERNAL_TOONSTORY_DOWONLOAD_PATH + array[0] + "/" + array[1] + "/" + img_id;
		}	
		
		
		FileOutputStream fileOutputStream = null;
		
		try{
			file = new File(path);
			
			fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(buffer);
			
			fileOutputStream.close();
			
			
		}catch(Exception une){
			une.printStackTrace();
			
			try {
				fileOutputStream.close();
			} catch (Exception e) {}
			
			return;
		}
	}
	
	private Bitmap load(String img_id) {

		String 	path = EXTERNAL_TOONSTORY_DOWONLOAD_PATH + img_id;
		
		DataInputStream dataInputStream = null;
		byte[] buffer = null;
		
		mkdir("");
		String[] array = StringUtil.split(img_id, "_");
		path = EXTERNAL_TOONSTORY_DOWONLOAD_PATH + img_id;
		if(array.length>1){
			mkdir(array[0]);
			mkdir(array[0] + "/" + array[1]);
			
			path = EXTERNAL_TOONSTORY_DOWONLOAD_PATH + "/" + array[0] + "/" + array[1] + "/" + img_id;
		}
		
		try{
			File fc = new File(path);
			
			dataInputStream = new DataInputStream(new FileInputStream(fc));
			int size = (int)fc.length();
			
			buffer = new byte[size];
			dataInputStream.read(buffer);
			dataInputStream.close();
			
			Bitmap bitmap = GraphicsUtil.createDecdingBitmap(mContext, buffer, 0, buffer.length, 1);
			
			return bitmap;
		}catch(Exception une){
			try {
				dataInputStream.close();
			} catch (Exception e) {}
			
			return null;
		}		
	}
	
	
	
	@Override
	public void onListenedTransaction(ProcessorProperty property, Transaction transaction) {
		
		if(transaction instanceof StandardJSONTransaction){
			StandardJSONTransaction tr = (StandardJSONTransaction)transaction;
			
			// Only replies to the image URL request are handled.
			if(tr.CODE.equals("SYST0120")){
				notifyListenedSYST0120(tr);
			}
		}		
		
	}
	
	//SYST0120 - 이미지 URL 요청
	private void performSYST0120(final String ITEM_IMG_ID){
		// Sends a LIST holding one object with ITEM_IMG_ID; the reply is read from the first
		// element of ITEM_IMG_LIST.
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0120"); 
		
		JSONArray LIST = new JSONArray();
		JSONObject object = new JSONObject();
		JSONUtil.putSafe(object, "ITEM_IMG_ID", ITEM_IMG_ID);
		
		LIST.put(object);
		tr.put("LIST", LIST);
		String USER_ID = new MyInfo(mContext).getUserId();
			
		tr.VERSION 		= Base.getVersionName();
		tr.SESSION 		= Base.getSession();
		tr.REQUEST 		= Base.getRequest();
		tr.HANDLE 		= getClass().getName();
		tr.USER_ID 		= USER_ID == null ? "" : USER_ID;
		tr.MEDIA_ID 	= "SGA1";
		tr.LOCALE 		= Base.getLocale();
		tr.setClient(this);			
		
		Service.send(tr);		
	}
	
	/**
	 * Runs on whichever thread delivers the reply; finally releases the waiting doInBackground
	 * even when the reply cannot be parsed.
	 */
	private void notifyListenedSYST0120(final StandardJSONTransaction tr){
		JSONObject object;
		String 	ITEM_IMG_URL;
		try {
			object = tr.getArray("ITEM_IMG_LIST").getJSONObject(0);
			ITEM_IMG_URL = JSONUtil.getSafeString(object, "ITEM_IMG_URL");
			
			// download swallows its own errors, so in that case mBitmap stays null and the
			// listener sees a null bitmap.
			download(ITEM_IMG_URL);
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			finishDownload();
		}
	}	
	
	
	private void performDirect(final String URL){
		// Runs on the background thread itself, so mDone is already true before the wait loop
		// starts.
		download(URL);
		finishDownload();
	}
	
	private void finishDownload(){
		synchronized(mDoneLock){
			mDone = true;
			mDoneLock.notifyAll();
		}
	}
	
	////////////////////////////////////////////////////////////////////////
	
	private void download(String urlString){
		// Evaluated on the unconverted id, because mImgId may be rewritten to its file name
		// further down.
		boolean isDirect = isDirect(mImgId);

		int responseCode = -1;
		InputStream is = null;
		HttpURLConnection conn = null;
		
		try {
			URL url = new URL(urlString);
			
			conn = (HttpURLConnection)url.openConnection();
			
			conn.setReadTimeout(4*1000); // milliseconds
	        conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
	        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        conn.connect();
	 		responseCode = conn.getResponseCode();
	 		
	 		// Any status other than 200 ends the method silently with no bitmap.
	 		if (responseCode == HttpURLConnection.HTTP_OK) {

	 			
		        is = conn.getInputStream();
		        int length = conn.getContentLength();

		        boolean chunked = false;

		        String encoding = conn.getHeaderField("Transfer-Encoding");
		        // An unknown length (-1) or a chunked transfer switches to a growing buffer; it
		        // starts at the bytes already available, or at least 1.
		        if ("chunked".equals(encoding) || length < 0){
		        	chunked = true;
		        	
		        	// start with what is buffered, the buffer grows while reading
		        	if(length <= 0){
		        		length = Math.max(is.available(), 1);
		        	}
		        }
		        
		        int offset = 0;
		        int nbytes = -1;
		        byte[] buffer = new byte[length];
		        // With a known length, the loop reads exactly that many bytes, and an early end of
		        // stream throws.
		        while (offset < length) {
		            nbytes = is.read(buffer, offset, length - offset);
		            if (nbytes < 0) {
		            	// count == -1
		            	
		            	// check reading finished
		            	// if Content-Length == 0 then chunked mode 
		            	if(chunked){
		            		break;
		            	}else{
		            		throw new Exception("Input Stream read : " + nbytes);
		            	}
		            }
		            offset += nbytes;
		            
		     
		            if(chunked){
		            	// upsize buffer, read() reports the end of stream
		            	if (offset==length){
		            		int nTemp = Math.max(is.available(), length);
		            		
		            		length = length + nTemp;
		            		buffer= reallocate(buffer, length);
		            	}
		            }
		        }
		        
		        // Trims the unused tail so that save and decode see only received bytes, e.g. a
		        // 16-byte buffer holding 11 becomes 11.
		        if(offset < length){
		        	buffer = Arrays.copyOf(buffer, offset);
		        }
				// Images from that graph host are decoded but never written to disk. Direct ids
				// are saved under their converted name so that get finds them later.
				if(!isFaceBookUrl(mImgId)){
					// Cache Save
					if(isDirect){
						mImgId = convertImgId(mImgId);
					}
					save(mImgId, buffer);
				}
				
		        Bitmap bitmap = GraphicsUtil.createDecdingBitmap(mContext, buffer, 0, buffer.length, 1);

				// The key matches the prefixes used in get, so a later acquire with the same
				// quality hits memory.
				String key = mImgId;
				float p;
				switch(mQuality){
				case HALF:
					p = 0.5f;
					key = "q2_" + mImgId;
					bitmap = Bitmap.createScaledBitmap(bitmap,(int)(bitmap.getWidth() * p), (int)(bitmap.getHeight() * p), true);
					save(key, mImgId, bitmap);
					break;
				case QUARTER:
					p = 0.25f;
					key = "q4_" + mImgId;
					bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * p), (int)(bitmap.getHeight() * p), true);
					save(key, mImgId, bitmap);
					break;
				case EIGHTH:
					p = 0.125f;
					key = "q8_" + mImgId;
					bitmap = Bitmap.createScaledBitmap(bitmap,(int)(bitmap.getWidth() * p), (int)(bitmap.getHeight() * p), true);
					save(key, mImgId, bitmap);
					break;
				default:
					break;
				}

				
		        mBitmap = bitmap;
				addLoadTable(mBitmap, key);
		        return;
		    }
		} catch (Exception e) {
			// On any error the trace is printed, the stream and connection are closed, and mBitmap
			// keeps its previous value.
			e.printStackTrace();
			
			try {
				is.close();
			} catch (Exception e1) {}
			
			try {
				conn.disconnect();
			} catch (Exception e1) {}
		}
	}
	
	// AsyncTask 시작
	@Override
	protected Long doInBackground(String... arg) {
		// Runs once per instance, as AsyncTask allows.
		if(this.isCancelled())
			return null;
		
		String ITEM_IMG_ID = arg[0];

		if(!isDirect(ITEM_IMG_ID)){		// server image id: request its URL first
			performSYST0120(ITEM_IMG_ID);
		}else{
			performDirect(ITEM_IMG_ID);
		}
		
		// wait until the download has finished
		synchronized(mDoneLock){
			// Looping on mDone also covers the case where finishDownload ran before wait was
			// reached.
			while(!mDone){
				try {
					mDoneLock.wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Long result) {
		// The listener is called only when the task was not cancelled; afterwards getBitmap and
		// getUserInfo return null, so the listener must take what it needs inside onEndDownLoad.
		if(!this.isCancelled() && mListener != null){
			mListener.onEndDownLoad(this);
			clearMemoy();
		}
		
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Clears the same references on cancel without calling the listener.
		clearMemoy();
	}

	private void clearMemoy(){
		if(mUserInfo != null){
			mUserInfo = null;
		}
		
		if(mBitmap != null){
			mBitmap = null;
		}
	}
	
	public void clear(int clearType){
		
		// CLEAR_STORY has no case, so it and unknown values take the default branch, which clears
		// no memory and sets no path.
		String deletePath = "";
		
		switch (clearType) {
		// Clears the memory table, the user and chat preference stores, and the app's whole folder
		// on external storage.
		case CLEAR_ALL:	// 회원삭제
			loadedTable.clear();
			PreferenceUtil.clearData(mContext, "Preferences_user");
			PreferenceUtil.clearData(mContext, "Preferences_toontalk");
			PreferenceUtil.clearData(mContext, "Preferences_toontalk");
			
			deletePath = EXTERNAL_PATH + "/" + "ToonStory";
			break;
		case CLEAR_CHAT:// 회원 채팅이미지 삭제
			// Chat images sit in a folder named after the stored login id.
			String id = PreferenceUtil.getStringData(mContext, "Preferences_user", "LOGIN_ID");
			deletePath = EXTERNAL_PATH + "/" + "ToonStory" + "/" + id;
			break;
		case CLEAR_IMAGE: // 다운로드한 이미지 삭제
			// 현재 메모리에 적재된 데이터 삭제
			loadedTable.clear();
			
			deletePath = EXTERNAL_PATH + "/" + "ToonStory" + "/" + "Download";
			break;
		default:
			break;
		}
		delete(deletePath);
	}
	
	
	private static void delete(String path){

		File fc = new File(path);
		try{
			if (fc.exists()) {
				if (fc.isDirectory()) {
					for(int i=0; i<fc.list().length; i++){
						String stemp = fc.list()[i];
						delete(path + "/" + stemp);
					}
				}
				fc.delete();
			}
		}catch(Exception une){
			Log.e("dleeteException", path);
		}
	}

	protected boolean isConnected() {
		// Always reports connected.
		return true;
	}


	
}
