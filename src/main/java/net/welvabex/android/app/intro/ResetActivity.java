package net.welvabex.android.app.intro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.CustomDialog;

public class ResetActivity extends Base {
	
	private static final int ALERT_ID_RESET = 12288;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset);
		setUpView();
	}
	
	private void setUpView() {
		TextView noti = (TextView) findViewById(R.id.reset_contents_text);
		noti.setText(getString(R.string.identify_contents1));
		
		String version = getVersionName();
		String authUrl = getString(R.string.toontalk_copyright);
		String copyRight = authUrl + version;
		
		TextView view = (TextView) findViewById(R.id.copyright_text);
		view.setText(copyRight);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Built once for the id and reused; onPrepareDialog replaces the message on each show.
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(" ");
		
		switch(id) {
		
		case ALERT_ID_RESET:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// StartActivity is started before finishAll runs, so a screen remains after
					// the others close.
					Intent intent = new Intent(ResetActivity.this, StartActivity.class);
					startActivity(intent);
					finishAll();
				}});
			break;
		}
		return builder.create();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Reads the "MESSAGE" entry put into the bundle by showDialog(int, String).
		String message = args.getString("MESSAGE");
		((CustomDialog) dialog).setMessage(message);
		super.onPrepareDialog(id, dialog, args);
	}
	
	private void showDialog(int id, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("MESSAGE", message);
		showDialog(id, bundle);
	}
	
	private void onReset() {
		// The progress dialog is shown and hidden at once, with no work between.
		showProgressDialog(" ");
		hideProgressDialog();
		
		// Nothing restarts until the user presses OK in this alert.
		showDialog(ALERT_ID_RESET, getString(R.string.identify_alert_00));
	}
	
	public void onButtonClick(View v) {
		int id = v.getId();
		
		switch (id) {

		case R.id.reset_btn:
			onReset();
			break;
		}
	}
}
