/*
 * Shows a PopupNotice inside the popup layout as soon as the activity is created.
 */
package net.welvabex.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import net.welvabex.android.app.widget.PopupNotice;

public class NoticeActivity extends Base {
	private PopupNotice mNotice;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_notice);
		setUpView();
	}
	
	private void setUpView() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.popup_notice_view_layout);
		mNotice = new PopupNotice(this);
		layout.addView(mNotice);
		mNotice.show();
	}
	
	/**
	 * Opens the main tab screen first, then calls finishAll from Base.
	 */
	public void hide() {
		Intent intent = new Intent(this, ToontalkMain.class);
		startActivity(intent);
		finishAll();
	}
}
