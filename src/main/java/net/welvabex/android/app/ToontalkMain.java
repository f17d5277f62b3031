/*
 * Hosts the app's five main tabs, each backed by its own activity and a custom indicator with an
 * icon, a title and a badge. The tab host and indicator views live in static fields so other
 * classes can set badges and switch tabs; those calls do nothing while no main screen exists.
 * onPause and onResume together show the lock screen when the user returns from another app with a
 * lock number set. A finish broadcast receiver is registered while the screen lives.
 */
package net.welvabex.android.app;

import android.app.TabActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TextView;

import net.welvabex.android.app.broadcast.FinishBroadcast;
import net.welvabex.android.app.friend.FriendActivity;
import net.welvabex.android.app.recommend.RecommendFriendActivity;
import net.welvabex.android.app.setup.SetupActivity;
import net.welvabex.android.app.setup.SetupLockScreenActivity;
import net.welvabex.android.app.shop.ShopActivity;
import net.welvabex.android.app.talk.TalkListActivity;
import net.welvabex.android.info.IStatus;
import net.welvabex.android.util.GraphicsUtil;

public class ToontalkMain extends TabActivity {
	/**
	 * These indices must follow the order in which setUpTap adds tabs, since setMoveTab passes
	 * them straight to setCurrentTab.
	 */
	public static final int TAB_TALK_INDEX = 0;
	public static final int TAB_FRIEND_INDEX = 1;
	public static final int TAB_RECOMMAND_INDEX = 2;
	public static final int TAB_SHOP_INDEX = 3;
	public static final int TAB_SETTING_INDEX = 4;
	
