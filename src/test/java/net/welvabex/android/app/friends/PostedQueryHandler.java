package net.welvabex.android.app.friends;

import android.content.AsyncQueryHandler;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAsyncQueryHandler;

/**
 * Robolectric answers AsyncQueryHandler.startQuery at once, inside the call. Android runs the query
 * on a worker and hands the result to the looper later; this shadow does the latter.
 */
@Implements(AsyncQueryHandler.class)
public class PostedQueryHandler extends ShadowAsyncQueryHandler {

	@Implementation
	@Override
	protected void startQuery(final int token, final Object cookie, final Uri uri, final String[] projection,
			final String selection, final String[] args, final String orderBy) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				PostedQueryHandler.super.startQuery(token, cookie, uri, projection, selection, args, orderBy);
			}
		});
	}
}
