/*
 * Downloads one URL with an HTTP GET on a background thread and reports the outcome through a
 * listener. download(String) stores the URL and starts a worker thread that runs the private
 * download(). The worker sets downloadData only when the whole body has been read, then posts a
 * finished or failed message to mHandler. mHandler handles that message on the thread that created
 * this object, where finish() or faile() calls the listener if one is still set. Callers set the
 * listener before starting and can call terminate() so that late results are ignored.
 */
package net.welvabex.android.network;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

/**
 * HTTP通信モジュール<br>
 * HTTPでのファイルダウンロードと、ダウンロード用スレッドの生成及び管理を行う。
 *
 */
@SuppressLint("HandlerLeak")
public class TTDownload {

	
	/**
	 * Message codes the worker posts to mHandler; only these two values are acted on and any other
	 * is ignored.
	 */
	private static final int HANDLE_MEASSGE_FINISHED	= 0x3000;
	private static final int HANDLE_MEASSGE_FAILED		= 0x3001;
	
	public interface TTDownloadListener {
		void downloadFinished(TTDownload download);
		void downloadFailed(TTDownload download);
	}
	
	public String url;
	/**
	 * Assigned only after a complete 200 response body has been read, so a failed download leaves
	 * whatever an earlier download stored here.
	 */
	public byte[] downloadData;

    /**
     * ダウンロード完了/失敗をホストするリスナ
     */
	private TTDownloadListener mListener;
	
    /**
     * ダウンロードスレッド用ハンドラmHandler
     */
	private Handler mHandler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
			// A no-argument Handler binds to the Looper of the thread that built this object, so
			// listener callbacks run there rather than on the download thread.
			switch (msg.what) {
			case HANDLE_MEASSGE_FINISHED:
				TTDownload.this.finish();
				break;
			case HANDLE_MEASSGE_FAILED:
				TTDownload.this.faile();
				break;
			default:
				break;
			}
		}
	};
	
	private void finish() {
		if (mListener != null) {
			mListener.downloadFinished(this);
		}
	}
	
	private void faile() {
		if (mListener != null) {
			mListener.downloadFailed(this);
		}
	}
	
	/**
	 * ダウンロードを開始する<br>
	 * 新たなダウンロードスレッドを作成し、そこでダウンロードを開始する
	 * @param url ダウンロード先URL
	 */
	public void download(String url) {
		// The worker thread reads the URL from this field, not from the parameter.
		this.url = url;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		});
		thread.setName("TTDownload");
		thread.start();
	}
	
    /**
     * ダウンロードの実際の処理部分<br>
     * URL からデータを取得する。<br>
     * 本メソッドはダウンロードスレッド上で実行される
     */
	private void download() {
		HttpClient connection = new DefaultHttpClient();
		try {

			HttpGet method = new HttpGet(url);
			method.setHeader("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			method.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

			HttpResponse response = connection.execute(method);
			StatusLine status     = response.getStatusLine();
			int        statusCode = status.getStatusCode();
			
			if (statusCode == 200) {
				InputStream is = response.getEntity().getContent();
				try {
					// The body is read in 1024-byte chunks into a growing buffer; a 2500-byte body
					// takes reads of 1024, 1024 and 452 bytes, then read returns -1 and the loop
					// ends.
					ByteArrayBuffer baf = new ByteArrayBuffer(0);
					int current = 0;
					byte[] buf = new byte[1024];
					
					while (true) {
						current = is.read(buf);
						if (current == -1) {
							break;
						}
						baf.append(buf, 0, current);
					}
					is.close();
					downloadData = baf.toByteArray();
				}
				catch (Exception e) {
					e.printStackTrace();
					// On a read error the stream is closed and failure is posted; the return skips
					// the finished message, while the finally block still shuts down the
					// connection manager.
					is.close();
					mHandler.sendMessage(mHandler.obtainMessage(HANDLE_MEASSGE_FAILED));
					return;
				}
				mHandler.sendMessage(mHandler.obtainMessage(HANDLE_MEASSGE_FINISHED));
			}
			else {
				// Any status other than 200 is reported as failure without reading the body.
				mHandler.sendMessage(mHandler.obtainMessage(HANDLE_MEASSGE_FAILED));
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			mHandler.sendMessage(mHandler.obtainMessage(HANDLE_MEASSGE_FAILED));
		}
		finally {
			// Runs on every path, including the early return after a read error, and releases the
			// client's connections.
			connection.getConnectionManager().shutdown();
		}
	}
	
	/**
     * リスナ解除を行う
	 */
	public void terminate() {
		mListener = null;
	}
	
	/**
	 * ダウンロード完了/失敗をホストするリスナをセットする
	 * @param listener ダウンロード完了/失敗をホストするリスナ
	 */
	public void setTTDownloadListener(TTDownloadListener listener) {
		this.mListener = listener;
	}
}
