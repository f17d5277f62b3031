/*
 * Shows a four-digit keypad lock screen whose behaviour depends on the "type" extra. Each key
 * press fills the next of four image slots, whose tags record the digits, and filling the fourth
 * calls fullInput, which acts by mode. Input and change modes keep the entry and switch to confirm
 * mode, confirm saves it to mStatus when both entries match, and clear mode checks the entry
 * against the stored number. Mode switches and finishing run after a 500 ms delay, so the last
 * digit stays visible briefly.
 */
package net.welvabex.android.app.setup;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.NumberKeypad;

public class SetupLockScreenActivity extends Base {
	/**
	 * Mode values read from the "type" extra; input mode is the default when there are no extras.
	 */
	public final static int INTENT_EXTRA_INPUT_TYPE = 12288;
	public final static int INTENT_EXTRA_CHANGE_TYPE = 12289;
	public final static int INTENT_EXTRA_CONFIRM_TYPE = 12290;
	public final static int INTENT_EXTRA_CLEAR_TYPE = 12291;

	/**
	 * Public flag cleared whenever the user backs out of this screen.
	 */
	public static boolean isShow = false;

	private TextView mTitleView;

	private TextView mContentsView;

	private ImageView mViewer00;

	private ImageView mViewer01;

	private ImageView mViewer02;

	private ImageView mViewer03;

	private NumberKeypad mKeypad;

	/**
	 * Digits entered so far in the current mode, at most four; setType resets it.
	 */
	private String mInputLock = "";

	/**
	 * The first entry, kept in input and change modes while the user confirms it.
	 */
	private String mPassword = "";

	private int mType = INTENT_EXTRA_INPUT_TYPE;

