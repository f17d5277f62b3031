/*
 * Lets the user turn a numeric screen lock on or off and change it, all through the lock-number
 * value in mStatus. Opening this screen while a lock number exists first shows the lock screen in
 * clear mode. Turning the switch on, or tapping the change button, opens the lock screen in input
 * or change mode, while turning it off clears the stored number at once. onResume re-syncs the
 * switch and the change button to whether a number is stored, so the lock screen's outcome shows
 * when the user returns.
 */
package net.welvabex.android.app.setup;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.SetupButtonGroup;
import net.welvabex.android.app.widget.SwitchButton;
import net.welvabex.android.app.widget.TitleBar;

public class SetupLockActivity extends Base {

	private SwitchButton mControl;

	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {

		@Override
		public void onTitleClick(View v, int viewType, int type) {
			if (viewType == TitleBar.TITLE_BAR_LEFT) {
				finish();
			}
		}

	};

	private SwitchButton.SwitchListener mSwichListener = new SwitchButton.SwitchListener() {

		@Override
		public void onChange(int position) {
			// Position 0 means off and clears the number immediately; turning on waits for the
			// lock screen to store a number, and if none is stored, onResume sets the switch back
			// to 0.
			if (position == 0) {
				mStatus.setLockNumber("");
				setLockControl();
			} else {
				startLockScreen(SetupLockScreenActivity.INTENT_EXTRA_INPUT_TYPE);
			}
		}

	};

	private SetupButtonGroup.onButtonGroupClickListener mGroupClickListener = new SetupButtonGroup.onButtonGroupClickListener() {

		@Override
		public void onGroupClick(SetupButtonGroup parent, View v, int position) {
			int group_id = parent.getId();
			switch (group_id) {
			case R.id.setup_group_00:
				startLockScreen(SetupLockScreenActivity.INTENT_EXTRA_CHANGE_TYPE);
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String password = mStatus.getLockNumber();
		// A stored number must be entered again before these settings are reachable.
		if (password.length() > 0) {
			startLockScreen(SetupLockScreenActivity.INTENT_EXTRA_CLEAR_TYPE);
		}

		setContentView(R.layout.activity_setup_lock);
		setUpView();
	}

	@Override
	public void onResume() {
		super.onResume();
		setLockControl();
	}

	private void setUpView() {
		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE,
				getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.setup_lock_title), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);

		mControl = (SwitchButton) findViewById(R.id.setup_lock_control);
		mControl.setOnChangeListener(mSwichListener);

		SetupButtonGroup group = (SetupButtonGroup) findViewById(R.id.setup_group_00);
		HashMap<String, Object> infomation = SetupButtonGroup
				.makeInfomation(
						getString(R.string.setup_lock_change),
						0xFF000000,
						"", -1,
						-1,
						"", -1, -1, true,
						-1, true);
		group.addButtonGroup(infomation, 0);
		group.makeButtonGroup();
		group.setOnGroupClickListener(mGroupClickListener);
	}

	/**
	 * true shows the change button and hides the dim text; false does the reverse.
	 */
	private void setDim(boolean flag) {
		SetupButtonGroup group = (SetupButtonGroup) findViewById(R.id.setup_group_00);
		TextView dim = (TextView) findViewById(R.id.setup_group_dim);
		if (flag) {
			dim.setVisibility(View.GONE);
			group.setVisibility(View.VISIBLE);
		} else {
			dim.setVisibility(View.VISIBLE);
			group.setVisibility(View.GONE);
		}
	}

	private void setLockControl() {
		String password = mStatus.getLockNumber();
		// Position 1 when a number is stored, else 0; the change button is reachable only while a
		// lock is set.
		mControl.setPosition(password.length() > 0 ? 1 : 0);
		setDim(password.length() > 0);
	}

	private void startLockScreen(int type) {
		showLock(type);
	}

}
