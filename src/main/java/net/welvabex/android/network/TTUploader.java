/*
 * Uploads one item (a JPEG image, a vCard or otherwise a video) as a hand-built
 * multipart/form-data POST and keeps a local copy of each part. Callers set the listener and data
 * with SetUploaderListener() and SetDataWithType(), then call transmit(), which does all the work
 * on a new thread. That thread posts a begin message, makes a thumbnail and re-encodes the
 * original for images, writes the parts to a folder named by a fresh key, sends the body and posts
 * finish or failure. mHandler turns these into listener calls on the creating thread, and the
 * getters expose what the last transmit recorded.
 */
package net.welvabex.android.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import net.welvabex.android.app.Chatting;
import net.welvabex.android.info.IStatus;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.util.GraphicsUtil;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

/**
 * ファイルアップロードモジュール
 *
 */
public class TTUploader {

    /**
     * Describes one uploaded part as recorded by transmit(); width and height are set only for
     * images and stay 0 otherwise.
     */
    public static class UploadData {
        public String name      = "";
        public String fileName  = "";
        public String type      = "";
        public int    width     = 0;
        public int    height    = 0;
    }
	
    /**
     * アップロード完了/失敗の通知
     */
    public static interface UploaderListener {
    
        /**
         * 通信を開始する
         * @param mUploader TTUploader
         */
    	public void connectionBegined(TTUploader mUploader);
        /**
         * 通信が成功する
         * @param mUploader TTUploader
         */
        public void connectionFinished(TTUploader mUploader);

        /**
         * 通信が失敗する
         * @param mUploader TTUploader
         */
    	public void connectionFailed(TTUploader mUploader);
    }

    /**
     * アップロード完了/失敗の通知
     */
	private UploaderListener mUploaderListener;
	
    /**
     * Shared between the caller's thread and the upload thread: mData and mType are read by
     * transmit()'s thread, which writes mKey, mPath and both UploadData fields.
     */
    Context mContext;
    String   mPath      = "";
    String   mKey       = "";
    String   mResult    = "";
    byte[]   mData      = null;
    String   mType      = "";
    UploadData mThumbnailData = null;
    UploadData mOriginalData = null;
    MyInfo   mInfo;
    
    private FileOutputStream mFileStream;
	
	public TTUploader(Context context) {
		super();
		mContext = context;
		// MyInfo supplies the user id that forms part of the upload URL.
		mInfo    = new MyInfo(mContext);
	}
	
	Handler mHandler = new Handler(){
        @Override
		public void handleMessage(Message msg){
			// Codes posted by transmit(): 0 finished, 1 failed, 3 begun; the listener methods run
			// on this handler's thread.
			switch(msg.what) {
			case 0 :
				Finish();
				break;
			case 1:
				Failed();
				break;
			case 3:
				Begined();
				break;
			default:
				break;
			}
		}
	};
	
    /**
     * 通信成功時処理
     */
	void Finish(){
		if (null != mUploaderListener) {
			mUploaderListener.connectionFinished(TTUploader.this);
		}
	}
	
    /**
     * 通信失敗時処理
     */
	void Failed(){
		if (null != mUploaderListener) {
			mUploaderListener.connectionFailed(TTUploader.this);
		}
	}
	
    /**
     * 通信開始時処理
     */
	void Begined(){
		if (null != mUploaderListener) {
			mUploaderListener.connectionBegined(TTUploader.this);
		}
	}
	
    /**
     * リスナ設定
     * @param listener アップロード完了/失敗の通知
     */
	public void SetUploaderListener(UploaderListener listener) {
		this.mUploaderListener = listener;
	}

    /**
     * 通信に用いるデータを読み込む
     * @param data 送信データ
     * @param type ファイル形式
     */
    public void SetDataWithType(byte[] data, String type) {
        // Must be set before transmit(); the types "image" and "vcard" get their own handling, and
        // any other value is sent as MP4 video.
        this.mData  = data;
        this.mType  = type;

    }

    /**
     * パスの取得
     */
    public String getPath() {
        // Upload URL for this user without the key; stays empty until transmit() has built its
        // request.
        return mPath;
    }

    /**
     * 送信データのkeyを取得する
     */
    public String getKey() {
        // Random UUID from the last transmit(), used in the upload URL, the local folder name and
        // the part file names; empty before the first transmit.
        return mKey;
    }

    /**
     * 通信したいデータの形式を取得する
     */
    public String getType() {
        return mType;
    }

    /**
     * 送信されたサムネイルデータの情報を取得する
     */
    public UploadData getThumbnailData() {
        return mThumbnailData;
    }

    /**
     * 送信されたファイルデータの情報を取得する
     */
    public UploadData getOriginalData() {
        return mOriginalData;
    }	
	
