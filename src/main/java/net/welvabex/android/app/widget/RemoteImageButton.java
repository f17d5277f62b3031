/*
 * Fetches an image over HTTP in the background and shows it on an ImageButton. download stores the
 * URL on the button's own Downloader and registers it with a manager shared by all buttons.
 * Downloader.main runs the GET, decodes a bitmap on a 200 response, and posts what 0 with the
 * bitmap or what 1 to the button's handler. That handler calls finished or failed, which set the
 * image and notify the optional listener.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

import net.fenvedex.android.util.IKTask;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RemoteImageButton extends ImageButton {
	/**
	 * Static, so every RemoteImageButton registers its downloads with this one manager.
	 */
	static final IKTask.Manager downloaderManager = new IKTask.Manager();

	public interface RemoteImageButtonListener {
		void onFinished(RemoteImageButton button);
		void onFailed(RemoteImageButton button);
		void onCanceled(RemoteImageButton button);
	}

	/**
	 * An inner, non-static class, so main can reach the enclosing button's handler.
	 */
	public class Downloader extends IKTask {
		public String url;

		public Downloader(String uniqueKey) {
			super(uniqueKey);
		}

		public Downloader() {
			super();
		}

		@Override
		public void main() {
			Bitmap bitmap = null;
			HttpClient connection = null;

			try {
				connection = new DefaultHttpClient();
				HttpGet method = new HttpGet(url);

				method.setHeader("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
				method.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				HttpResponse httpResponse = connection.execute(method);

				StatusLine status = httpResponse.getStatusLine();
				// Any status other than 200 leaves bitmap null, and that is reported as a failure.
				if ( status.getStatusCode() == HttpStatus.SC_OK) {
					InputStream content = httpResponse.getEntity().getContent();
					try {
						bitmap = BitmapFactory.decodeStream(content);
					} finally {
						// Closes the stream even when decoding throws.
						content.close();
					}
				}
			} catch (Exception e) {
			} finally {
				// Releases the client's connections after success or failure; connection is null
				// only if creating the client threw.
				if (connection != null) {
					connection.getConnectionManager().shutdown();
				}
			}

			// BitmapFactory.decodeStream returns null for data it cannot decode, so a bad image
			// takes the failure path, like a network error.
			if(bitmap != null) {
				// The result goes through the handler so that setImageBitmap and the listener run
				// on the handler's thread, not on the task's thread.
				Message msg = handler.obtainMessage(0, bitmap);
				handler.sendMessage(msg);
			} else {
				Message msg = handler.obtainMessage(1);
				handler.sendMessage(msg);
			}
		}

		@Override
		public void finish(IKTask task) {
		}
	}

	/**
	 * A null bitmap still counts as a failure here. A successful image is centred and scaled down
	 * to fit with CENTER_INSIDE.
	 */
	private void finished(Bitmap bitmap) {
		if(bitmap != null) {
			setImageBitmap(bitmap);

			setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			if(listener != null) {
				listener.onFinished(this);
			}
		} else {
			if(listener != null) {
				listener.onFailed(this);
			}
		}
	}

	private void failed() {
		if(listener != null) {
			listener.onFailed(this);
		}
	}

	private void cancel() {
		if(listener != null) {
			listener.onCanceled(this);
		}
	}

	private RemoteImageButtonListener listener = null;

	/**
	 * One Downloader per button, reused by every download call on it.
	 */
	private Downloader downloader = new Downloader();

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that creates the
	 * button. Message codes: 0 success with the bitmap in obj, 1 failure, 2 cancel.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 0:
					finished((Bitmap)msg.obj);
					break;
				case 1:
					failed();
					break;
				case 2:
					cancel();
					break;
			}
		}
	};

	public RemoteImageButton(Context context) {
		this(context, null);
	}

	public RemoteImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RemoteImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A null URL is ignored: nothing is registered and the listener is not called.
	 */
	public void download(String URL) {
		if(URL != null) {
			downloader.url = URL;

			downloader.register(downloaderManager);
		}
	}

	/**
	 * The listener is stored before the download starts and stays for later download(URL) calls
	 * made without one.
	 */
	public void download(String URL, RemoteImageButtonListener listener) {
		this.listener = listener;
		download(URL);
	}

	/**
	 * Only blanks the image; the registered downloader is left as it is.
	 */
	public void clear() {
		setImageBitmap(null);
	}
}
