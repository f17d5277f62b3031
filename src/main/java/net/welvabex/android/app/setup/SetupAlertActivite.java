/*
 * Shows the alert settings screen, which has a push switch, an alert switch with sound and vibrate
 * check rows, and a list of notification sounds. Every control writes straight into the AlertInfo
 * object obtained in initData and then redraws its row from that object, so the rows always
 * reflect AlertInfo. onCreate must call initData before setUpView, because the listeners and setX
 * methods that setUpView wires up read mAlertInfo. Tapping a sound in the list marks it in the
 * adapter, stores it in AlertInfo and plays it once.
 */
package net.welvabex.android.app.setup;

import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.HashMap;

import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.setup.etc.SetupAlertAdapter;
import net.welvabex.android.app.widget.SetupButtonGroup;
import net.welvabex.android.app.widget.SwitchButton;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.info.AlertInfo;
import net.welvabex.android.util.GraphicsUtil;

public class SetupAlertActivite extends Base {
	/**
	 * PUSH indexes the only row of group 00, while the other three index rows of group 01. That is
	 * why PUSH and ALERT share the value 0.
	 */
	private static final int GROUP_CELL_PUSH 			= 0;
	private static final int GROUP_CELL_ALERT 			= 0;
	private static final int GROUP_CELL_SOUND 			= 1;
	private static final int GROUP_CELL_VIBRATE 		= 2;
	
	private SetupAlertAdapter mAdapter 					= null;
	private AlertInfo mAlertInfo 						= null;
	private ListView mListView							= null;
	
