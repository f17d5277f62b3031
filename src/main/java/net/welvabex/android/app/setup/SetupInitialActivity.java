/*
 * Settings screen offering two reset actions, each confirmed in a dialog before it runs. The full
 * reset clears mStatus, hides TalkInfo, wipes three preference files and terminates Chatting. It
 * then starts GateActivity and calls finishAll. The cache delete only calls
 * mStatus.removeElementAll, then shows a completion notice.
 */
package net.welvabex.android.app.setup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.welvabex.android.app.Base;
import net.welvabex.android.app.Chatting;
import net.welvabex.android.app.R;
import net.welvabex.android.app.intro.GateActivity;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.info.TalkInfo;
import net.welvabex.android.util.PreferenceUtil;

/** 초기화 화면 **/
public class SetupInitialActivity extends Base {
	
	/**
	 * Three dialog ids: confirm the full reset, confirm the cache delete, and the completion
	 * notice that follows a cache delete.
	 */
	private static final int ALERT_ID_ALL_DELETE = 0x3000;
	private static final int ALERT_ID_CASH_DELETE = 0x3001;
	private static final int ALERT_ID_CLEAR = 0x3002;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_initial);
		
		setUpView();
	}
	
	private void setUpView(){
		// 타이틀
		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.setup_initial_title), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);
		
	}
	
	
	/** 모두초기화 */
	private void removeAll(){
		// reset runs before GateActivity starts and before finishAll, so the next screen opens
		// with cleared state.
		reset();
		Intent intent = new Intent(SetupInitialActivity.this, GateActivity.class);
		startActivity(intent);
		finishAll();
	}
	
	/** 캐시파일삭제 */
	private void removeCash(){
		mStatus.removeElementAll();
		// The completion notice has a single OK button whose listener does nothing.
		showDialog(ALERT_ID_CLEAR, getString(R.string.setup_initial_alert_clear));
	}
	
	// 공통
	private void reset(){
		// Unlike the cache delete, which calls removeElementAll, the full reset calls removeAll on
		// mStatus.
		mStatus.removeAll();
		
		TalkInfo.hide(SetupInitialActivity.this);
		// The three preference files "Preferences_user", "Preferences_toontalk" and
		// "Preferences_notification" are each cleared by name.
		PreferenceUtil.clearData(SetupInitialActivity.this, "Preferences_user");
		PreferenceUtil.clearData(SetupInitialActivity.this, "Preferences_toontalk");
		PreferenceUtil.clearData(SetupInitialActivity.this, "Preferences_notification");
		
		Chatting.terminate();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		// The text is a placeholder, because each dialog is built once per id; onPrepareDialog
		// sets the real message every time it is shown.
		builder.setMessage(" ");

		switch (id) {
		case ALERT_ID_ALL_DELETE:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeAll();
				}
			});
			// Cancel runs nothing, and no reset takes place.
			builder.setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			break;
		case ALERT_ID_CASH_DELETE:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeCash();
				}
			});
			builder.setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			break;
		case ALERT_ID_CLEAR:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
				}
			});
			break;
		}

		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// args is expected to carry "MESSAGE", as put there by the two-argument showDialog below.
		String message = args.getString("MESSAGE");
		CustomDialog customDialog = (CustomDialog) dialog;
		customDialog.setMessage(message);
		super.onPrepareDialog(id, dialog, args);
	}

	private void showDialog(int id, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("MESSAGE", message);
		showDialog(id, bundle);
	}
	
/***************************************************************************
* 
* BUTTON CLICK
* 
**************************************************************************/	
	public void onButtonClick(View view){
		// Each button only opens its confirmation dialog; the work itself runs from that dialog's
		// OK listener.
		switch (view.getId()) {
		case R.id.initial_btn0:   // 모두초기화
			showDialog(ALERT_ID_ALL_DELETE, getString(R.string.setup_initial_alert_all_delete));
			break;
		case R.id.initial_btn1:      // 캐시파일 삭제
			showDialog(ALERT_ID_CASH_DELETE, getString(R.string.setup_initial_alert_cache_delete));
			break;
		}
	}
	
/***************************************************************************
* 
* TITLE
* 
**************************************************************************/	
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
		public void onTitleClick(View v, int viewType, int type) {
			// The back button on the left closes the screen without resetting anything.
			if (viewType == TitleBar.TITLE_BAR_LEFT) {
				finish();
			}
		}
	};
}
