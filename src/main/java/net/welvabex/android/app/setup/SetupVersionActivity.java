/*
 * Shows the installed version next to the latest version reported by mStatus and offers an update.
 * Both strings are read once in setUpView and reused when the update row is tapped. versionUpdate
 * turns both into integers with StringUtil.versionToInt. When the installed value is at least the
 * latest, it shows a "no update" alert; otherwise it opens mStatus's download URL in a viewer
 * intent.
 */
package net.welvabex.android.app.setup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;

import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.SetupButtonGroup;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.util.StringUtil;

public class SetupVersionActivity extends Base {

	/**
	 * The only dialog id this screen uses; its OK button only dismisses the dialog.
	 */
	private static final int ALERT_ID_NOT_UPDATE = 0x3000;

	/**
	 * Installed version name, captured in setUpView and compared in versionUpdate.
	 */
	private String mCurreundVersion;
	/**
	 * Latest version from mStatus, captured at the same time as the installed version.
	 */
	private String mRecommandersion;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_version);
		setUpView();
	}

	private void setUpView() {
		mCurreundVersion = getVersionName();
		mRecommandersion = mStatus.getLastestVersion();

		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.setup_version_title), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);

		SetupButtonGroup group = (SetupButtonGroup) findViewById(R.id.setup_version_group);
		// Row 0 shows the installed version and has nothing to do on a tap, since the listener
		// handles only index 1.
		HashMap<String, Object> informatinon = SetupButtonGroup.makeInfomation(getString(R.string.setup_version_current), Color.BLACK, "", -1, -1, mCurreundVersion, Color.DKGRAY, -1, false, -1, false);
		group.addButtonGroup(informatinon, 0);
		// Row 1 shows the latest version and an update label; tapping it runs versionUpdate.
		informatinon = SetupButtonGroup.makeInfomation(getString(R.string.setup_version_new), Color.BLACK, mRecommandersion, Color.DKGRAY, -1, getString(R.string.setup_version_update), Color.BLUE, -1, false, -1, true);
		group.addButtonGroup(informatinon, 1);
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
			switch (index) {
			case 1:
				versionUpdate();
				break;
			}
		}
	};

	protected Dialog onCreateDialog(int id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		// Placeholder; onPrepareDialog sets the real message from the "MESSAGE" argument before
		// each show.
		builder.setMessage(" ");
		switch (id) {
		case ALERT_ID_NOT_UPDATE:

			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});
			break;
		}
		return builder.create();
	}

	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// The Bundle comes from showDialog(int, String) below.
		String message = args.getString("MESSAGE");
		((CustomDialog) dialog).setMessage(message);
		super.onPrepareDialog(id, dialog, args);
	}

	private void showDialog(int id, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("MESSAGE", message);
		showDialog(id, bundle);
	}

	public void versionUpdate() {
		int current = StringUtil.versionToInt(mCurreundVersion);
		int recommand = StringUtil.versionToInt(mRecommandersion);

		// Equal values count as up to date, so the alert also appears when the installed version
		// matches the latest.
		if (current >= recommand) {
			showDialog(ALERT_ID_NOT_UPDATE, getString(R.string.setup_version_alert_not_update));
		} else {
			String download_url = mStatus.getDownloadUrl();
			// prepend a scheme only when the url has none
			if (!download_url.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*://.*")) {
				download_url = "http://" + download_url;
			}
			Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(download_url));
			startActivity(market);
		}
	}

}