	/**
	 * Only the left title-bar button is handled, and it closes this screen.
	 */
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
		@Override
		public void onTitleClick(View v, int viewType, int type) {
			switch (viewType) {
			case TitleBar.TITLE_BAR_LEFT:
				SetupAlertActivite.this.finish();
				break;
			}
		}
	};
	
	private SetupButtonGroup.onButtonGroupClickListener mGroupClickListener = new SetupButtonGroup.onButtonGroupClickListener() {
		@Override
		public void onGroupClick(SetupButtonGroup parent, View v, int position) {
			// The alert row is driven by its switch, so a click on the row itself does nothing. A
			// click on the sound or vibrate row flips the stored flag and redraws that row with
			// the matching check icon.
			switch (position) {
			case GROUP_CELL_ALERT :
				break;
			case GROUP_CELL_SOUND :
				mAlertInfo.setSoundEnable(mAlertInfo.getSoundEnable() ? false : true);
				setSound();
				break;
			case GROUP_CELL_VIBRATE :
				mAlertInfo.setVibrateEnable(mAlertInfo.getVibrateEnable() ? false : true);
				setVibrate();
				break;
			}
		};
	};
	
	private SwitchButton.SwitchListener mPushListener = new SwitchButton.SwitchListener() {
		@Override
		public void onChange(int select) {
			// A select value of 0 turns push off and any other position turns it on. The row is
			// then redrawn from AlertInfo.
			mAlertInfo.setPushEnable(select == 0 ? false : true);
			setPush();
		}
	};
	
	private SwitchButton.SwitchListener mAlertListener = new SwitchButton.SwitchListener() {
		@Override
		public void onChange(int select) {
			// setAlert redraws the sound and vibrate rows as well as the switch, so turning alert
			// on or off changes all three rows.
			mAlertInfo.setAlertEnable(select == 0 ? false : true);
			setAlert();
		}
	};
	
	private AdapterView.OnItemClickListener mItemClcikListener = new AdapterView.OnItemClickListener() { 
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list position indexes straight into getSounds(), the same list handed to the
			// adapter in setUpView, so both must keep the same order.
			AlertInfo.Sound sound = (AlertInfo.Sound)mAlertInfo.getSounds().elementAt(position);
			mAdapter.setCheck(position);
			mAlertInfo.setSound(sound);
			RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION); 
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), sound.uri); 
			// the sound may not be playable on this device
			if (r != null) {
				r.play();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_alert);
		this.initData();
		this.setUpView();
	}
	
	private void initData() {
		// The same AlertInfo object is read and written by every handler in this activity.
		mAlertInfo = AlertInfo.getInstance(this);
	}
	
	private void setUpView() {
		TitleBar titlebar = (TitleBar)findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, this.getString(R.string.common_button_back), -1);
		titlebar.setTitle(this.getString(R.string.setup_activity_title_alert), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);
		
		SetupButtonGroup group = (SetupButtonGroup)findViewById(R.id.setup_group_00);
		HashMap<String, Object> infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_alert_push), 
				Color.BLACK, "", -1, -1, 
				"", -1, -1, 
				false, 0, false);
		group.addButtonGroup(infomation, GROUP_CELL_PUSH);
		// As on the main settings screen, the switch listener is attached through getRow before
		// makeButtonGroup.
		group.getRow(GROUP_CELL_PUSH).switchView.setOnChangeListener(mPushListener);
		group.makeButtonGroup();
		
		group = (SetupButtonGroup)findViewById(R.id.setup_group_01);
		infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_activity_title_alert), 
				Color.BLACK, "", -1, -1, 
				"", -1, -1, 
				false, 0, false);
		group.addButtonGroup(infomation, GROUP_CELL_ALERT);
		group.getRow(GROUP_CELL_ALERT).switchView.setOnChangeListener(mAlertListener);
		infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_alert_sound), 
				Color.BLACK, "", -1, -1, 
				"", -1, -1, 
				false, -1, true);
		group.addButtonGroup(infomation, GROUP_CELL_SOUND);
		infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_alert_vibrate), 
				Color.BLACK, "", -1, -1, 
				"", -1, -1, 
				false, -1, true);
		group.addButtonGroup(infomation, GROUP_CELL_VIBRATE);
		group.makeButtonGroup();
		group.setOnGroupClickListener(mGroupClickListener);
		
		// The adapter is given the same sounds list that the item click listener indexes into.
		mAdapter = new SetupAlertAdapter(this);
		mAdapter.setList(mAlertInfo.getSounds());
		mListView = (ListView)findViewById(R.id.setup_alert_sound_list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mItemClcikListener);

		// The list height is fixed to the number of sounds times 36 dp, so with 5 sounds it is 180
		// dp converted to pixels by makeDipToPixel.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mListView.getLayoutParams();
		lp.height = mAlertInfo.getSounds().size() * GraphicsUtil.makeDipToPixel(this, 36);
		mListView.setLayoutParams(lp);
		final ScrollView scroll = (ScrollView)findViewById(R.id.setup_alert_scrollview);
		// The scroll to the top is posted so it runs after the pending layout pass, and the screen
		// opens at its top.
		scroll.post(new Runnable() { 
            @Override
            public void run() { 
            	scroll.scrollTo(0, 0); 
            } 
		}); 
		
		// Initial state comes from AlertInfo. setAlert draws the sound and vibrate rows for the
		// alert state.
		this.setPush();
		this.setAlert();
	}
	
	private void setPush() {
		boolean enable = mAlertInfo.getPushEnable();
		SetupButtonGroup group = (SetupButtonGroup)findViewById(R.id.setup_group_00);
		SwitchButton enter = group.getRow(GROUP_CELL_PUSH).switchView;
		enter.setPosition(enable ? 1 : 0);
	}
	
	private void setAlert() {
		// The alert state is read through getAlerEnable, while mAlertListener writes it through
		// setAlertEnable.
		boolean enable = mAlertInfo.getAlerEnable();
		SetupButtonGroup group = (SetupButtonGroup)findViewById(R.id.setup_group_01);
		SwitchButton enter = group.getRow(GROUP_CELL_ALERT).switchView;
		enter.setPosition(enable ? 1 : 0);
		// With alert on, the sound and vibrate rows are drawn in black from their own stored
		// flags. With alert off, both rows are drawn grey with the off check icon whatever their
		// stored flags are, and false is passed as the last argument.
		if(enable) {
			setSound();
			setVibrate();
		} else {
			int imageResource = R.drawable.common_image_check_off;
			int color = Color.GRAY;
			HashMap<String, Object> infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_alert_sound), 
					color, "", -1, -1, 
					"", -1, imageResource, 
					false, -1, enable);
			group.updateGroup(infomation, GROUP_CELL_SOUND);
			infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_alert_vibrate), 
					color, "", -1, -1, 
					"", -1, imageResource, 
					false, -1, enable);
			group.updateGroup(infomation, GROUP_CELL_VIBRATE);
		}
	}
	
	private void setSound() {
		// The stored sound flag picks the check icon: true gives common_image_check_on and false
		// gives common_image_check_off. The row is always drawn in black with true as the last
		// argument.
		int enable = mAlertInfo.getSoundEnable() ? R.drawable.common_image_check_on : R.drawable.common_image_check_off;
		SetupButtonGroup group = (SetupButtonGroup)findViewById(R.id.setup_group_01);
		HashMap<String, Object> infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_alert_sound), 
				Color.BLACK, "", -1, -1, 
				"", -1, enable, 
				false, -1, true);
		group.updateGroup(infomation, GROUP_CELL_SOUND);
	}
	
	private void setVibrate() {
		// This works the same way as setSound, applied to the vibrate flag and its row.
		int enable = mAlertInfo.getVibrateEnable() ? R.drawable.common_image_check_on : R.drawable.common_image_check_off;
		SetupButtonGroup group = (SetupButtonGroup)findViewById(R.id.setup_group_01);
		HashMap<String, Object> infomation = SetupButtonGroup.makeInfomation(this.getString(R.string.setup_alert_vibrate), 
				Color.BLACK, "", -1, -1, 
				"", -1, enable, 
				false, -1, true);
		group.updateGroup(infomation, GROUP_CELL_VIBRATE);
	}
}
