/*
 * A settings screen for friends. It has a switch for automatic friend adding, stored in mStatus,
 * and a switch controlling whether others may find the user by id, tied to mMyInfo's id_finding.
 * It also has a manual contact-sync button showing the last sync time, and three buttons that open
 * the search, invite and blocked-friend screens. Toggling id_finding sends an update through
 * MyInfo. onMyInfoNotify, or the OK button of the error alert, then resets the switch from
 * mMyInfo. Manual sync uses the shared SyncFriends instance, whose listener is set in onCreate and
 * detached in onDestroy.
 */
package net.welvabex.android.app.friend;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.SetupButtonGroup;
import net.welvabex.android.app.widget.SwitchButton;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.network.SyncFriends;
import net.welvabex.android.util.StringUtil;

public class FriendManagerActivity extends Base implements MyInfo.MyInfoListener {

	/**
	 * ALERT_ID_CLOSE is a plain OK alert. ALERT_ID_ERROR_MYPROFILE also resets the id_finding
	 * switch when closed.
	 */
	private static final int ALERT_ID_CLOSE = 0x3000;
	private static final int ALERT_ID_ERROR_MYPROFILE = 0x3001;

	private SyncFriends mSync;

	private SwitchButton mAutoButton;
	private SwitchButton mPermitView;

	private TextView mSyncTimeView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSync = SyncFriends.getInstance(this);
		// The listener is set before this screen can start a sync, so the progress dialog and the
		// time label get updated when the sync ends.
		mSync.setSyncListener(mSyncListener);