	private NumberKeypad.OnKeypadListener mKeypadListener = new NumberKeypad.OnKeypadListener() {

		@Override
		public void onKeypadClick(View v, String tag) {
			if ("back".equals(tag)) {
				removeKeypad();
			} else {
				inputKeypad(tag);
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mType = bundle.getInt("type");
		}
		setContentView(R.layout.activity_setup_lock_screen);
		setUpView();
	}

	@Override
	public void onBackPressed() {
		// In clear mode, backing out calls finishAll and closes this screen instead of returning
		// to the previous one.
		if (mType == INTENT_EXTRA_CLEAR_TYPE) {
			isShow = false;
			finishAll();
			finish();
		} else {
			isShow = false;
			super.onBackPressed();
		}
	}

	private void setUpView() {
		mTitleView = (TextView) findViewById(R.id.lock_screen_title);
		mContentsView = (TextView) findViewById(R.id.lock_screen_contents);

		mViewer00 = (ImageView) findViewById(R.id.lock_screen_viewer_00);
		mViewer01 = (ImageView) findViewById(R.id.lock_screen_viewer_01);
		mViewer02 = (ImageView) findViewById(R.id.lock_screen_viewer_02);
		mViewer03 = (ImageView) findViewById(R.id.lock_screen_viewer_03);

		mKeypad = (NumberKeypad) findViewById(R.id.lock_screen_keypad);
		mKeypad.setOnKeypadListener(mKeypadListener);

		setType(mType);
	}

	private void setType(int type) {
		mType = type;
		// Empties all four slots (tag "" and no image), so inputKeypad starts filling from the
		// first slot again.
		setViewer(mViewer00, "");
		setViewer(mViewer01, "");
		setViewer(mViewer02, "");
		setViewer(mViewer03, "");

		String title = null;
		String contents = null;

		switch (type) {
		case INTENT_EXTRA_INPUT_TYPE:
			title = getString(R.string.setup_lock_noti_title0);
			contents = getString(R.string.setup_lock_noti_contents0);
			break;
		case INTENT_EXTRA_CLEAR_TYPE:
			title = getString(R.string.setup_lock_noti_title0);
			contents = getString(R.string.setup_lock_noti_contents0);
			break;
		case INTENT_EXTRA_CHANGE_TYPE:
			title = getString(R.string.setup_lock_noti_title2);
			contents = getString(R.string.setup_lock_noti_contents2);
			break;
		case INTENT_EXTRA_CONFIRM_TYPE:
			title = getString(R.string.setup_lock_noti_title1);
			contents = getString(R.string.setup_lock_noti_contents1);
			break;
		}

		mInputLock = "";
		mTitleView.setText(title);
		mContentsView.setText(contents);
	}

	private void inputKeypad(String value) {
		// Slot tags are read before this digit is placed, so the chain below finds the first empty
		// slot.
		String lock0 = mViewer00.getTag().toString();
		String lock1 = mViewer01.getTag().toString();
		String lock2 = mViewer02.getTag().toString();
		String lock3 = mViewer03.getTag().toString();
		// Once four digits are held, further presses are ignored; this also covers the 500 ms
		// before setType clears the entry.
		if (mInputLock.length() < 4) {
			mInputLock += value;
		} else {
			return;
		}

		if ("".equals(lock0)) {
			setViewer(mViewer00, value);
		} else if ("".equals(lock1)) {
			setViewer(mViewer01, value);
		} else if ("".equals(lock2)) {
			setViewer(mViewer02, value);
		} else {
			if ("".equals(lock3)) {
				setViewer(mViewer03, value);
			}
			fullInput();
		}
	}

	private void setViewer(ImageView viewer, String value) {
		if ("".equals(value)) {
			viewer.setTag("");
			viewer.setImageResource(0);
		} else {
			// A non-empty tag marks the slot as filled; each slot shows its own ink image.
			viewer.setTag(value);
			if (viewer == mViewer00) {
				viewer.setImageResource(R.drawable.common_image_lock_ink0);
			} else if (viewer == mViewer01) {
				viewer.setImageResource(R.drawable.common_image_lock_ink1);
			} else if (viewer == mViewer02) {
				viewer.setImageResource(R.drawable.common_image_lock_ink2);
			} else if (viewer == mViewer03) {
				viewer.setImageResource(R.drawable.common_image_lock_ink3);
			}
		}
	}

	private void fullInput() {
		switch (mType) {
		case INTENT_EXTRA_INPUT_TYPE:
		case INTENT_EXTRA_CHANGE_TYPE:
			mPassword = mInputLock;
			postExecute(INTENT_EXTRA_CONFIRM_TYPE);
			break;
		case INTENT_EXTRA_CONFIRM_TYPE:
			// A mismatch restarts confirm mode with an empty entry while mPassword keeps the first
			// entry, so the user retries only the confirmation.
			if (mPassword.equals(mInputLock)) {
				mStatus.setLockNumber(mPassword);
				postFinish();
			} else {
				postExecute(INTENT_EXTRA_CONFIRM_TYPE);
			}
			break;
		case INTENT_EXTRA_CLEAR_TYPE:
			mPassword = mInputLock;

			// Compared with the stored number; a wrong entry clears the slots and asks again in
			// clear mode.
			if (mStatus.getLockNumber().equals(mInputLock)) {
				postFinish();
			} else {
				postExecute(INTENT_EXTRA_CLEAR_TYPE);
			}
			break;
		}
	}

	private void postExecute(final int type) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				setType(type);
			}
		}, 500);
	}

	private void postFinish() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mStatus.setMyApp(false);
				Base.hideLock();
			}
		}, 500);
	}

	private void removeKeypad() {
		String lock0 = mViewer00.getTag().toString();
		String lock1 = mViewer01.getTag().toString();
		String lock2 = mViewer02.getTag().toString();
		String lock3 = mViewer03.getTag().toString();

		// True only when mInputLock is empty, so with no digits nothing happens; otherwise the
		// last digit is dropped.
		if (!"".endsWith(mInputLock)) {
			mInputLock = mInputLock.substring(0, mInputLock.length() - 1);
		} else {
			return;
		}

		// Clears the last filled slot, checking from the fourth back to the first.
		if (!"".equals(lock3)) {
			setViewer(mViewer03, "");
		} else if (!"".equals(lock2)) {
			setViewer(mViewer02, "");
		} else if (!"".equals(lock1)) {
			setViewer(mViewer01, "");
		} else if (!"".equals(lock0)) {
			setViewer(mViewer00, "");
		}
	}
}
