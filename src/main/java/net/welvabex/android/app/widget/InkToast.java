/*
 * Shows queued messages from RewardInfo.getToastDatas() one at a time, as a single-line text view
 * added straight to the window manager as a toast-type overlay at the bottom of the screen.
 * getInstance keeps one shared instance, so every caller uses the same text view and showing flag.
 * show() displays the first queued message and slides it across the screen. When the animation
 * ends, hide() removes the view and drops that message through RewardInfo.removeToastData(), and
 * show() runs again while messages remain. While a message is on screen, mShowing blocks a second
 * addView, so a call then only replaces the visible text.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import net.welvabex.android.app.R;
import net.welvabex.android.info.RewardInfo;

public class InkToast {

	private static InkToast sInstance;

	private WindowManager mWindowManager;
	private TextView mMessageView;

	private Handler mHandler = new Handler();

	private boolean mShowing;

	private Context mContext;

	private InkToast(Context context) {

		mContext = context;
		mWindowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		mMessageView = createMessageView();
	}

	/**
	 * The context given on the first call is kept for the instance's lifetime, and later contexts
	 * are ignored.
	 */
	public static InkToast getInstance(Context context) {
		if( sInstance==null ){
			sInstance = new InkToast(context);
		}

		return sInstance;
	}

	public void show() {
		// elementAt(0) needs a non-empty queue, so a message must be added before calling show.
		String root = RewardInfo.getToastDatas().elementAt(0);
		mMessageView.setText(root);
		if (!isShow()) {
			mShowing = true;
			final WindowManager.LayoutParams params = new WindowManager.LayoutParams();

			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			// These flags let the overlay ignore focus and touches, so input passes through to the
			// windows beneath.
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

			params.type = WindowManager.LayoutParams.TYPE_TOAST;
			params.format = PixelFormat.TRANSLUCENT;
			mWindowManager.addView(mMessageView, params);

			// Scroll the message from the right edge off to the left, then show the next one
			TranslateAnimation anim = new TranslateAnimation(
					(float) mWindowManager.getDefaultDisplay().getWidth(), (float)-1000, 0,0);
			// In 5000 ms the text moves from x = display width to x = -1000. On a 1080-pixel-wide
			// display that is 2080 pixels, about 416 per second.
			anim.setDuration(5000);
			// fillAfter keeps the view at its end position until hide removes it.
			anim.setFillAfter(true);
			anim.setAnimationListener( new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					hide();
					if (!RewardInfo.getToastDatas().isEmpty()) {
						show();
					}
				}
			});
			mMessageView.startAnimation(anim);
		}
	}

	public void hide() {
		mWindowManager.removeView(mMessageView);
		// The message is removed only after it has been displayed, so it stays at the head of the
		// queue while shown and the next show reads the following one.
		RewardInfo.removeToastData();
		mShowing = false;
	}

	private boolean isShow() {
		return mShowing;
	}

	private void startTask() {
		mHandler.postDelayed(mCheckRunnable, 10000);
	}

	private void stopTask() {
		hide();
		mHandler.removeCallbacks(mCheckRunnable);
	}

	private TextView createMessageView() {
		TextView textview = new TextView(mContext);
		textview.setTextColor(Color.WHITE);
		textview.setGravity(Gravity.CENTER_VERTICAL);
		textview.setSelected(true);
		textview.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		textview.setMarqueeRepeatLimit(10);
		textview.setSingleLine(true);
		textview.setBackgroundResource(R.drawable.ink_toast_image_bg);
		return textview;
	}

	private Runnable mCheckRunnable = new Runnable() {

		@Override
		public void run() {
			hide();
		}
	};
}
