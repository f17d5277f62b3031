/*
 * Loads the bytes to upload for a picked or captured image or video, or for a picked contact, on a
 * background thread and reports the result through a listener. load(type, uri, listener) records
 * its arguments and starts a worker. Contacts become vCard text in loadContacts(); other types are
 * resolved to a file path, size-checked and read whole by load(), filePath(), checkFile() and
 * makeByte(). The worker stores the result in data and posts one of three codes to mHandler, which
 * calls the matching listener method on the thread that built this helper. terminate() clears the
 * listener so later results are dropped.
 */
package net.welvabex.android.network;

import a_vcard.android.syncml.pim.vcard.ContactStruct;
import a_vcard.android.syncml.pim.vcard.VCardComposer;
import a_vcard.android.syncml.pim.vcard.VCardException;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore.MediaColumns;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * アップロードデータ取得モジュール
 */
@SuppressLint("HandlerLeak")
public class TTUploadHelper {

	
	/**
	 * Codes the worker posts to mHandler; each one maps to one listener callback.
	 */
	private static final int HANDLE_MEASSGE_FINISHED	= 0;
	private static final int HANDLE_MEASSGE_FAILED		= 1;
	private static final int HANDLE_MEASSGE_OVER_SIZE	= 2;

    /**
     * ロードスレッド用ハンドラHandler
     */
	private Handler mHandler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_MEASSGE_FINISHED:
				finish();
				break;
			case HANDLE_MEASSGE_FAILED:
				faile();
				break;
			case HANDLE_MEASSGE_OVER_SIZE:
				overSize();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Type codes passed to load(): album types look up their file path through the content
	 * resolver, shoot types use the URI's own path, and only CONTACTS goes through loadContacts().
	 */
	public static final int TTUPLOAD_HELPER_PICK_ALBUM  = 0x5000;
	public static final int TTUPLOAD_HELPER_PICK_SHOOT  = 0x5001;
	public static final int TTUPLOAD_HELPER_VIDEO_ALBUM = 0x5002;
	public static final int TTUPLOAD_HELPER_VIDEO_SHOOT = 0x5003;
	public static final int TTUPLOAD_HELPER_CONTACTS    = 0x5004;
	
    private Context  mContext;

    /**
     * ロード完了/失敗/サイズ超過をホストするリスナ
     */
	private TTUploadHelperListener mListener;
	private boolean             isSoot;	
	private Uri                 mUri;
	public int                  type;
	/**
	 * Written by the worker before the finished message is posted, so a listener that calls
	 * getData() in onTTUploadFinish sees the loaded bytes.
	 */
	public byte[]               data;
	
	
	public TTUploadHelper(Context context) {
		super();
		mContext = context;
	}
	
	public interface TTUploadHelperListener {
		void onTTUploadOversize(TTUploadHelper helper);
		void onTTUploadFinish(TTUploadHelper helper);
		void onTTUploadFaile(TTUploadHelper helper);
	}
	
	private void finish() {
		if (mListener != null) mListener.onTTUploadFinish(this);
	}
	
	private void faile() {
		if (mListener != null) mListener.onTTUploadFaile(this);
	}
	
