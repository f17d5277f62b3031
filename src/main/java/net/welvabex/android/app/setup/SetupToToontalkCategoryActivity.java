/*
 * Lets the user pick an inquiry category from the entries that SetupToToontalkActivity loaded into
 * its static sDatas. It builds one button per entry, labelled with the entry's name. A tap puts
 * the tapped index into the launching intent under "index", returns it with RESULT_OK and
 * finishes. The back button finishes without setting a result, so the caller's category stays as
 * it was.
 */
package net.welvabex.android.app.setup;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;

import net.fenvedex.android.util.JSONUtil;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.SetupButtonGroup;
import net.welvabex.android.app.widget.TitleBar;

import org.json.JSONObject;

public class SetupToToontalkCategoryActivity extends Base {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_to_toontalk_category);
		setUpView();
	}

	private void setUpView() {
		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.setup_to_toontalk_catagory_name), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);

		// The click listener matches on this group id, so a button from any other group id is
		// ignored.
		SetupButtonGroup group = (SetupButtonGroup) findViewById(R.id.to_toontalcategory_group_00);

		// Reads the other activity's shared list; it holds entries only after that activity has
		// received its SYST0021 response.
		int count = SetupToToontalkActivity.sDatas.size();
		for (int i = 0; i < count; i++) {
			JSONObject object = (JSONObject) SetupToToontalkActivity.sDatas.elementAt(i);
			HashMap<String, Object> infomation = SetupButtonGroup.makeInfomation(JSONUtil.getSafeString(object, "name"), Color.BLACK, "", -1, -1, "", -1, -1, false, -1, true);
			// The loop position goes with each button, and the caller treats the returned index as
			// an sDatas position, so the two must stay aligned.
			group.addButtonGroup(infomation, i);
		}
		// Builds the group once, after every entry has been added.
		group.makeButtonGroup();
		group.setOnGroupClickListener(mGroupClickListener);
	}

	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
		@Override
		public void onTitleClick(View v, int viewType, int type) {
			if (viewType == TitleBar.TITLE_BAR_LEFT) {
				finish();
			}
		}
	};

	private SetupButtonGroup.onButtonGroupClickListener mGroupClickListener = new SetupButtonGroup.onButtonGroupClickListener() {
		@Override
		public void onGroupClick(SetupButtonGroup group, View v, int index) {
			switch (group.getId()) {
			case R.id.to_toontalcategory_group_00:
				// The launching intent is reused as the result;
				// SetupToToontalkActivity.onActivityResult reads "index" under request code 0.
				Intent intent = getIntent();
				intent.putExtra("index", index);
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
		}
	};
}