    /**
     * セットされたファイルを移送する
     */
	public void transmit(){
		Thread thread = new Thread(new Runnable() {
			@Override
			@SuppressLint({ "HandlerLeak", "HandlerLeak" })
			public void run() {
				// Posted before any work, so the listener gets the begin call ahead of finish or
				// failure, because messages one thread sends to one handler are handled in order.
				mHandler.sendMessage(mHandler.obtainMessage(3));
				byte[]  thumbData         = null;
				byte[]  originalData   = null;
                              
				int thumbWidth = 0;
				int thumbHeight = 0;
				int originalWidth = 0;
				int originalHeight = 0;

				if (mType.equals("image")) {
					// サムネイルの基準幅（縦長/横長）
					int portraitSize  = 90;
					int landscapeSize = 120;
					
					Bitmap resizbitmap;
					Bitmap bitmap = GraphicsUtil.createDecdingBitmap(mContext, mData, 0, mData.length);
					int resizeWidth;
					int resizeHeight;
					// A landscape or square image is scaled so its width is 120, and a portrait
					// one so its width is 90, keeping the aspect ratio; 1200x800 gives rate 0.1
					// and a 120x80 thumbnail, while 600x900 gives rate 0.15 and 90x135.
					if (bitmap.getWidth() > bitmap.getHeight()) {
						float rate = (float)landscapeSize / (float)(bitmap.getWidth());
						resizeWidth = (int)(bitmap.getWidth() * rate);
						resizeHeight = (int)(bitmap.getHeight() * rate);						
					}
					else if (bitmap.getWidth() < bitmap.getHeight()) {
						float rate = (float)portraitSize / (float)(bitmap.getWidth());
						resizeWidth = (int)(bitmap.getWidth() * rate);
						resizeHeight = (int)(bitmap.getHeight() * rate);						
					}
					else {
						// Square images use the landscape width, so 500x500 becomes 120x120.
						float rate = (float)landscapeSize / (float)(bitmap.getWidth());
						resizeWidth = (int)(bitmap.getWidth() * rate);
						resizeHeight = (int)(bitmap.getHeight() * rate);						
					}
					
					originalWidth  = bitmap.getWidth();
					originalHeight = bitmap.getHeight();
					thumbWidth     = resizeWidth;
					thumbHeight    = resizeHeight;

					// The last argument turns on filtering for smoother downscaling.
					resizbitmap = Bitmap.createScaledBitmap(bitmap, resizeWidth, resizeHeight, true);

					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					// The original is also re-encoded as JPEG at quality 50, so the bytes sent are
					// a new encoding of the decoded bitmap, not the caller's bytes.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
					originalData   = outputStream.toByteArray();

					ByteArrayOutputStream tmpStream = new ByteArrayOutputStream();
					resizbitmap.compress(Bitmap.CompressFormat.JPEG, 50, tmpStream);
					thumbData         = tmpStream.toByteArray();
					int tmpLength = originalData.length + thumbData.length;
				} 
				else {
					// Non-image data is sent exactly as given.
					originalData   = mData;
					int tmpLength  = originalData.length;
				}

				HttpClient connection = new DefaultHttpClient();
				try {
					IStatus    status    = new IStatus(mContext);
					// A new key for each transmit keeps uploads and their local folders apart.
					String    tempString = UUID.randomUUID().toString();

					mKey      = tempString;
					// The upload URL ends with the user id and then the key; mPath holds the same
					// URL without the key.
					String    action    = Chatting.getTarget() + "/aradon/upload/" + mInfo.getUserId() + "/" + tempString;
					mPath     = Chatting.getTarget() + "/aradon/upload/" + mInfo.getUserId();
					// Every part starts with CRLF, two dashes and this marker, and the body ends
					// with the marker followed by two dashes.
					String	boundary = "asdfasdfewreffgsredt123";

					HttpPost method = new HttpPost(action);
					ByteArrayBuffer baf = new ByteArrayBuffer(0);

					method.setHeader( "Content-Type", new StringBuilder().append("multipart/form-data;boundary=").append(boundary).toString());
					// Folder for local copies of the sent parts, named by appending the key to the
					// path from IStatus; it is created if absent.
					File tmpFolder = new File(status.getFilePath() + mKey);

					if (!tmpFolder.exists()) {
						tmpFolder.mkdirs();
					}

					// Each part header is this boundary line, a Content-Disposition line, a
					// Content-Type line and an empty line, and the raw bytes follow it.
					String strBoundary = new StringBuilder().append("\r\n").append("--").append(boundary).append("\r\n").toString();			

					// Only images produce thumbData, so other types send a single original part
					// and leave mThumbnailData null.
					if (thumbData != null) {				

						String contentDisp = new StringBuilder().append("Content-Disposition:form-data; name=thumbnail; filename=thumbnail").append(tempString).append(".jpg\r\n").toString();
						String strContentType = "Content-Type:image/jpeg\r\n\r\n";

						byte[] dataBoundary = strBoundary.getBytes("UTF-8");
						baf.append(dataBoundary, 0, dataBoundary.length);
						byte[] dataContentDisp = contentDisp.getBytes("UTF-8");
						baf.append(dataContentDisp, 0, dataContentDisp.length);
						byte[] dataContentType = strContentType.getBytes("UTF-8");
						baf.append(dataContentType, 0, dataContentType.length);
						baf.append(thumbData, 0, thumbData.length);
						mThumbnailData = new UploadData();
						mThumbnailData.name = "thumbnail";
						// The recorded fileName matches the local copy's name, while the filename
						// sent in the part also carries the key.
						mThumbnailData.fileName = "thumbnail.jpg";
						mThumbnailData.type = "image/jpeg";
						mThumbnailData.width = thumbWidth;
						mThumbnailData.height = thumbHeight;

						File destFile = new File(status.getFilePath() + mKey + "/" + mThumbnailData.fileName);
						// An error while writing any local copy throws into the catch below and is
						// reported as failure before the request is sent.
						mFileStream = new FileOutputStream(destFile);
						mFileStream.write(thumbData);
						mFileStream.close();
						
					} 
					else {
						mThumbnailData = null;
					}

					if (originalData != null) {

						String contentDisp;
						String strContentType;

						if (mType.equals("image")) {
							contentDisp = new StringBuilder().append("Content-Disposition:form-data; name=original; filename=").append(tempString).append(".jpg\r\n").toString();
							strContentType = "Content-Type:image/jpeg\r\n\r\n";							
							mOriginalData = new UploadData();
							mOriginalData.name = "original";
							mOriginalData.fileName = new StringBuilder().append(tempString).append(".jpg").toString();
							mOriginalData.type = "image/jpeg";
							mOriginalData.width = originalWidth;
							mOriginalData.height = originalHeight;
							
							File destFile = new File(status.getFilePath() + mKey + "/" + tempString + ".jpg");
							mFileStream = new FileOutputStream(destFile);
							mFileStream.write(originalData);
							mFileStream.close();
						}
						else if (mType.equals("vcard")) {
							contentDisp = new StringBuilder().append("Content-Disposition:form-data; name=original; filename=").append(tempString).append(".vcf\r\n").toString();
							strContentType = "Content-Type:text/vcard\r\n\r\n";
							mOriginalData = new UploadData();
							mOriginalData.name = "original";
							mOriginalData.fileName = new StringBuilder().append(tempString).append(".vcf").toString();
							mOriginalData.type = "text/vcard";
							File destFile = new File(status.getFilePath() + mKey + "/" + tempString + ".vcf");
							mFileStream = new FileOutputStream(destFile);
							mFileStream.write(originalData);							
							mFileStream.close();
						}
						else {
							contentDisp = new StringBuilder().append("Content-Disposition:form-data; name=original; filename=").append(tempString).append(".mp4\r\n").toString();
							strContentType = "Content-Type:video/mp4\r\n\r\n";
							mOriginalData = new UploadData();
							mOriginalData.name = "original";
							mOriginalData.fileName = new StringBuilder().append(tempString).append(".mp4").toString();
							mOriginalData.type = "video/mp4";
							File destFile = new File(status.getFilePath() + mKey + "/" + tempString + ".mp4");
							mFileStream = new FileOutputStream(destFile);
							mFileStream.write(originalData);
							mFileStream.close();
						}
											
						byte[] dataBoundary = strBoundary.getBytes("UTF-8");
						baf.append(dataBoundary, 0, dataBoundary.length);
						byte[] dataContentDisp = contentDisp.getBytes("UTF-8");
						baf.append(dataContentDisp, 0, dataContentDisp.length);
						byte[] dataContentType = strContentType.getBytes("UTF-8");
						baf.append(dataContentType, 0, dataContentType.length);
						baf.append(originalData, 0, originalData.length);
					}
					// The closing delimiter, the boundary with two trailing dashes, tells the
					// server that no more parts follow.
					String strTail = ("\r\n--" + boundary + "--\r\n");
					byte[] datatail = strTail.getBytes("UTF-8");
					baf.append(datatail, 0, datatail.length);
					// The whole body is built and held in memory as a single byte array.
					method.setEntity(new ByteArrayEntity(baf.toByteArray()));

					HttpResponse response = connection.execute(method);
					StatusLine status1 = response.getStatusLine();
					int    statusCode = status1.getStatusCode();

					// Only status 200 counts as success; any other status, or an exception inside
					// the try block, posts failure.
					if (statusCode == 200) {	
						mHandler.sendMessage(mHandler.obtainMessage(0));
					}
					else {
						mHandler.sendMessage(mHandler.obtainMessage(1));
					}
				}
				catch (Exception e) {
					mHandler.sendMessage(mHandler.obtainMessage(1));
				}
				finally {
					// Releases the client's connections whether the request succeeded, failed or
					// threw.
					connection.getConnectionManager().shutdown();
				}
			}
		});
		
		thread.setName("TTUploader");
		thread.start();
	}
}
