/*
 * Closes the activity that built this receiver when an intent carries one of two action strings.
 * The finish action always finishes it. The not-main finish action finishes it only when it is not
 * one of six screens checked below. The context passed to the constructor is cast to Activity, so
 * the receiver must be built with an Activity; the context given to onReceive is not used.
 */
package net.welvabex.android.app.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.welvabex.android.app.ToontalkMain;
import net.welvabex.android.app.friend.FriendActivity;
import net.welvabex.android.app.recommend.RecommendFriendActivity;
import net.welvabex.android.app.setup.SetupActivity;
import net.welvabex.android.app.shop.ShopActivity;
import net.welvabex.android.app.talk.TalkListActivity;

public class FinishBroadcast extends BroadcastReceiver {
	
	/** 앱 종료 */
	public final static String ACTION_FINISH = "action_finish";
	/** 메인 탭 화면을 제외한 화면 종료 */
	public final static String ACTION_NOT_MAIN_FINISH = "action_not_main_finish";
	

	private Context mContext;
	
	public FinishBroadcast(Context context) {
		mContext = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent with no action gives null here, which matches neither constant, so nothing
		// happens.
		String action = intent.getAction();
		if(ACTION_FINISH.equals(action)) {
			((Activity)mContext).finish();
		} else if(ACTION_NOT_MAIN_FINISH.equals(action)) {

			// The main tab screens are skipped by checking the constructor's context, the screen
			// that registered this receiver.
			if(mContext instanceof ToontalkMain) {
				return;
			} else if(mContext instanceof TalkListActivity) {
				return;
			} else if(mContext instanceof FriendActivity) {
				return;
			} else if(mContext instanceof RecommendFriendActivity) {
				return;
			} else if(mContext instanceof ShopActivity) {
				return;
			} else if(mContext instanceof SetupActivity) {
				return;
			}

			((Activity)mContext).finish();
		}
	}
}
