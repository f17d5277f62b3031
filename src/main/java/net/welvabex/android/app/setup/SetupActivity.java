/*
 * Builds the main settings screen from four SetupButtonGroup views. setUpView fills each group row
 * by row, calls makeButtonGroup, and then attaches one shared click listener. That listener routes
 * a click by group id to one onGgroupClick method per group, which maps the row position to a
 * settings screen and starts it. onResume and updateBage rewrite rows in place from mStatus: the
 * lock and alert labels, the enter-key switch position, and the new icons on the gift and notice
 * rows. The activity also listens to the enter-key switch and writes its state back to mStatus.
 */
package net.welvabex.android.app.setup;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.friend.FriendManagerActivity;
import net.welvabex.android.app.intro.LoginActivity;
import net.welvabex.android.app.widget.SetupButtonGroup;
import net.welvabex.android.app.widget.SwitchButton;

public class SetupActivity extends Base implements SwitchButton.SwitchListener {
	/**
	 * Row indices for group 00. Each group numbers its rows from 0, so these values overlap with
	 * the other groups' constants and only mean something together with the group id the click
	 * listener switches on.
	 */
	private static final int GROUP_CELL_PROFILE 		= 0;
	private static final int GROUP_CELL_GIFT 			= 1;
	private static final int GROUP_CELL_ITEM 			= 2;
	
	/**
	 * Row indices for group 01. ENTERKEY is a switch row that writes a setting, not a row that
	 * opens another screen.
	 */
	private static final int GROUP_CELL_FRIEND 			= 0;
	private static final int GROUP_CELL_ACCOUNT 		= 1;
	private static final int GROUP_CELL_ENTERKEY 		= 2;
	private static final int GROUP_CELL_PHONE 			= 3;
	
	/**
	 * Row indices for group 02, which holds the alert and lock rows that setUpValue refreshes.
	 */
	private static final int GROUP_CELL_ALERT 			= 0;
	private static final int GROUP_CELL_LOCK 			= 1;
	
	/**
	 * Row indices for group 03, ordered as the rows are added in setUpView.
	 */
	private static final int GROUP_CELL_NOTI 			= 0;
	private static final int GROUP_CELL_VERSION 		= 1;
	private static final int GROUP_CELL_TOTOONTALK 		= 2;
	private static final int GROUP_CELL_INITIAL 		= 3;
	private static final int GROUP_CELL_LOGOUT 			= 4;
	
