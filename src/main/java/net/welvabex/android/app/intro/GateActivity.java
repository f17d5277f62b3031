/*
 * Runs the startup gate each time the screen resumes, showing a progress bar while it works. It
 * copies stored data through IStatus, starts the in-app processor and makes sure a GCM
 * registration id exists, then sends SYST0000. A client older than the server's minimum version
 * gets an update dialog; otherwise resource and popup data are stored, and either SYST0001 and
 * MyInfo.request run (auto-login) or StartActivity opens. Server replies arrive through the Base
 * overrides notifyListenedTransaction and notifyListenedError, and profile results through the
 * MyInfo listener. Each alert is built once per id, and its text comes from the "MESSAGE" bundle
 * in onPrepareDialog.
 */
package net.welvabex.android.app.intro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.vending.billing.inapp.InAppProcessor;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.GCMIntentService;
import net.welvabex.android.app.NoticeActivity;
import net.welvabex.android.app.R;
import net.welvabex.android.app.ToontalkMain;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.PopupNotice;
import net.welvabex.android.info.IStatus;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GateActivity extends Base implements MyInfo.MyInfoListener {
	/**
	 * Dialog ids that onCreateDialog uses to pick buttons; the SYST0001 and profile ids share one
	 * OK button that finishes the activity.
	 */
	private static final int ALERT_ID_COMPULSION = 0x3000;
	private static final int ALERT_ID_SYST0000_ERROR = 0x3001;
	private static final int ALERT_ID_SYST0001_ERROR = 0x3002;
	private static final int ALERT_ID_PROFILE_ERROR = 0x3003;
	private static final int ALERT_ID_PUSH_ERROR = 0x3004;

	/**
	 * Created inside the runnable posted by init, so it stays null until that runs; onDestroy
	 * terminates it only if it exists.
	 */
	private InAppProcessor mInAppProcessor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gate);

		// Routes the result of MyInfo.request, sent after SYST0001 succeeds, to onMyInfoNotify or
		// onMyInfoError below.
		mMyInfo.setOnMyInfoListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The whole startup chain starts from onResume, so it runs again each time the activity
		// returns to the front, not only on first creation.
		startLodding();
		init();
	}
	
	private void init() {
		mStatus.setMyApp(true);
	
		// The Handler is bound to the main thread's looper, and posting defers the work until
		// after onResume returns.
		Handler h = new Handler();
		h.post(new Runnable() {
			@Override
			public void run() {
				try {
					// A failed copy is only logged; the finally block still sets up billing and
					// GCM, so startup continues either way.
					IStatus.copyToonToIyaa();
		        } catch (IOException e) {
		            e.printStackTrace();
		        } finally {
		        	mInAppProcessor = InAppProcessor.getInstance(GateActivity.this);
					mInAppProcessor.requestSupported();
					registrationGCM(); 
		        }
			}
		});
	}
	@Override
	public void onPause() {
		super.onPause();
		stopLodding();
		// Passes null in place of the handler given in registrationGCM.
		GCMIntentService.registerHandler(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mInAppProcessor != null) {
			mInAppProcessor.terminate();
		}
	}
	
	private void registrationGCM() {
		// These GCMRegistrar checks throw if the device lacks GCM support or the manifest is not
		// set up for it; nothing here catches that.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		String regId = GCMRegistrar.getRegistrationId(this);
		// An empty id means the device is not registered yet, so the chain waits for mGCMHandler;
		// with a stored id it goes straight to SYST0000.
		if ("".equals(regId)) {
			GCMIntentService.registerHandler(mGCMHandler);
			GCMRegistrar.register(this, GCMIntentService.PROJECT_ID);
		} else {
			performSYST0000();
		}
	}

	/**
	 * what 0 means success and what 1 means error, with the error id in obj; any other value is
	 * ignored. As a field it is built with the activity on the main thread, so messages are
	 * handled there.
	 */
	private Handler mGCMHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				onGcmSuccess();
				break;
			case 1:
				onGcmError((String)msg.obj);
				break;
			}
		}
	};
	
	private void onGcmError(String errorId) {
		// If push is still enabled, both buttons of the alert continue to SYST0000, and the
		// negative one also turns push off, so later GCM errors skip the alert.
		if (!mStatus.getPushMsgDisable()) {
			showDialog(ALERT_ID_PUSH_ERROR, getString(R.string.push_alert_message));
		} else {
			performSYST0000();
		}
	}

	private void onGcmSuccess() {
		performSYST0000();
	}

	private void startLodding() {
		((ProgressBar) findViewById(R.id.gate_progress)).setVisibility(View.VISIBLE);
	}

	private void stopLodding() {
		((ProgressBar) findViewById(R.id.gate_progress)).setVisibility(View.GONE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		// A placeholder only; dialogs are cached per id, so the real text is set in
		// onPrepareDialog each time one is shown.
		builder.setMessage(" ");
		switch (id) {
		case ALERT_ID_COMPULSION:
			builder.setPositiveButton(getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							String download_url = mStatus.getDownloadUrl();
							if (download_url.indexOf("://") < 0) {
								download_url = "http://" + download_url;
							}
							Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(download_url));
							startActivity(market);
							// Finishing after opening the download page stops an outdated client
							// from going past the gate.
							finish();
						}
					});
			break;
		case ALERT_ID_SYST0000_ERROR:
			builder.setPositiveButton(getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					});
			break;
		case ALERT_ID_PUSH_ERROR:
			builder.setPositiveButton(getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							performSYST0000();
						}
					});
			builder.setNegativeButton(getString(R.string.popup_notice_check_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mStatus.setPushMsgDisable(true);
							performSYST0000();
						}
					});
			break;
		case ALERT_ID_SYST0001_ERROR:
		case ALERT_ID_PROFILE_ERROR:
			builder.setPositiveButton(getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					});
			break;
		}
		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Every showDialog call in this class goes through the two-argument helper, so args always
		// holds a "MESSAGE" entry.
		String message = args.getString("MESSAGE");
		((CustomDialog) dialog).setMessage(message);
		super.onPrepareDialog(id, dialog, args);
	}

	private void showDialog(int id, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("MESSAGE", message);
		showDialog(id, bundle);
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		((ImageView)findViewById(R.id.gate_logo_image)).setBackgroundResource(R.drawable.intro);
    }
	
	@Override
	protected void notifyListenedError(ProcessorProperty property, TransactionException e) {
		StandardJSONTransaction tr = ((StandardJSONTransaction) e.getTransaction());
		// Keeps only the text before the first "(" of the error message; a message without "(" is
		// used whole.
		String message = StringUtil.split(e.getMessage(), "(")[0];
		
		// Session-invalid errors are checked before the code so that Base handles them; SYST0000
		// and SYST0001 failures get an alert whose OK finishes the activity; anything else also
		// goes to Base.
		if (tr.ERROR.equals("app.system.session.invalid.error")) {
			super.notifyListenedError(property, e);
		} else if (tr.CODE.equals("SYST0001")) {
			hideProgressDialog();
			showDialog(ALERT_ID_SYST0001_ERROR, message);
		} else if (tr.CODE.equals("SYST0000")) {
			hideProgressDialog();
			showDialog(ALERT_ID_SYST0000_ERROR, message);
		} else {
			super.notifyListenedError(property, e);
		}
	}

	@Override
	protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction) {
		// Base handles the reply first, then this class dispatches on the transaction code to
		// continue the chain.
		super.notifyListenedTransaction(property, transaction);
		if (transaction instanceof StandardJSONTransaction) {
			StandardJSONTransaction tr = (StandardJSONTransaction) transaction;
			if (tr.CODE.equals("SYST0000")) {
				notifyListenedSYST0000(tr);
			} else if (tr.CODE.equals("SYST0001")) {
				notifyListenedSYST0001(tr);
			}
		}
	}

	/****************************************
	 *  SYST0000 - 환경설정 정보 조회
	 *
	 *  Request
	 *  resource_version : String   : 리소스 버전
	 *  
	 *  Response
	 *  minimum_version : String   : 최소 버전
	 *  lastest_version : String   : 마켓 버전
	 *  download_url    : String   : 마켓 주소
	 *  resource_version            : String  : 리소스 버전
	 *  resource_list               : Array   : 리소스 리스트
	 *  popup_list                  : Array   : 팝업 리스트
	 *
	 ****************************************/
	private void performSYST0000() {
		// Sends the locally stored resource version; the reply's resource_version replaces it when
		// the two differ.
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0000");
		tr.put("resource_version", mStatus.getResourceVersion());
		performBLNoSecure(tr);
	}

	private void notifyListenedSYST0000(StandardJSONTransaction tr) {
		// Both version strings go through the same StringUtil.versionToInt, so the check below is
		// a plain integer comparison.
		int client_version = StringUtil.versionToInt(getVersionName());
		int minimum_version = StringUtil.versionToInt(tr.getString("minimum_version"));
		String lastest_version = tr.getString("lastest_version");
		String download_url = tr.getString("download_url");
		
		// Server values are saved before branching, because the update dialog's OK handler reads
		// the download URL from mStatus.
		mStatus.setMinimumVersion(tr.getString("minimum_version"));
		mStatus.setLastestVersion(lastest_version);
		mStatus.setDownloadUrl(download_url);

		if (client_version < minimum_version) {
			String message = getString(R.string.gate_compulsion_alert);
			// Puts the latest version into the "%@" placeholder of the update message.
			message = StringUtil.replace(message, "%@", lastest_version);
			showDialog(ALERT_ID_COMPULSION, message);
		} else {
			String resource_version = tr.getString("resource_version");
			JSONArray resource_list = tr.getArray("resource_list");
			String client_resource_version = mStatus.getResourceVersion();
			
			if (!client_resource_version.equals(resource_version)) {
				mStatus.setResourceVersion(resource_version);
			}

			// For each entry, removes the mStatus element named by its resource_id; an entry that
			// fails to parse is logged and skipped, and the loop goes on.
			if (resource_list != null) {
				int count = resource_list.length();
				for (int i = 0; i < count; i++) {
					try {
						JSONObject object = (JSONObject) resource_list.get(i);
						mStatus.removeElement(JSONUtil.getSafeString(object, "resource_id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			JSONArray popup_list = tr.getArray("popup_list");
			if (popup_list != null) {
				PopupNotice.setNotificationList(this, popup_list);
			}

			// notifyListenedSYST0001 sets the auto-login flag, so after one successful session
			// request later launches skip StartActivity.
			boolean isAutoLogin = mStatus.getAutoLogin();
			if (isAutoLogin) {
				performSYST0001();
			} else {
				stopLodding();
				Intent intent = new Intent(this, StartActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	/****************************************
	 *  SYST0001 - 세션 아이디 요청
	 *
	 *  Request
	 *  device_id       : String   : 기기 고유번호
	 *  device_token    : String   : GCM Token
	 *  device_type     : String   : 단말기 타입
	 *  device_os       : String   : 단말기 OS
	 *  
	 *  Response
	 *  password          : String
	 *  session_id        : String  : 세션 ID
	 *  
	 ****************************************/
	private void performSYST0001() {
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0001");
		String device_id = getDeviceId_2();
		String device_token = getDeviceToken();
		String device_type = getDeviceType();
		String device_os = getDeviceOS();

		tr.put("device_id", device_id);
		tr.put("device_token", device_token);
		tr.put("device_type", device_type);
		tr.put("device_os", device_os);
		performBLNoSecure(tr);
	}

	private void notifyListenedSYST0001(StandardJSONTransaction tr) {
		// Stores the session and password, resets the sync time to 0 and sets auto-login before
		// asking MyInfo for the profile.
		setSession(tr.getString("session_id"));
		mStatus.setPassword(tr.getString("password"));
		mStatus.setSyncTime(0);
		mStatus.setAutoLogin(true);
		mMyInfo.request();
	}

	@Override
	public void onMyInfoError(ProcessorProperty property, TransactionException e) {
		// A failed profile request shows an alert whose OK finishes the activity.
		showDialog(ALERT_ID_PROFILE_ERROR, getString(R.string.gate_alert_profile_error));
	}

	@Override
	public void onMyInfoNotify(StandardJSONTransaction tr) {
		beginningTutorial();
		stopLodding();
		Intent intent = new Intent();
		// PopupNotice.sNoticeList is read here, and setNotificationList fills it during SYST0000
		// when the reply has a popup list; a non-empty list sends the user to NoticeActivity
		// first, otherwise to the main screen.
		if (PopupNotice.sNoticeList.size() != 0) {
			intent = new Intent(this, NoticeActivity.class);
		} else {
			intent = new Intent(this, ToontalkMain.class);
		}
		startActivity(intent);
		finishAll();
	}
}