	/**
	 * Static so the badge and tab methods work without an instance; onDestroy clears them.
	 */
	private static TabHost mTabHost;
	private static RelativeLayout mTalkMenu;
	private static RelativeLayout mFriendMenu;
	private static RelativeLayout mRecommendMenu;
	private static RelativeLayout mShopMenu;
	private static RelativeLayout mSettingMenu;
	private TabWidget mTabWidget;
	private FinishBroadcast mFinishBroadcast;
	/**
	 * Created once in onCreate; it holds the flag that onPause sets when the app leaves the top
	 * task.
	 */
	private IStatus mStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpView();
		mStatus = new IStatus(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		registerFinishReceiver();
		// A fresh IStatus reads the current lock number. The lock is shown only if that number is
		// non-empty and the flag from onPause is set.
		IStatus status = new IStatus(ToontalkMain.this);
		if(status.getLockNumber().length() > 0) {
			if(mStatus.getMyApp() == true) {
				Base.showLock(SetupLockScreenActivity.INTENT_EXTRA_CLEAR_TYPE);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Sets the flag only when another app now owns the top task, so moving between this app's
		// own screens does not trigger the lock.
		if(Base.isAppTopTask(this) == false) {
			mStatus.setMyApp(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterFinishReceiver();
		// Clears the statics only if they still belong to this instance, so destroying an older
		// main screen after a newer one was created keeps the newer views.
		if(mTabHost == getTabHost()) {
			mTabHost = null;
			mTalkMenu = null;
			mFriendMenu = null;
			mRecommendMenu = null;
			mShopMenu = null;
			mSettingMenu = null;
		}
	}
	
	private void setUpView() {
		mTabHost = getTabHost();
		mTabWidget = mTabHost.getTabWidget();
			
		mTalkMenu = createMenu(getString(R.string.menu_button_chatting), R.drawable.menu_talk_icon_selector);
		mFriendMenu = createMenu(getString(R.string.menu_button_friend), R.drawable.menu_friend_icon_selector);
		mRecommendMenu = createMenu(getString(R.string.menu_button_add_friend), R.drawable.menu_recommend_icon_selector);
		mShopMenu = createMenu(getString(R.string.menu_button_toonstore), R.drawable.menu_shop_icon_selector);
		mSettingMenu = createMenu(getString(R.string.menu_button_setting), R.drawable.menu_setting_icon_selector);
		
		setUpTap();
		setUpWidget();
	}
	
	private void setUpTap() {
		Intent intent = new Intent(this, TalkListActivity.class);
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec("Tab0").setIndicator(mTalkMenu).setContent(intent);
		mTabHost.addTab(tabSpec);
		
		Intent intent1 = new Intent(this, FriendActivity.class);
		tabSpec = mTabHost.newTabSpec("Tab1").setIndicator(mFriendMenu).setContent(intent1);
		mTabHost.addTab(tabSpec);
		
		Intent intent2 = new Intent(this, RecommendFriendActivity.class);
		tabSpec = mTabHost.newTabSpec("Tab2").setIndicator(mRecommendMenu).setContent(intent2);
		mTabHost.addTab(tabSpec);

		Intent intent3 = new Intent(this, ShopActivity.class);
		tabSpec = mTabHost.newTabSpec("Tab3").setIndicator(mShopMenu).setContent(intent3);
		mTabHost.addTab(tabSpec);

		Intent intent4 = new Intent(this, SetupActivity.class);
		tabSpec = mTabHost.newTabSpec("Tab4").setIndicator(mSettingMenu).setContent(intent4);
		mTabHost.addTab(tabSpec);
	}
	
	private void setUpWidget() {
		// The tab bar height: 55 dp converted to pixels.
		int height = GraphicsUtil.makeDipToPixel(this, 55);
		
		mTabWidget.setStripEnabled(false);
		mTabWidget.setBackgroundResource(R.drawable.menu_image_background);
		mTabWidget.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, height));
	}
	
	private RelativeLayout createMenu(String title, int icon) {
		// Inflated without a parent; the tab host attaches it as the indicator in setUpTap.
		RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.menu_button_layout, null);
		ImageView iconView = (ImageView) layout.findViewById(R.id.menu_icon);
		TextView titleView = (TextView) layout.findViewById(R.id.menu_title);		
		iconView.setBackgroundResource(icon);
		titleView.setText(title);
		return layout;
	}
	
	/**
	 * Each badge setter does nothing until setUpView has built the indicators.
	 */
	public static void setTalkBadge(int count) {
		if(mTalkMenu != null) {
			TextView badge = (TextView) mTalkMenu.findViewById(R.id.menu_badge);
			setBadge(badge, count);
		}
	}
	
	public static void setFriendBage(int count) {
		if(mFriendMenu != null) {
			TextView badge = (TextView) mFriendMenu.findViewById(R.id.menu_badge);
			setBadge(badge, count);
		}
	}
	
	public static void setRecommendBadge(int count) {
		if(mRecommendMenu != null) {
			TextView badge = (TextView) mRecommendMenu.findViewById(R.id.menu_badge);
			setBadge(badge, count);
		}
	}
	
	public static void setShopBadge(int count) {
		if(mShopMenu != null) {
			TextView badge = (TextView) mShopMenu.findViewById(R.id.menu_badge);
			setBadge(badge, count);
		}
	}
	
	public static void setSettingBadge(int count) {
		if(mSettingMenu != null) {
			TextView badge = (TextView) mSettingMenu.findViewById(R.id.menu_badge);
			setBadge(badge, count);
		}
	}
	
	public static void setMoveTab(int index){
		if(mTabHost != null) {
			mTabHost.setCurrentTab(index);
		}
	}
	
	/**
	 * Zero hides the badge; any other count, negative included, is shown as text, so a count of 3
	 * shows "3".
	 */
	private static void setBadge(TextView badge, int count) {
		if(count == 0) {
			badge.setVisibility(View.GONE);
		} else {
			badge.setVisibility(View.VISIBLE);
			badge.setText(String.valueOf(count));
		}
	}

	/**
	 * Listens for "action_finish" and "action_not_main_finish"; the FinishBroadcast is created
	 * once and receives this activity.
	 */
	private void registerFinishReceiver() {		
		if(mFinishBroadcast == null) {
			mFinishBroadcast = new FinishBroadcast(this);
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_finish");
		filter.addAction("action_not_main_finish");
		registerReceiver(mFinishBroadcast, filter);
	}
	
	private void unRegisterFinishReceiver() {
		unregisterReceiver(mFinishBroadcast);
	}
}