	/**
	 * One listener serves all four groups. parent.getId() picks the group handler and position
	 * picks the row within it. A click whose parent id matches none of the four cases is ignored.
	 */
	private SetupButtonGroup.onButtonGroupClickListener mGroupClickListener = new SetupButtonGroup.onButtonGroupClickListener() {
		@Override
		public void onGroupClick(SetupButtonGroup parent, View v, int position) {
			switch (parent.getId()) {
			case R.id.setup_group_00:
				onGgroupClick00(position);
				break;
			case R.id.setup_group_01:
				onGgroupClick01(position);
				break;
			case R.id.setup_group_02:
				onGgroupClick02(position);
				break;
			case R.id.setup_group_03:
				onGgroupClick03(position);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);
		// Rows are created only here, and onResume and updateBage only update them. setUpView must
		// therefore have run before any setX method calls getRow or updateGroup on a row index.
		setUpView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, so values changed in the sub-screens started below are shown
		// again when the user returns.
		setUpValue();
		setGift();
		setNoti();
	}

	@Override
	protected void updateBage(StandardJSONTransaction tr) {
		// After the base class handles the finished transaction, the gift and notice rows are
		// redrawn so their new icons follow the counts now in mStatus.
		super.updateBage(tr);
		setGift();
		setNoti();
	}

	/**
	 * For each group the order is addButtonGroup in row order, then makeButtonGroup, then
	 * setOnGroupClickListener. The index passed to addButtonGroup is the position the click
	 * handlers switch on.
	 */
	public void setUpView() {
		SetupButtonGroup group = null; 
		HashMap<String, Object> infomation = null;
		
		// group 00
		group = (SetupButtonGroup)findViewById(R.id.setup_group_00);
		// Every plain navigation row uses this same argument pattern with only the title string
		// changed. The enter-key row and the version row are the exceptions.
		infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_profile_title), 
				Color.BLACK, "", -1, -1, 
				"", -1, -1, 
				true, -1, true);
		group.addButtonGroup(infomation, GROUP_CELL_PROFILE);
		infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_gift_title), 
				Color.BLACK, "", -1, -1, 
				"", -1, -1, 
				true, -1, true);
		group.addButtonGroup(infomation, GROUP_CELL_GIFT);
		infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_item_title), 
				Color.BLACK, "", -1, -1, 
				"", -1, -1, 
				true, -1, true);
		group.addButtonGroup(infomation, GROUP_CELL_ITEM);
		group.makeButtonGroup();
		group.setOnGroupClickListener(mGroupClickListener);
		
		//group 01
		group = (SetupButtonGroup)findViewById(R.id.setup_group_01);
		infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_friend_manager_title), 
				Color.BLACK, "", -1, -1, 
				"", -1, -1, 
				true, -1, true);
		group.addButtonGroup(infomation, GROUP_CELL_FRIEND);
		infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_activity_title_account), 
				Color.BLACK, "", -1, -1, 
				"", -1, -1, 
				true, -1, true);
		group.addButtonGroup(infomation, GROUP_CELL_ACCOUNT);
		// The enter-key row is built with false, 0, false in the last three arguments instead of
		// true, -1, true, unlike the navigation rows around it.
		infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_send_message_title), 
				Color.BLACK, "", -1, -1, 
				"", -1, -1, 
				false, 0, false);
		group.addButtonGroup(infomation, GROUP_CELL_ENTERKEY);
		// getRow is used right after addButtonGroup, before makeButtonGroup, to reach the row's
		// switchView and register this activity, so toggling the switch calls onChange.
		group.getRow(GROUP_CELL_ENTERKEY).switchView.setOnChangeListener(this);
		group.addButtonGroup(SetupButtonGroup.makeInfomation(this.getString(R.string.setup_activity_title_phone), Color.BLACK, "", -1, -1, "", -1, -1, true, -1, true), GROUP_CELL_PHONE);
		group.makeButtonGroup();
		group.setOnGroupClickListener(mGroupClickListener);
		
		// group 02
		group = (SetupButtonGroup)findViewById(R.id.setup_group_02);
		// Both rows in this group start with the on text. In onResume, setUpValue replaces each
		// with the state read from mStatus, and setLock also swaps this lock row's title to
		// setup_lock_title.
		infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_activity_title_alert), 
				Color.BLACK, "", -1, -1, 
				this.getString(R.string.setup_activity_on), Color.BLUE, -1, 
				true, -1, true);
		group.addButtonGroup(infomation, GROUP_CELL_ALERT);
		group = (SetupButtonGroup)findViewById(R.id.setup_group_02);
		infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_password_on), 
				Color.BLACK, "", -1, -1, 
				this.getString(R.string.setup_activity_on), Color.BLUE, -1, 
				true, -1, true);
		group.addButtonGroup(infomation, GROUP_CELL_LOCK);
		group.makeButtonGroup();
		group.setOnGroupClickListener(mGroupClickListener);
		
		// group 03
		group = (SetupButtonGroup)findViewById(R.id.setup_group_03);
		infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_notification_title), 
				Color.BLACK, "", -1, -1, 
				"", -1, -1, 
				true, -1, true);
		group.addButtonGroup(infomation, GROUP_CELL_NOTI);
		// The version row shows getVersionName() as its right-hand text in dark grey. It is set
		// once here and not refreshed on resume.
		infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_version_title), 
				Color.BLACK, "", -1, -1, 
				this.getVersionName(), Color.DKGRAY, -1, 
				true, -1, true);
		group.addButtonGroup(infomation, GROUP_CELL_VERSION);
		infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_to_toontalk_title), 
				Color.BLACK, "", -1, -1, 
				"", -1, -1, 
				true, -1, true);
		group.addButtonGroup(infomation, GROUP_CELL_TOTOONTALK);
		infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_initial_title), 
				Color.BLACK, "", -1, -1, 
				"", -1, -1, 
				true, -1, true);
		group.addButtonGroup(infomation, GROUP_CELL_INITIAL);
		group.addButtonGroup(SetupButtonGroup.makeInfomation(this.getString(R.string.setup_logout_title), Color.BLACK, "", -1, -1, "", -1, -1, true, -1, true), GROUP_CELL_LOGOUT);
		group.makeButtonGroup();
		group.setOnGroupClickListener(mGroupClickListener);
	}

	/**
	 * These three calls read mStatus and rewrite the lock row, the alert row and the enter-key
	 * switch in turn.
	 */
	private void setUpValue() {
		this.setLock();
		this.setAlert();
		this.setEnter(mStatus.getEnterkeySend());
	}
	
	private void setLock() {
		// The lock row shows on whenever getLockNumber() has at least one character and off when
		// its length is 0.
		String setting = mStatus.getLockNumber().length() > 0 ? 
				this.getString(R.string.setup_activity_on) : this.getString(R.string.setup_activity_off);
		HashMap<String, Object> infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_lock_title), 
				Color.BLACK, "", -1, -1, 
				setting, Color.BLUE, -1, 
				true, -1, true);
		SetupButtonGroup group = (SetupButtonGroup)findViewById(R.id.setup_group_02);
		// updateGroup replaces the lock row's content in place, addressed by its row index within
		// group 02.
		group.updateGroup(infomation, GROUP_CELL_LOCK);
	}

	private void setAlert() {
		// The text comes only from the boolean getAlertEnable(): true shows on and false shows
		// off.
		String setting = mStatus.getAlertEnable() ? 
				this.getString(R.string.setup_activity_on) : this.getString(R.string.setup_activity_off);
		HashMap<String, Object> infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_activity_title_alert), 
				Color.BLACK, "", -1, -1, 
				setting, Color.BLUE, -1, 
				true, -1, true);
		SetupButtonGroup group = (SetupButtonGroup)findViewById(R.id.setup_group_02);
		group.updateGroup(infomation, GROUP_CELL_ALERT);
	}
	
	private void setEnter(boolean enable) {
		SetupButtonGroup group = (SetupButtonGroup)findViewById(R.id.setup_group_01);
		SwitchButton enter = group.getRow(GROUP_CELL_ENTERKEY).switchView;
		// Position 1 means on and 0 means off. This matches onChange, which treats any non-zero
		// select as enabled.
		enter.setPosition(enable ? 1 : 0);
	}
	
	private void setGift() {
		// The count is compared as a string. Any value other than exactly "0" shows the new icon,
		// so "3" shows it and "0" passes -1 as the image resource instead.
		boolean isNew = mStatus.getPresentCount().equals("0") ? false : true;
		int imageResource = isNew ? R.drawable.common_image_new_icon : -1;
		HashMap<String, Object> infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_gift_title), 
				Color.BLACK, "", -1, -1, 
				"", -1, imageResource, 
				true, -1, true);
		SetupButtonGroup group = (SetupButtonGroup)findViewById(R.id.setup_group_00);
		group.updateGroup(infomation, GROUP_CELL_GIFT);
	}
	
	private void setNoti() {
		// This follows the same rule as setGift, applied to the notice count and the notification
		// row in group 03.
		boolean isNew = mStatus.getNoticeCount().equals("0") ? false : true;
		int imageResource = isNew ? R.drawable.common_image_new_icon : -1;
		HashMap<String, Object> infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_notification_title), 
				Color.BLACK, "", -1, -1, 
				"", -1, imageResource, 
				true, -1, true);
		SetupButtonGroup group = (SetupButtonGroup)findViewById(R.id.setup_group_03);
		group.updateGroup(infomation, GROUP_CELL_NOTI);
	}

	private void onGgroupClick00(int position) {
		Intent intent = null;
		Class<?> cls = null;
		// GROUP_CELL_ITEM is handled inside the switch because its intent needs the ITEM_TYPE
		// extra. Its return keeps the generic intent below from being started a second time.
		switch (position) {
		case GROUP_CELL_PROFILE :
			cls = SetupProfileActivity.class;
			break;
		case GROUP_CELL_GIFT :
			cls = SetupGiftActivity.class;
			break;
		case GROUP_CELL_ITEM :
			cls = SetupItemActivity.class;
			intent = new Intent(this, cls);
			intent.putExtra("ITEM_TYPE", SetupItemActivity.SETUP_ITEM_TYPE_DEFAULT);
			startActivity(intent);
			return;
		}
		intent = new Intent(this, cls);
		startActivity(intent);
	}
	
	private void onGgroupClick01(int position) {
		Intent intent = null;
		Class<?> cls = null;
		switch (position) {
		// GROUP_CELL_FRIEND has no break and runs on into default, which builds and starts the
		// intent for the cls just set.
		case GROUP_CELL_FRIEND :
			cls = FriendManagerActivity.class;
		default :
			intent = new Intent(this, cls);
			startActivity(intent);
			break;
		// With no account stored (empty string), this opens login with LOGIN_TYPE_AFTER. Otherwise it
		// opens the e-mail setup screen.
		case GROUP_CELL_ACCOUNT :
			if(mMyInfo.getAccount().length() <= 0) {
				cls = LoginActivity.class;
				intent = new Intent(this, cls);
				intent.putExtra("LOGIN_TYPE", LoginActivity.LOGIN_TYPE_AFTER);
				startActivity(intent);
				break;
			}
			cls = SetupEmailActivity.class;
			intent = new Intent(this, cls);
			startActivity(intent);
			break;
		// The phone row starts its screen directly without using the shared intent and cls
		// variables.
		case GROUP_CELL_PHONE :
			startActivity(new Intent(this, SetupPhoneNumberActivity.class));
			break;
		}
	}
	
	private void onGgroupClick02(int position) {
		Intent intent = null;
		Class<?> cls = null;
		switch (position) {
		// The alert and lock rows each open their own screen. The result is shown through onResume
		// and setUpValue when the user comes back.
		case GROUP_CELL_ALERT :
			cls = SetupAlertActivite.class;
			break;
		case GROUP_CELL_LOCK :
			cls = SetupLockActivity.class;
			break;
		}
		intent = new Intent(this, cls);
		startActivity(intent);
	}
	
	private void onGgroupClick03(int position) {
		Intent intent = null;
		Class<?> cls = null;
		// Each of the five rows in group 03 maps to one screen class, and the intent is started
		// after the switch.
		switch (position) {
		case GROUP_CELL_NOTI :
			cls = SetupNotificationActivity.class;
			break;
		case GROUP_CELL_VERSION :
			cls = SetupVersionActivity.class;
			break;
		case GROUP_CELL_TOTOONTALK :
			cls = SetupToToontalkActivity.class;
			break;
		case GROUP_CELL_INITIAL :
			cls = SetupInitialActivity.class;
			break;
		case GROUP_CELL_LOGOUT :
			cls = SetupLogoutActivity.class;
			break;
		}
		intent = new Intent(this, cls);
		startActivity(intent);
	}

	@Override
	public void onChange(int select) {
		// A select value of 0 means off and any other value means on. The value is saved to
		// mStatus first, and then setEnter sets the switch position to match it.
		boolean enable = select == 0 ? false : true;
		mStatus.setEnterkeySend(enable);
		setEnter(enable);
	}

}