		setContentView(R.layout.activity_friend_manager);
		setUpView();
	}

	@Override
	protected void onDestroy() {
		// The shared sync object outlives this screen, so its listener is cleared while still this screen's.
		mSync.terminate(mSyncListener);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// On each resume the id_finding switch is re-read from mMyInfo.
		setPermit();
	}

	private void setUpView() {

		// Registered so that replies to mMyInfo.update reach onMyInfoNotify and onMyInfoError.
		mMyInfo.setOnMyInfoListener(this);

		// 타이틀바 세팅
		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.friend_manager_title), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);

		/**
		 * 친구 자동추가 셋팅
		 */
		boolean auto_sync = mStatus.getAutoSync();
		mAutoButton = (SwitchButton) findViewById(R.id.friend_manager_auto_friend);
		// Position 1 means on and 0 means off, matching what mSyncSwichListener writes back.
		mAutoButton.setPosition(auto_sync == true ? 1 : 0);
		mAutoButton.setOnChangeListener(mSyncSwichListener);

		mSyncTimeView = (TextView) findViewById(R.id.friend_manager_sync_time_text);

		/** 
		 * 친구 아이디 검색
		 */
		SetupButtonGroup group = (SetupButtonGroup) findViewById(R.id.friend_manager_group_00);
		// Each group holds one button at index 0. The shared click listener tells the groups apart
		// by their view id.
		HashMap<String, Object> outter = SetupButtonGroup.makeInfomation(getString(R.string.friend_manager_search_id), 0xFF000000, "", -1, -1, "", -1, -1, true, -1, true);
		group.addButtonGroup(outter, 0);
		group.makeButtonGroup();
		group.setOnGroupClickListener(mGroupClickListener);

		mPermitView = (SwitchButton) findViewById(R.id.friend_manager_account_permit_view);
		// This switch's position is not set here; setPermit sets it in onResume.
		mPermitView.setOnChangeListener(mPermitSwichListener);

		/** 
		 * 친구초대
		 */
		group = (SetupButtonGroup) findViewById(R.id.friend_manager_group_01);
		HashMap<String, Object> info = SetupButtonGroup.makeInfomation(getString(R.string.friend_manager_invite), 0xFF000000, "", -1, -1, "", -1, -1, true, -1, true);
		group.addButtonGroup(info, 0);
		group.makeButtonGroup();
		group.setOnGroupClickListener(mGroupClickListener);

		/** 
		 * 차단 친구
		 */
		group = (SetupButtonGroup) findViewById(R.id.friend_manager_group_02);
		HashMap<String, Object> block = SetupButtonGroup.makeInfomation(getString(R.string.friend_manager_block), 0xFF000000, "", -1, -1, "", -1, -1, true, -1, true);
		group.addButtonGroup(block, 0);
		group.makeButtonGroup();
		group.setOnGroupClickListener(mGroupClickListener);

		// Called last because mSyncTimeView is assigned above.
		setSyncTime();

	}

	//--------------------------------------------------------------------------------------------//

	// 타이틀바 클릭 리스너
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {

		@Override
		public void onTitleClick(View v, int leftOrRight, int type) {
			if (leftOrRight == TitleBar.TITLE_BAR_LEFT) {
				finish();
			}
		}
	};

	// 자동추가 스위치 리스너
	private SwitchButton.SwitchListener mSyncSwichListener = new SwitchButton.SwitchListener() {

		@Override
		public void onChange(int position) {
			// Any position other than 0 turns auto sync on.
			boolean auto_sync = (position == 0) ? false : true;
			mStatus.setAutoSync(auto_sync);
		}
	};

	// 사용자 조회 허용 스위치 리스너
	private SwitchButton.SwitchListener mPermitSwichListener = new SwitchButton.SwitchListener() {

		@Override
		public void onChange(int position) {
			String before = mMyInfo.getIdFinding();
			// The switch's current position is turned into "1" or "0" and compared with the stored
			// value. Only a real change sends an update.
			String current = (mPermitView.getPosition() == 1) ? "1" : "0";

			if (!before.equals(current)) {
				showProgressDialog("");
				// The progress dialog stays open until onMyInfoNotify or onMyInfoError hides it.
				mMyInfo.update("id_finding", current);
			}
		}
	};
	
	@Override
	public void onMyInfoError(ProcessorProperty property, TransactionException e) {
		hideProgressDialog();
		
		// The failed transaction is cast to StandardJSONTransaction so its MESSAGE can be shown in
		// the alert.
		StandardJSONTransaction tr = (StandardJSONTransaction)e.getTransaction();
		showDialog(ALERT_ID_ERROR_MYPROFILE, tr.MESSAGE);
	}

	@Override
	public void onMyInfoNotify(StandardJSONTransaction tr) {
		hideProgressDialog();
		
		// After a successful update, the switch is set again from the stored id_finding value.
		setPermit();
	}
	

	// 버튼그룹 리스너
	private SetupButtonGroup.onButtonGroupClickListener mGroupClickListener = new SetupButtonGroup.onButtonGroupClickListener() {

		@Override
		public void onGroupClick(SetupButtonGroup sbg, View v, int position) {
			Intent intent = new Intent();
			Class<?> cls = null;
			// The clicked group's view id decides which screen opens.
			switch (sbg.getId()) {
			case R.id.friend_manager_group_00:
				cls = FriendAccountSearchActivity.class;
				break;
			case R.id.friend_manager_group_01:
				cls = FriendInviteActivity.class;
				break;
			case R.id.friend_manager_group_02:
				cls = FriendBlockActivity.class;
				break;
			}

			intent.setClass(FriendManagerActivity.this, cls);
			startActivity(intent);
		}
	};

	private SyncFriends.SyncListener mSyncListener = new SyncFriends.SyncListener() {

		@Override
		public void faile(SyncFriends sync) {
			// On failure only the progress dialog closes, and the time label keeps its old text.
			hideProgressDialog();
		}

		@Override
		public void endSyncFriends(SyncFriends sync) {
			hideProgressDialog();
			// After a sync, the label is rebuilt from mStatus.getSyncTime.
			setSyncTime();

		}
		
		@Override
		public void endQueryFriends(SyncFriends sync) {
			
		}

	};

	
	/* Dialog */
	@Override
	protected Dialog onCreateDialog(int id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		// The message is a placeholder. onPrepareDialog replaces it with the text passed in the
		// Bundle.
		builder.setMessage(" ");

		switch (id) {
			case ALERT_ID_CLOSE:
				builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				break;
			case ALERT_ID_ERROR_MYPROFILE:
				builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Pressing OK after a profile error puts the switch back to the stored
						// id_finding value, undoing the user's toggle.
						setPermit();
					}
				});
				break;
		}

		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		String message = args.getString("MESSAGE");
		CustomDialog cd = (CustomDialog) dialog;
		cd.setMessage(message);

		super.onPrepareDialog(id, dialog, args);
	}

	private void showDialog(int id, String message) {
		Bundle args = new Bundle();
		args.putString("MESSAGE", message);
		showDialog(id, args);
	}

	
	//--------------------------------------------------------------------------------------------//
	/* Event Listener */
	public void onButtonClick(View v) {
		int id = v.getId();
		// Only the sync button is handled; other ids are ignored.
		switch (id) {
		case R.id.friend_manager_sync_button:
			onSync();
			break;
		}
	}

	
	//--------------------------------------------------------------------------------------------//
	/* 로직 */

	private void setSyncTime() {
		// The pattern gives a 12-hour time with an AM/PM marker, followed by the sync suffix
		// string.
		String time = StringUtil.makeDate(mStatus.getSyncTime(), "yyyy.MM.dd, a hh:mm");
		time += getString(R.string.friend_manager_sync);
		mSyncTimeView.setText(time);
	}

	private void setPermit() {
		String permit = mMyInfo.getIdFinding();
		// The stored "0" or "1" is used directly as the switch position. A non-numeric value would
		// make parseInt throw NumberFormatException.
		mPermitView.setPosition(Integer.parseInt(permit));
	}

	private void onSync() {
		// 연락처 수동동기화
		if (mSync.isSyncing()) {
			showDialog(ALERT_ID_CLOSE, getString(R.string.friend_manager_alert_syncing));
		} else {
			showProgressDialog("");
			// The progress dialog is closed by mSyncListener's faile or endSyncFriends.
			mSync.sync();
		}
	}

}
