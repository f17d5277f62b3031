/*
 * Shows the user's own profile summary: an image element with a gray edit label under it, the
 * phone number, account, ink and recommendation text. Each setter and getter looks up its child
 * view by id on every call instead of keeping a field. An empty phone or account is replaced by a
 * placeholder string in dark gray, while an empty ink or recommendation removes those views from
 * the layout.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.welvabex.android.app.R;

public class ProfileView extends LinearLayout {
	
	//
	// ---------------------------------------------------------------------
	// constructor
	// ---------------------------------------------------------------------
	//
	public ProfileView(Context context) {
		this(context, null);
	}
	
	public ProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		setUpView();
	}
	
	private void init() {
    	LayoutInflater inflater = LayoutInflater.from(getContext());
    	inflater.inflate(R.layout.widget_profile_view, this, true);
	}
	
	private void setUpView() {
		ElementBgView element = (ElementBgView) findViewById(R.id.profile_item_element);
		// Sets the element's gray bottom strip with the edit label once, at construction.
		element.setBottom(true, ElementBgView.ELEMENT_BG_VIEW_BOTTOM_TYPE_GRAY, getContext().getString(R.string.friend_list_btn_edit), -1);
	}

	//
	// ---------------------------------------------------------------------
	// public function
	// ---------------------------------------------------------------------
	//
	public void setItemView(String key, String url) {
		ElementBgView element = (ElementBgView) findViewById(R.id.profile_item_element);
		element.setKey(key, url);
	}
	
	public ElementBgView getItemView() {
		return (ElementBgView) findViewById(R.id.profile_item_element);
	}
	
	public void setPhoneNumber(String phone) {
		TextView textView = (TextView) findViewById(R.id.profile_phone_number_text);
		
		int color = Color.BLACK;
		
		// phone must not be null; an empty one is replaced by the placeholder text in dark gray,
		// otherwise the number is shown as given, in black.
		if (phone.length() <= 0) {
			color = Color.DKGRAY;
			phone = getContext().getString(R.string.setup_profile_phone_not);
		}
		textView.setTextColor(color);
		textView.setText(phone);
	}
	
	public TextView getPhoneView() {
		return (TextView) findViewById(R.id.profile_phone_number_text);
	}
	
	public void setAccount(String account) {
		TextView accountView = (TextView) findViewById(R.id.profile_account_text);
		
		int color = Color.BLACK;
		// Same rule as setPhoneNumber: account must not be null, and an empty one gets the
		// placeholder text in dark gray.
		if (account.length() <= 0) {
			color = Color.DKGRAY;
			account = getContext().getString(R.string.setup_profile_account_not);
		}
		
		accountView.setTextColor(color);
		accountView.setText(account);
	}
	
	public TextView getAccountView() {
		return (TextView) findViewById(R.id.profile_account_text);
	}
	
	public void setInk(String ink) {
		TextView inkView = (TextView) findViewById(R.id.profile_ink_text);
		
		// Empty ink removes the view (GONE), so the layout closes the gap it leaves.
		if (ink.length() <= 0) {
			inkView.setVisibility(View.GONE);
		}
		else {
			inkView.setVisibility(View.VISIBLE);
			inkView.setText(ink);
		}
	}
	
	public TextView getInkView() {
		return (TextView) findViewById(R.id.profile_ink_text);
	}

	public void setRecommendd(String recommend) {
		TextView recommendTitleView = (TextView) findViewById(R.id.profile_recommend_title);
		TextView recommendView = (TextView) findViewById(R.id.profile_recommend_contents);
		
		// The title and the contents are shown or hidden together, depending only on whether
		// recommend is empty.
		if (recommend.length() <= 0) {
			recommendTitleView.setVisibility(View.GONE);
			recommendView.setVisibility(View.GONE);
		}
		else {
			recommendTitleView.setVisibility(View.VISIBLE);
			recommendView.setVisibility(View.VISIBLE);
			recommendView.setText(recommend);
		}
	}
	
	public TextView getRecommendView() {
		return (TextView) findViewById(R.id.profile_recommend_contents);
	}
}
