/*
 * Shows a profile popup either for the signed-in user, taken from mMyInfo, or for another user,
 * taken from intent extras. setUpView copies the chosen values into mDatas and passes them, with
 * the type, to ProfilePopupView. onProfileClick reads mDatas back to handle button presses:
 * editing your own profile or going to the shop, or opening a talk or placing a call with the
 * other user.
 */
package net.welvabex.android.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.welvabex.android.app.setup.SetupProfileActivity;
import net.welvabex.android.app.talk.TalkActivity;
import net.welvabex.android.app.widget.ProfilePopupView;

public class ProfileActivity extends Base implements ProfilePopupView.ProfileListener{	
	/**
	 * Keyed by names such as "user_id" and "phone_keyword". Keys for the side not shown hold null;
	 * for example, ink and cash are null for another user.
	 */
	private HashMap<String, String> mDatas = new HashMap<String, String>();
	
	private int mType;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_popup);
		setUpView();
	}
	
	private void setUpView() {		
		mType = ProfilePopupView.TYPE_MY_PROFILE;
		ProfilePopupView profile = (ProfilePopupView) findViewById(R.id.profile_popup);
		profile.setProfileListener(this);
		Bundle bundle = getIntent().getExtras();
		
		if(bundle != null) {
			// If extras exist but have no "type", getInt returns 0 and replaces the default. With
			// no extras the type stays TYPE_MY_PROFILE, which keeps the else branch from reading a
			// null bundle.
			mType = bundle.getInt("type");
		}
		
		String expressionId = null, expressionUrl = null, name = null, memo = null, ink = null, cash = null, phone_keyword = null, user_id = null, 
		account = null, equip_item_id = null;
		
		if(mType == ProfilePopupView.TYPE_MY_PROFILE) {
			expressionId = mMyInfo.getExpressionId();
			expressionUrl = mMyInfo.getExpressionUrl();
			name = mMyInfo.getName();
			memo = mMyInfo.getMemo();
			ink = mMyInfo.getInk();
			cash = mMyInfo.getCash();
		} else {
			phone_keyword = bundle.getString("phone_keyword");
			user_id = bundle.getString("user_id");
			account = bundle.getString("account");
			name = bundle.getString("name");
			memo = bundle.getString("memo");
			equip_item_id = bundle.getString("equip_item_id");
			expressionId = bundle.getString("expression_id");
			expressionUrl = bundle.getString("expression_url");
		}
		
		mDatas.put("ink", ink);
		mDatas.put("cash", cash);
		mDatas.put("phone_keyword", phone_keyword);
		mDatas.put("user_id", user_id);
		mDatas.put("account", account);
		mDatas.put("name", name);
		mDatas.put("memo", memo);
		mDatas.put("equip_item_id", equip_item_id);
		mDatas.put("expression_id", expressionId);
		mDatas.put("expression_url", expressionUrl);
		profile.setType(mType);
		profile.setData(mDatas);
		View view = findViewById(R.id.profile_background_btn);
		view.getBackground().setAlpha(500);
	}
	
	public void onButtonClick(View view) {
		switch(view.getId()) {
			case R.id.profile_background_btn:
				finish();
				break;
		}
	}
	
	@Override
	public void onProfileClick(View view, int index) {
		if(index == 0) {
			if(mType == ProfilePopupView.TYPE_MY_PROFILE) {
				Intent intent = new Intent(this, SetupProfileActivity.class);
				startActivity(intent);
				finish();
			} else {
				// The five lists run in parallel: index 0 is the signed-in user and index 1 is the
				// profile being viewed.
				Intent intent = new Intent(this, TalkActivity.class);
				
				ArrayList<String> user_idlist = new ArrayList<String>();
				ArrayList<String> names = new ArrayList<String>();
				ArrayList<String> accounts = new ArrayList<String>();
				ArrayList<String> expressions = new ArrayList<String>();
				ArrayList<String> urls = new ArrayList<String>();

				user_idlist.add(mMyInfo.getUserId());
				user_idlist.add(mDatas.get("user_id"));

				names.add(mMyInfo.getName());
				names.add(mDatas.get("name"));

				accounts.add(mMyInfo.getAccount());
				accounts.add(mDatas.get("account"));

				expressions.add(mMyInfo.getExpressionId());
				expressions.add(mDatas.get("expression_id"));

				urls.add(mMyInfo.getExpressionUrl());
				urls.add(mDatas.get("expression_url"));

				intent.putStringArrayListExtra("user_id", user_idlist);
				intent.putStringArrayListExtra("name", names);
				intent.putStringArrayListExtra("account", accounts);
				intent.putStringArrayListExtra("expression_id", expressions);
				intent.putStringArrayListExtra("expression_url", urls);

				startActivity(intent);
				finish();
			}			
		} else if(index == 1) {
			if(mType == ProfilePopupView.TYPE_MY_PROFILE) {
				finish();
				// Closes the popup and switches the main screen to the shop tab; setMoveTab does
				// nothing if no main screen exists.
				ToontalkMain.setMoveTab(ToontalkMain.TAB_SHOP_INDEX);
			} else {
				String phone_keyword = mDatas.get("phone_keyword");
				// With no phone keyword nothing happens and the popup stays open. Otherwise
				// keyword K is dialled as "tel:+K"; ACTION_CALL dials directly and needs the
				// CALL_PHONE permission.
				if((phone_keyword != null) && (phone_keyword.length() > 0)) {
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:+" + phone_keyword));
					startActivity(intent);
					finish();
				}
			}
		} else {
			// Any other index simply closes the popup.
			finish();			
		}
	}
}
