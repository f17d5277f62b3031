/*
 * Loads a remote picture into an ImageView on a pool of 20 threads shared by every instance.
 * download records the URL in url and submits the view's single Runnable. run copies url into
 * target, runs the GET and decodes the bitmap on a 200 response. It then posts a Hashtable holding
 * the view, any bitmap and target to one static handler. The handler drops results whose URL no
 * longer matches the view's url, so a reused view keeps only the latest request; otherwise it
 * calls finished or failed on the view. clear takes a queued run off the pool and blanks the
 * image.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.fenvedex.android.util.IKTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RemoteImageView extends ImageView {
	/**
	 * Static, so one manager is shared by all views.
	 */
	static final IKTask.Manager downloaderManager = new IKTask.Manager();

	/**
	 * Core and maximum size are both 20 and the queue is unbounded, so at most 20 fetches run at
	 * once and any more wait in order. The zero keep-alive does not apply to core threads unless
	 * core timeout is enabled.
	 */
	static final ThreadPoolExecutor service = new ThreadPoolExecutor(20,
			20, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

	public interface RemoteImageViewListener {
		void onFinished(RemoteImageView view);

		void onFailed(RemoteImageView view);

		void onCanceled(RemoteImageView view);
	}

	/**
	 * Posts messages without a "url" entry, so the handler's staleness check never discards its
	 * results.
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

			try {
				HttpClient connection = new DefaultHttpClient();
				HttpGet method = new HttpGet(url);

				method.setHeader("User-Agent",
						"Profile/MIDP-2.0 Configuration/CLDC-1.0");
				method.setHeader("Content-Type",
						"application/x-www-form-urlencoded;charset=utf-8");
				HttpResponse httpResponse = connection.execute(method);

				StatusLine status = httpResponse.getStatusLine();
				if (status.getStatusCode() == HttpStatus.SC_OK) {
					bitmap = BitmapFactory.decodeStream(httpResponse
							.getEntity().getContent());
				}
			} catch (Exception ex) {
			}

			if (bitmap != null) {
				// A task that IKTask reports as canceled posts nothing, so neither the image nor
				// the listener is touched.
				if (!isCanceled()) {
					Hashtable<String, Object> mo = new Hashtable<String, Object>();
					mo.put("instance", RemoteImageView.this);
					mo.put("image", bitmap);

					Message msg = handler.obtainMessage(0, mo);
					handler.sendMessage(msg);
				}
			} else {
				if (!isCanceled()) {
					Hashtable<String, Object> mo = new Hashtable<String, Object>();
					mo.put("instance", RemoteImageView.this);
					Message msg = handler.obtainMessage(1, mo);
					handler.sendMessage(msg);
				}
			}
		}

		@Override
		public void finish(IKTask task) {
		}
	}

	private void finished(Bitmap bitmap) {
		if (bitmap != null) {
			setImageBitmap(bitmap);

			if (listener != null) {
				listener.onFinished(this);
			}
		} else {
			if (listener != null) {
				listener.onFailed(this);
			}
		}
	}

	private void failed() {
		if (listener != null) {
			listener.onFailed(this);
		}
	}

	private void cancel() {
		if (listener != null) {
			listener.onCanceled(this);
		}
	}

	private RemoteImageViewListener listener = null;

	private Downloader downloader = new Downloader();

	/**
	 * Static and shared by every view, so each message must carry its view under "instance". It
	 * binds to the looper of the thread that initializes this class.
	 */
	private static final Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			RemoteImageView instance = (RemoteImageView) ((Hashtable<String, Object>) msg.obj)
					.get("instance");
			// Null for messages without a "url" entry; those skip the staleness check.
			Object fetched = ((Hashtable<String, Object>) msg.obj).get("url");
			// Example: a view is asked for A and then B. A's result arrives with url "A" while
			// instance.url is "B", so it returns without touching the image or calling the
			// listener.
			if (fetched != null && !fetched.equals(instance.url)) {
				return;
			}
			switch (msg.what) {
			case 0:
				instance.finished((Bitmap) ((Hashtable<String, Object>) msg.obj)
						.get("image"));
				break;
			case 1:
				instance.failed();
				break;
			case 2:
				instance.cancel();
				break;
			}
		}
	};

	
	/**
	 * The most recently requested URL, written by download and read by the handler to spot stale
	 * results.
	 */
	String url;
	/**
	 * One Runnable per view; each download call queues this same object again, and each run reads
	 * url at the moment it starts.
	 */
	Runnable task = new Runnable() {

		@Override
		public void run() {
			Bitmap bitmap = null;
			// Captured once, so a later download call cannot change which URL this run fetches and
			// reports. If A and then B are requested before the first run starts, both runs fetch
			// B.
			final String target = url;
			HttpClient connection = new DefaultHttpClient();

			try {
				HttpGet method = new HttpGet(target);

				method.setHeader("User-Agent",
						"Profile/MIDP-2.0 Configuration/CLDC-1.0");
				method.setHeader("Content-Type",
						"application/x-www-form-urlencoded;charset=utf-8");
				HttpResponse httpResponse = connection.execute(method);

				StatusLine status = httpResponse.getStatusLine();
				if (status.getStatusCode() == HttpStatus.SC_OK) {
					bitmap = BitmapFactory.decodeStream(httpResponse
							.getEntity().getContent());
				}
			} catch (Exception ex) {
			} finally {
				// Runs on every path; the client is created outside the try, so it is never null
				// here.
				connection.getConnectionManager().shutdown();
			}

			if (bitmap != null) {
				Hashtable<String, Object> mo = new Hashtable<String, Object>();
				mo.put("instance", RemoteImageView.this);
				mo.put("image", bitmap);
				mo.put("url", target);

				Message msg = handler.obtainMessage(0, mo);
				handler.sendMessage(msg);
			} else {
				Hashtable<String, Object> mo = new Hashtable<String, Object>();
				mo.put("instance", RemoteImageView.this);
				mo.put("url", target);
				
				Message msg = handler.obtainMessage(1, mo);
				handler.sendMessage(msg);
			}
		}
		
	};

	public RemoteImageView(Context context) {
		this(context, null);
	}

	public RemoteImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A null URL is ignored, and url keeps its previous value.
	 */
	public void download(String URL) {
		if (URL != null) {
			url = URL;
			// The same Runnable may sit in the queue more than once.
			service.execute(task);
		}
	}

	/**
	 * The listener stays set for later calls to download(URL).
	 */
	public void download(String URL, RemoteImageViewListener listener) {
		this.listener = listener;
		download(URL);
	}

	public void clear() {
		// ThreadPoolExecutor.remove only takes the task off the queue if it has not started. A run
		// already in progress still posts, and its image is applied if url has not changed since.
		service.remove(task);
		setImageBitmap(null);
	}
}