	private void overSize() {
		if (mListener != null) mListener.onTTUploadOversize(this);
	}
	
	
    /**
     * ローダーを開始する
     * @param type アップロードするデータの種別情報（アルバム/カメラ/ビデオ/コンタクト）
     * @param uri アップロードするデータのURI情報
     * @param listener ロード完了/失敗/サイズ超過をホストするリスナ
     */
	public void load(int type, Uri uri, TTUploadHelperListener listener) {
		this.type       = type;
		this.mUri       = uri;
		this.mListener  = listener;
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Uses the load() argument captured by the anonymous class, which holds the same
				// value as the field set above.
				if (type == TTUPLOAD_HELPER_CONTACTS) {
					loadContacts();
				}
				else {
					load();
				}				
			}
		});
		thread.setName("TTUploadHelper");
		thread.start();
	}
	
	
    /**
     * アップロードデータを取得する
     * @return アップロードデータ
     */
	public byte[] getData() {
		return data;
	}
	
    /**
     * リスナを解除する
     */
	  public void terminate() {
		  this.mListener = null;
	  }
	
    /**
     * データローダー本体
     */
	private void load() {
		String         path        = null;
		// Album lookups ask only for the file path column.
		final String   dataCursor  = MediaColumns.DATA;
		String[]       columns     = {dataCursor, };
		this.isSoot                = false;
		
		switch (type) {
		case TTUPLOAD_HELPER_PICK_ALBUM:
			// Album types resolve the path through the content resolver; shoot types take the
			// URI's path component as the file path.
			path = filePath(columns, mUri);
			break;
		case TTUPLOAD_HELPER_PICK_SHOOT:
			path = mUri.getPath();
			this.isSoot = true;
			break;
		case TTUPLOAD_HELPER_VIDEO_ALBUM:
			path = filePath(columns, mUri);
			break;
		case TTUPLOAD_HELPER_VIDEO_SHOOT:
			path = mUri.getPath();
			this.isSoot = true;
			break;
		// An unrecognised type leaves path null, which is reported as failure below.
		default:
			break;
		}
		
	    if (path == null) {
	    	mHandler.sendMessage(mHandler.obtainMessage(HANDLE_MEASSGE_FAILED));
	    	return;
	    }

	    // The size is checked before any bytes are read, so an oversized file is not loaded; a
	    // missing file has length 0, passes this check and fails later in makeByte().
	    boolean ok = checkFile(path);
	    
	    // ファイルサイズ超過
	    if (!ok) {
	    	mHandler.sendMessage(mHandler.obtainMessage(HANDLE_MEASSGE_OVER_SIZE));
	    	return;
	    }

	    boolean isMakePart = makeByte(path);
	    
	    if (isMakePart) {
	    	mHandler.sendMessage(mHandler.obtainMessage(HANDLE_MEASSGE_FINISHED));
	    }
	    else {
	    	mHandler.sendMessage(mHandler.obtainMessage(HANDLE_MEASSGE_FAILED));
	    }
	}

    /**
     * コンタクトデータのロード
     */
	private void loadContacts() {
		try {
			ContactStruct contact = new ContactStruct();
			String[] contactColumn = {Phone.NUMBER, Phone.DISPLAY_NAME, };     
			Cursor contactCursor = mContext.getContentResolver().query(mUri, contactColumn, null, null, null);
			// Only the last row is used. With no cursor or no rows, the vCard is built from an
			// empty contact and is still reported as finished unless composing throws.
			if (contactCursor != null && contactCursor.moveToLast()) {
				// The number is recorded with the mobile phone type whatever its type in the
				// contacts data.
				contact.addPhone(Phone.TYPE_MOBILE, contactCursor.getString(0), null, true);
				contact.name = contactCursor.getString(1);
			}
			if (contactCursor != null) {
				contactCursor.close();
			}
			VCardComposer composer = new VCardComposer();
			String vcardStr = composer.createVCard(contact, 2);

			// getBytes() without a charset uses the platform default encoding.
			data = vcardStr.getBytes();
			mHandler.sendMessage(mHandler.obtainMessage(HANDLE_MEASSGE_FINISHED));
		} catch (VCardException e) {
			mHandler.sendMessage(mHandler.obtainMessage(HANDLE_MEASSGE_FAILED));
			e.printStackTrace();
		}
	}
	
    /**
     * アップロードするファイルデータのパスを取得する
     * @param columns カラムのリスト
     * @param uri ファイルデータURI
     */
	private String filePath(String[] columns, Uri uri) {
		String result        = null;
		ContentResolver conResover = mContext.getContentResolver();
		Cursor cursor        = conResover.query(uri, columns, null, null, null);
		// Returns column 0 of the last row, which is the only column the caller asks for, or null
		// when the query gives no cursor or no rows.
		if ((cursor != null) && (cursor.moveToLast())) {
			result = cursor.getString(0);				
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}
	
    /**
     * ファイルサイズチェック
     * @param filePath ファイルパス
     */
	private boolean checkFile(String filePath) {
	    boolean result = true;
	    File localFile = new File(filePath);
	    // File.length() is 0 for a path that does not exist, so only files strictly larger than
	    // the limit fail; a file exactly at the limit passes.
	    long len = localFile.length();

	    // upload limitation size
	    if (len > 0x1312D00) {
	    	result = false;
	    }
	    return result;
	}
	
    /**
     * ファイルデータを作り出す
     * @param path ファイルパス
     */
	private boolean makeByte(String path) {
		boolean result = false;
		try {
			File         file   = new File(path);
			long         length = file.length();
			// The array is sized from the file length, which checkFile() has already bounded.
			data                = new byte[(int)length];
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
			// Reads the file into data with a single read call; any IOException, including a
			// missing file, leaves result false so that load() posts failure.
			bis.read(data, 0, data.length);
			bis.close();
		    result = true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	    return result;		
	}
}
