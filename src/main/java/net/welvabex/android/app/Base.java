/*
 * Base activity that the app's screens extend. In onCreate and onResume it points the static
 * context at itself and re-registers with Chatting and Service, so network callbacks reach the
 * current screen. It also starts the payment check and shows the lock screen, forced-update dialog
 * and reward dialog or toast; onPause undoes most of this. The Client callbacks are each packed
 * into a Hashtable carrying "instance" and posted to one static Handler, which routes them back to
 * that instance's handleMessage. Outgoing requests pass through performBLNoSecure or
 * performBLSecure, which stamp the shared header fields first. Static state (sContext, the request
 * counter, the lock flag) is shared by every screen.
 */
package net.welvabex.android.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.net.ChatTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.Client;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.broadcast.FinishBroadcast;
import net.welvabex.android.app.friend.FriendActivity;
import net.welvabex.android.app.intro.FindAccountActivity;
import net.welvabex.android.app.intro.FindPasswordActivity;
import net.welvabex.android.app.intro.GateActivity;
import net.welvabex.android.app.intro.LoginActivity;
import net.welvabex.android.app.intro.PhoneVerifyActivity;
import net.welvabex.android.app.intro.ResetActivity;
import net.welvabex.android.app.intro.SingupStep1Activity;
import net.welvabex.android.app.intro.SingupStep2Activity;
import net.welvabex.android.app.intro.SingupStep3Activity;
import net.welvabex.android.app.intro.SingupStep4Activity;
import net.welvabex.android.app.intro.StartActivity;
import net.welvabex.android.app.intro.TermsActivity;
import net.welvabex.android.app.intro.VerifyActivity;
import net.welvabex.android.app.recommend.RecommendFriendActivity;
import net.welvabex.android.app.setup.SetupActivity;
import net.welvabex.android.app.setup.SetupLockScreenActivity;
import net.welvabex.android.app.shop.ShopActivity;
import net.welvabex.android.app.talk.TalkListActivity;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.InkDialog;
import net.welvabex.android.app.widget.ProgressDialog;
import net.welvabex.android.info.IStatus;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.info.RewardInfo;
import net.welvabex.android.info.TalkInfo;
import net.welvabex.android.network.PaymentCheck;
import net.welvabex.android.network.TTElement;
import net.welvabex.android.sketchbook.Topic;
import net.welvabex.android.util.PreferenceUtil;
import net.welvabex.android.util.StringUtil;

public class Base extends Activity implements Chatting.OnChattingListener, Client {
	/**
	 * Handler "what" codes for the six forwarded network callbacks; handleMessage switches on them
	 * and ignores any other code.
	 */
	private static final int MESSAGE_NETWORK_CONNECTED = 0x7FFFFFF0;
	private static final int MESSAGE_NETWORK_DISCONNECTED = 0x7FFFFFF1;
	private static final int MESSAGE_NETWORK_TRANSACTION_START = 0x7FFFFFF2;
	private static final int MESSAGE_NETWORK_TRANSACTION_END = 0x7FFFFFF3;
	private static final int MESSAGE_NETWORK_LISTENED_TRANSACTION = 0x7FFFFFF4;
	private static final int MESSAGE_NETWORK_LISTENED_ERROR = 0x7FFFFFF5;

	public static final String MEDIA_ID = "SGA1";
	
	public static final String SERVICE  = "IONDC201106";
	
	/**
	 * Process-wide sequence written into each outgoing REQUEST field by getRequest; it starts at 0
	 * and grows by one per call across all screens.
	 */
	private static int request = 0;

	/**
	 * Holds the most recently created Base, set in onCreate; the static helpers (getVersionName,
	 * getSession, getLocale, showLock, hideLock) read it, so they need at least one onCreate to
	 * have run first.
	 */
	public static Context sContext;
	
	protected static Vector<Base> activityList;
	
	@SuppressWarnings("unchecked")
	private static final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be a Hashtable holding the posting Base under "instance"; all six
			// senders below put it there, and it decides which screen handles the message.
			Base base = (Base) ((Hashtable<?, ?>) msg.obj).get("instance");
			base.handleMessage(msg.what, (Hashtable<String, Object>) msg.obj);
		}
	};
	
	public MyInfo mMyInfo;
	public IStatus mStatus;
	
	/**
	 * Created lazily by showProgressDialog and reused; onPause cancels and nulls it, so the next
	 * show after a resume builds a fresh one.
	 */
	private ProgressDialog mProgressDialog = null;
	private CustomDialog networkErroDialog;
	/**
	 * True only between onResume and onPause; handleMessage drops every message while it is false,
	 * so responses that arrive during a pause are discarded rather than queued.
	 */
	private boolean mRunning = false;
	private PaymentCheck mPayment;

	private FinishBroadcast mFinishBroadcast;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);     
        
        NetworkTerminator.resume();

        // Must be set before connecting() and badgeCheck run, because the static session, version
        // and locale helpers they reach all read sContext.
        sContext = this;
       
        mMyInfo = new MyInfo(this);
        mStatus = new IStatus(this);
        mPayment = PaymentCheck.getInstance(this);
        
        TTElement.setURL(this, "http://msg.service.example/request.json");
        
        // Runs again from onResume, so on a first start the connect calls happen twice, once here
        // and once on resume.
        connecting();        
        
        createInkDialog();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	mRunning = true;
    	
    	// Compares the installed version with the server-supplied minimum on every resume, so a
    	// forced update is shown again each time the screen comes back.
    	updateVerssion();
    	
    	NetworkTerminator.resume();
    	
    	connecting();
		
		// The receiver stays registered until onDestroy, so finishAll and finishNotMainAll
		// broadcasts still reach this screen while it is paused.
		registerFinishReceiver();
		badgeCheck();
		
		// The lock screen appears only when a lock number is stored and the MyApp flag is set.
		// onPause sets that flag when another package's activity is on top, so returning from
		// another app triggers the lock.
		if (mStatus.getLockNumber().length() > 0 && mStatus.getMyApp()) {
			showLock(SetupLockScreenActivity.INTENT_EXTRA_CLEAR_TYPE);
		}
		hideKeyPad();
		showInkDialog();
		
		mPayment.start();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	mRunning = false;
    	
    	if(mProgressDialog != null){
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
		if(networkErroDialog != null){
			networkErroDialog.cancel();
			networkErroDialog = null;
		}
		
		hideKeyPad();
		
		// Moving between this app's own screens leaves our package on top, so the flag is not set
		// and no lock follows; it is set only when the user has left the app.
		if (!isAppTopTask(this)) {
			mStatus.setMyApp(true);
		}

		// Pairs with mPayment.start() in onResume, so the payment check runs only while a screen
		// is in the foreground.
		mPayment.terminate();
		
		NetworkTerminator.pause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Empty hook here; subclasses override notifyTerminated to release their own resources
        // when destroyed.
        notifyTerminated();
        
        unRegisterFinishReceiver();
    }
    
    
    /** 메뉴 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps any options menu from being shown on every screen built on this
		// class.
		return false;
	}
    
    
	/**
	 * The listener is set before the connect calls so that chat events from this connection reach
	 * this instance; the credentials come from the stored user id and password.
	 */
	protected final void connecting() {
    	Chatting.setListener(this);
    	Service.connect(this);
    	Chatting.connect(this, mMyInfo.getUserId(), mStatus.getPassword());
    }
	
	/**
	 * Listens for the two actions sent by finishAll and finishNotMainAll; one FinishBroadcast
	 * object is kept per screen and reused across resumes.
	 */
	private void registerFinishReceiver(){
		if (mFinishBroadcast == null) {
			mFinishBroadcast = new FinishBroadcast(this);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_finish");
		filter.addAction("action_not_main_finish");
		registerReceiver(mFinishBroadcast, filter);
	}
	
	private void unRegisterFinishReceiver(){
		// Skips the call when no receiver was ever created, so a screen destroyed before its first
		// resume does not unregister.
		if (mFinishBroadcast != null) {
			unregisterReceiver(mFinishBroadcast);
		}
	}
	
    /**
     * Only the five tab screens refresh badges. Each sends SYST0022 with the stored notice-read
     * date, where a stored "0" is sent as an empty string. The reply reaches updateBage through
     * notifyListenedTransaction, and errors for this code are kept silent in notifyListenedError.
     */
    private void badgeCheck() {
        if (this instanceof TalkListActivity ||
                this instanceof FriendActivity ||
                this instanceof RecommendFriendActivity ||
                this instanceof ShopActivity ||
                this instanceof SetupActivity) {
            final IStatus status = new IStatus(this);
            String notice_read_date = status.getNoticeDate();
            if (notice_read_date.equals("0")) notice_read_date = "";
            StandardJSONTransaction tr = new StandardJSONTransaction("SYST0022");
            tr.put("notice_read_date", notice_read_date);
            performBLNoSecure(tr);      
        }
    }
	// 추천, 설정 badge 갱신
    protected void updateBage(StandardJSONTransaction tr){
    	// Stores the three counts from the SYST0022 reply and then parses them back. For example,
    	// recommend "2", present "1" and notice "3" give a recommend badge of 2 and a settings
    	// badge of 1+3=4. A count that is not an integer makes parseInt throw
    	// NumberFormatException.
    	IStatus status = new IStatus(this);
		status.setRecommendCount(tr.getString("recommend_count"));
		status.setPresentCount(tr.getString("present_count"));
		status.setNoticeCount(tr.getString("notice_count"));	
		ToontalkMain.setRecommendBadge(Integer.parseInt(status.getRecommendCount()));
		ToontalkMain.setSettingBadge(Integer.parseInt(status.getPresentCount())+ Integer.parseInt(status.getNoticeCount()));	
    }
    
    private void updateVerssion(){
    	// Both strings go through the same StringUtil.versionToInt, so the check is a plain
    	// integer comparison; any installed version below the stored minimum opens the
    	// forced-update dialog.
    	int client_version = StringUtil.versionToInt(getVersionName());
    	int   minimum_version   = StringUtil.versionToInt(mStatus.getMinimumVersion());
    	
    	if(client_version < minimum_version){
    		showVerssionDialog();
    	}
    }
    
    private InkDialog inkAlertDialog;
    /**
     * Built once per screen in onCreate. When this activity is embedded in a parent, the dialog is
     * built on the parent instead, the same choice the progress and error dialogs make.
     */
    private void createInkDialog(){ 
        if(inkAlertDialog == null){
        	if (getParent() == null) {
        		inkAlertDialog = (InkDialog)new InkDialog(this);
			} else {
				inkAlertDialog = (InkDialog)new InkDialog(getParent());
			}
        }
    }
    
    ///////////////////////////////////
    // Base

    public static String getVersionName() {
    	// Returns null if the package manager cannot find this app's own package, because the
    	// exception is swallowed.
    	String s = null;
    	try {
    		PackageInfo pinfo = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
    		s = pinfo.versionName;
    	} catch (PackageManager.NameNotFoundException e1) {
    	}		
    	return s;
	}
    
    public static String getSession() {
    	// Read from the "Preferences_user" file under "SESSION"; reset() clears that whole file,
    	// which removes the stored session along with the user id.
    	String session = PreferenceUtil.getStringData(sContext, "Preferences_user", "SESSION");
    	return session;
    }
    
    protected void setSession(String session) {
    	PreferenceUtil.putStringData(this, "Preferences_user", "SESSION", session);
    }
    
    public static String getUserId_2() {
    	String uset_id = PreferenceUtil.getStringData(sContext, "Preferences_user", "uset_id");
    	return uset_id;
    }

    public static void setUserId(String uset_id) {
    	PreferenceUtil.putStringData(sContext, "Preferences_user", "uset_id", uset_id);
    }
    
    public static String getRequest() {
    	// Post-increment, so the first call returns "0", the next "1", and so on.
    	return Integer.toString(request++);
    }

    public static String getLocale() {
    	String locale;
		// When the app_local string resource is "en" the locale is forced to "en"; otherwise the
		// device language is used. Java's Locale reports Indonesian with the old code "in", which
		// is rewritten to "id", so an Indonesian device yields "id".
		if(sContext.getString(R.string.app_local).equals("en")){
			locale = "en";
		}else{
			locale = sContext.getResources().getConfiguration().locale.getLanguage();
			if ("in".equals(locale)) locale = "id";
		}
    	return locale;
    }

	protected String getDeviceId_2() {
		String deviceId = StringUtil.getUID(this);
		return deviceId;
	}

	protected String getDeviceToken() {
		// GCMRegistrar returns an empty string when the device is not yet registered, in which
		// case the token sent is just the prefix.
		String deviceToken = "SGA|" + GCMRegistrar.getRegistrationId(this);
		return deviceToken;
	}

	protected String getDeviceType() {
		String modelName = android.os.Build.MODEL;
		String osVersion = android.os.Build.VERSION.RELEASE;
		// Yields "Android <model> <release>", with the two Build values joined by single spaces.
		return "Android " + modelName + " " + osVersion;
	}

	protected String getDeviceOS() {
		String osVersion = android.os.Build.VERSION.RELEASE;
		return osVersion;
	}
	
	////////////////////////////////////
    // Dialog
    
    public void showProgressDialog(String message){
		// One dialog is reused per screen. An empty message is replaced by the freeze_message
		// string, while a null message is passed on unchanged.
		if(mProgressDialog == null){
			if (getParent() == null) {
				mProgressDialog = (ProgressDialog)new ProgressDialog (this);
			} else {
				mProgressDialog = (ProgressDialog)new ProgressDialog (getParent());
			}
		}	
		if("".equals(message))message=getString(R.string.freeze_message);
		mProgressDialog.setMessage(message);	
		mProgressDialog.show();
	}
	
	public void hideProgressDialog(){
		// Dismisses but keeps the instance, so a later showProgressDialog reuses it until onPause
		// clears it.
		if(mProgressDialog !=null){
			mProgressDialog.dismiss();
		}
	}
	
	public void showErrorDialog(TransactionException e){
		StandardJSONTransaction transaction = (StandardJSONTransaction) e
				.getTransaction();
			// Keeps only the text before the first "(", so a message such as "Network error (5)"
			// is shown as "Network error ".
			String message = StringUtil.split(e.getMessage(),"(")[0];
			if(this ==null && getParent() == null){ return; }
			// A dialog that was dismissed is dropped and rebuilt with the new message. One that is
			// still showing is reused as is, so a second error arriving meanwhile keeps the first
			// message on screen.
			if(networkErroDialog != null && !networkErroDialog.isShowing()){
				networkErroDialog = null;
			}
			if(networkErroDialog == null){
				CustomDialog.Builder builder; 
				if (getParent() == null) {
					builder = new CustomDialog.Builder(this);
				} else {
					builder = new CustomDialog.Builder(getParent());
				}
				builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						hideErrorDialog();
					}
				});
				builder.setMessage(message);
				networkErroDialog = builder.create();
			}
			networkErroDialog.show();
	}
	
	public void hideErrorDialog(){
		if(networkErroDialog !=null){
			networkErroDialog.dismiss();
		}
	}
	
	public void showVerssionDialog(){
		// GateActivity is skipped, so the forced-update dialog never appears there.
		if(this instanceof GateActivity)return;
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		String message = StringUtil.replace(getString(R.string.gate_compulsion_alert),"%@",mStatus .getLastestVersion());
		builder.setMessage(message);
		builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog ,int which){			
				String download_url = mStatus.getDownloadUrl();
				if(download_url.indexOf("://") < 0){
					download_url = "http://" + download_url;
				}
				Intent market = new Intent(Intent.ACTION_VIEW , Uri.parse(download_url));
				startActivity(market);		
				// After handing the link to the viewer, finishAll closes every screen that has
				// registered its finish receiver, which leaves the outdated app closed.
				finishAll();
				
			}
		});
		builder.create();
		// Made non-cancelable so that back or an outside touch cannot dismiss it; the OK button is
		// the only way out.
		builder.setCancelable(false);
		builder.show();
	}
	
	public void showInkDialog(){
		// Intro, login, signup, reset, find-account, find-password and notice screens never show
		// reward feedback; on any other screen, pending alert data opens the ink dialog and
		// pending toast data becomes one toast.
		if(this instanceof GateActivity)return;
		if(this instanceof LoginActivity)return;
		if(this instanceof PhoneVerifyActivity)return;
		if(this instanceof ResetActivity)return;
		if(this instanceof SingupStep1Activity)return;
		if(this instanceof SingupStep2Activity)return;
		if(this instanceof SingupStep3Activity)return;
		if(this instanceof SingupStep4Activity)return;
		if(this instanceof StartActivity)return;
		if(this instanceof TermsActivity)return;
		if(this instanceof VerifyActivity)return;
		
		if(this instanceof FindAccountActivity)return;
		if(this instanceof FindPasswordActivity)return;
		if(this instanceof NoticeActivity)return;

		if(RewardInfo.getAlertDatas().size() > 0){
            // inkAlertDialog was created in onCreate, so it exists here on every screen that
            // passes the checks above.
            inkAlertDialog.show();
        } 
		if(RewardInfo.getToastDatas().size() > 0){
			// Entries are joined with no separator, so toast data "A" and "B" show as "AB".
			StringBuffer buffer = new StringBuffer();
			for(int i=0; i<RewardInfo.getToastDatas().size(); i++){
				buffer.append(RewardInfo.getToastDatas().elementAt(i));
			}				
			Toast toast = new Toast(this);
			TextView v = createMessageView();
			v.setText(buffer.toString());
			toast.setView(v);
			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
			// Toast data is cleared once shown, so the next resume does not repeat the same toast.
			RewardInfo.removeToastData();
		}
	}
	
	// Toast 배경 이미지를 직접 지정한 메시지 뷰
	@SuppressWarnings("deprecation")
	private TextView createMessageView(){
		// A custom view is needed because a Toast built with new Toast(...) has no default view;
		// the background is the ink toast image.
		TextView v = new TextView(this);
		v.setTextColor(Color.BLACK);
		v.setGravity(Gravity.CENTER_VERTICAL);
		// The view is set selected because a MARQUEE ellipsize only scrolls while its view is
		// selected.
		v.setSelected(true);
		v.setEllipsize(TextUtils.TruncateAt.MARQUEE);

		v.setBackgroundResource(R.drawable.ink_toast_image_bg);
		
		return v;
	}

	///////////////////////////////////
    // Activity 라이프 사이클
	
	public void finishAll() {
		// Every Base that has registered FinishBroadcast receives this action, so a single call
		// reaches all of them.
		Intent intent = new Intent();
		intent.setAction("action_finish");
		sendBroadcast(intent);
	}
	
	public void finishNotMainAll() {
		Intent intent = new Intent();
		intent.setAction("action_not_main_finish");
		sendBroadcast(intent);
	}
	
	public void hideKeyPad() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Uses the decor view's window token, so the keyboard is hidden whichever view inside the
		// window holds focus.
		imm.hideSoftInputFromWindow(getWindow().getDecorView()
				.getWindowToken(), 0);
	}

	public static boolean isAppTopTask(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Takes the single topmost running task and compares its top activity's package with ours;
		// true means the app is still in front.
		ComponentName topActivity = am.getRunningTasks(1).get(0).topActivity;
		boolean isTop = topActivity.getPackageName().equals(context.getPackageName());
		return isTop;
	}
	
	public static void showLock(int type) {
		// The static isShow flag keeps several lock screens from stacking when several screens
		// resume; hideLock resets it.
		if (!SetupLockScreenActivity.isShow) {
			SetupLockScreenActivity.isShow = true;
			
			// Started from the latest Base in sContext, which is why this static method needs no
			// context argument.
			Intent intent = new Intent(Base.sContext, SetupLockScreenActivity.class);
			intent.putExtra("type", type);
			Base.sContext.startActivity(intent);
			((Activity) Base.sContext).overridePendingTransition(R.anim.fade, R.anim.fade);
		}
	}
	
	public static void hideLock() {
		// Clears the flag first, so a later showLock works again, and then finishes the activity
		// held in sContext.
		SetupLockScreenActivity.isShow = false;
		((Activity) Base.sContext).finish();
	}
	
	///////////////////////////////////////////////
	// 전송
	
	protected void performBLNoSecure(StandardJSONTransaction tr) {
		// Stamps the shared header onto the request: version, session, next request number, the
		// sending class name as HANDLE, user id (empty when unknown), media id and locale.
		// setClient(this) sends the response back through this screen's callbacks.
		tr.VERSION = getVersionName();
		tr.SESSION = getSession();
		tr.REQUEST = getRequest();
		tr.HANDLE  = getClass().getName();

		tr.USER_ID = (mMyInfo.getUserId() == null) ? "" : mMyInfo.getUserId();
		tr.MEDIA_ID = MEDIA_ID;
		tr.LOCALE = getLocale();
		tr.setClient(this);
		Service.send(tr);
	}
	
	/**
	 * Same header stamping as performBLNoSecure; the only difference is that the request goes
	 * through Service.sendSecure.
	 */
	protected void performBLSecure(StandardJSONTransaction tr) {
		tr.VERSION = getVersionName();
		tr.SESSION = getSession();
		tr.REQUEST = getRequest();
		tr.HANDLE  = getClass().getName();
		
		tr.USER_ID = (mMyInfo.getUserId() == null) ? "" : mMyInfo.getUserId();
		tr.MEDIA_ID = MEDIA_ID;
		tr.LOCALE = getLocale();
		tr.setClient(this);
		Service.sendSecure(tr);
	}
	
	///////////////////////////////////
    // Reward
	
	protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction) {
		// A non-empty REGION is saved, a SYST0001 reply seeds TTElement with its session_id and
		// creates the root path, and a SYST0022 reply refreshes the badges. Every
		// StandardJSONTransaction then goes on to the reward check, so subclasses that override
		// this should call super to keep all of these steps.
		if(transaction instanceof StandardJSONTransaction ){
			StandardJSONTransaction tr = (StandardJSONTransaction)transaction;
			if (tr.REGION != null && tr.REGION.length() > 0) {
				mStatus.setRegion(tr.REGION);
			}
			if(tr.CODE != null){
				if(tr.CODE.equals("SYST0001")){
					TTElement.setParam(this, mMyInfo.getUserId(), MEDIA_ID ,tr.getString("session_id"), Base.getVersionName(),Base.getLocale());
					mStatus.makeRootPath();
				}else if (tr.CODE.equals("SYST0022")) {
					updateBage(tr);
				}
			}
			notifyReward(tr);
		}
	}
	
	private void notifyReward(StandardJSONTransaction tr){
		// A reply carrying REWARD is stored in RewardInfo, then showInkDialog runs so the alert or
		// toast appears on this screen right away.
		if(tr.REWARD != null){
			RewardInfo.setReward(tr.REWARD);
			showInkDialog();
		}
	}
	
	protected void notifyListenedError(ProcessorProperty property, TransactionException e) {
		StandardJSONTransaction transaction = (StandardJSONTransaction) e.getTransaction();
		// ERROR and CODE are read directly, so every error transaction must carry both. An invalid
		// session wipes local state, opens ResetActivity and closes every other screen. Other
		// errors close the progress dialog and show the message, except for SYST0022, whose errors
		// stay silent because badge checks run on every tab resume.
		if (transaction.ERROR.equals("app.system.session.invalid.error")) {
			reset();

			Intent intent = new Intent(this, ResetActivity.class);
			startActivity(intent);
			finishAll();
		} else if (!transaction.CODE.equals("SYST0022")) {
			hideProgressDialog();
			showErrorDialog(e);
		}
	}
	
	/**
	 * Clears the status store, hides talk info, empties the three preference files (including the
	 * session and user id) and ends the chat connection, so the next start behaves as signed out.
	 */
	private void reset() {
    	mStatus.removeAll();
    	TalkInfo.hide(this);
    	PreferenceUtil.clearData(this, "Preferences_user");
    	PreferenceUtil.clearData(this, "Preferences_toontalk");
    	PreferenceUtil.clearData(this, "Preferences_notification");
    	Chatting.terminate();
    }
	
	///////////////////////////////////
    // 토크 서비스용
	
	protected void notifyListenedChatting(ChatTransaction tr) {
		
	}
	
	protected void notifyTerminated() {
		
	}
	
	@Override
	public void chattingReceivedMessage(ProcessorProperty property, ChatTransaction tr) {
		// After forwarding to the subclass hook, the talk badge is recomputed from Topic for the
		// signed-in user; the step is skipped while the user id is null or empty.
		notifyListenedChatting(tr);
		if(mMyInfo.getUserId() != null && !mMyInfo.getUserId().equals("")){
			int talklist_count = Topic.numberOfBadge(this, mMyInfo.getUserId());
			mStatus.setTalklistCount(String.valueOf(talklist_count));
			ToontalkMain.setTalkBadge(talklist_count);
		}
	}
		
	@Override
	public void chattingDidEchoRequest(ChatTransaction tr) {
		
	}
	
	@Override
	public void chattingDidEchoResponse(ChatTransaction tr) {
		
	}
	
	@Override
	public void chattingDidEchoFailed(ChatTransaction tr) {
		
	}
	
	@Override
	public void onConnected(ProcessorProperty property) {
		// Each callback only packs the screen, its property and any payload into a table and posts
		// it; the work happens later in handleMessage, on the handler's thread.
		Hashtable<String, Object> messageObject = new Hashtable<String, Object>();
		messageObject.put("instance", this);
		messageObject.put("property", property);
		Message msg = handler.obtainMessage(MESSAGE_NETWORK_CONNECTED, messageObject);
		handler.sendMessage(msg);
	}
	
	@Override
	public void onKeepAlive(ProcessorProperty property) {	
		
	}
	
	@Override
	public void onDisconnected(ProcessorProperty property) {
		Hashtable<String, Object> messageObject = new Hashtable<String, Object>();
		messageObject.put("instance", this);
		messageObject.put("property", property);
		Message msg = handler.obtainMessage(MESSAGE_NETWORK_DISCONNECTED, messageObject);
		handler.sendMessage(msg);
	}
	
	@Override
	public void onTransactionStart(ProcessorProperty property) {
		Hashtable<String, Object> messageObject = new Hashtable<String, Object>();
		messageObject.put("instance", this);
		messageObject.put("property", property);
		Message msg = handler.obtainMessage(MESSAGE_NETWORK_TRANSACTION_START, messageObject);
		handler.sendMessage(msg);
	}

	@Override
	public void onTransactionEnd(ProcessorProperty property) {
		Hashtable<String, Object> messageObject = new Hashtable<String, Object>();
		messageObject.put("instance", this);
		messageObject.put("property", property);
		Message msg = handler.obtainMessage(MESSAGE_NETWORK_TRANSACTION_END, messageObject);
		handler.sendMessage(msg);
	}
	
	@Override
	public void onListenedTransaction(ProcessorProperty property, Transaction transaction) {
		Hashtable<String, Object> messageObject = new Hashtable<String, Object>();
		messageObject.put("instance", this);
		messageObject.put("property", property);
		messageObject.put("transaction", transaction);
		Message msg = handler.obtainMessage(MESSAGE_NETWORK_LISTENED_TRANSACTION, messageObject);
		handler.sendMessage(msg);
	}

	@Override
	public void onListenedError(ProcessorProperty property, TransactionException e) {
		Hashtable<String, Object> messageObject = new Hashtable<String, Object>();
		messageObject.put("instance", this);
		messageObject.put("property", property);
		messageObject.put("e", e);
		Message msg = handler.obtainMessage(MESSAGE_NETWORK_LISTENED_ERROR, messageObject);
		handler.sendMessage(msg);
	}
	
	@Override
	public void onEchoFailed(Transaction transaction) {
		
	}

	
	protected void handleMessage(int message, Hashtable<String, Object> messageObjectTable) {
		// Messages for a paused screen are dropped here, before the switch, so no subclass hook
		// runs while the screen is not running.
		if (!mRunning) return;
		
		switch (message) {
		case MESSAGE_NETWORK_CONNECTED: {
			break;
		}
		
		case MESSAGE_NETWORK_DISCONNECTED: {
			break;
		}
		
		case MESSAGE_NETWORK_TRANSACTION_START: {
			break;
		}
		
		case MESSAGE_NETWORK_TRANSACTION_END: {
			break;
		}
		
		case MESSAGE_NETWORK_LISTENED_TRANSACTION: {
			ProcessorProperty property = (ProcessorProperty) messageObjectTable.get("property");
			// The posted transaction must be a StandardJSONTransaction, because this cast runs
			// before the instanceof check in notifyListenedTransaction.
			StandardJSONTransaction tr = (StandardJSONTransaction) messageObjectTable.get("transaction");
			notifyListenedTransaction(property, tr);
			break;
		}

		case MESSAGE_NETWORK_LISTENED_ERROR: {
			ProcessorProperty property = (ProcessorProperty) messageObjectTable.get("property");
			TransactionException error = (TransactionException) messageObjectTable.get("e");
			notifyListenedError(property, error);
			break;
		}
		}
	}
	
	/**
	 * Pairs the file name used on disk with the raw resource that supplies its bytes.
	 */
	class LocalReource{
		public String name;
		public int resourceID;
		LocalReource(String name, int resourceID){
			this.name = name;
			this.resourceID = resourceID;
		}
	}
	
	//개인 설정용 리소스가 아닌 정규 표현식, Action, 배경 Resource
	public void buildLocalResource(){
		// Lists the 21 bundled tutorial resources: 2 action cuts, 1 background, 6 balloons and 12
		// expressions. checkLocalResource first deletes stale copies, then any zip missing from
		// the element folder is copied out of its raw resource.
		Vector<LocalReource> localData = new Vector<LocalReource>();
		localData.add(new LocalReource("tutorial_action_cut_00"  , R.raw.tutorial_action_cut_00));
		localData.add(new LocalReource("tutorial_action_cut_01"  , R.raw.tutorial_action_cut_01));
		localData.add(new LocalReource("tutorial_background_00"  , R.raw.tutorial_background_00));
		localData.add(new LocalReource("tutorial_balloon_00"     , R.raw.tutorial_balloon_00));
		localData.add(new LocalReource("tutorial_balloon_01"     , R.raw.tutorial_balloon_01));
		localData.add(new LocalReource("tutorial_balloon_02"     , R.raw.tutorial_balloon_02));
		localData.add(new LocalReource("tutorial_balloon_03"     , R.raw.tutorial_balloon_03));
		localData.add(new LocalReource("tutorial_balloon_04"     , R.raw.tutorial_balloon_04));
		localData.add(new LocalReource("tutorial_balloon_05"     , R.raw.tutorial_balloon_05));
		localData.add(new LocalReource("tutorial_expression_00"  , R.raw.tutorial_expression_00));
		localData.add(new LocalReource("tutorial_expression_01"  , R.raw.tutorial_expression_01));
		localData.add(new LocalReource("tutorial_expression_02"  , R.raw.tutorial_expression_02));
		localData.add(new LocalReource("tutorial_expression_03"  , R.raw.tutorial_expression_03));
		localData.add(new LocalReource("tutorial_expression_04"  , R.raw.tutorial_expression_04));
		localData.add(new LocalReource("tutorial_expression_05"  , R.raw.tutorial_expression_05));
		localData.add(new LocalReource("tutorial_expression_06"  , R.raw.tutorial_expression_06));
		localData.add(new LocalReource("tutorial_expression_07"  , R.raw.tutorial_expression_07));
		localData.add(new LocalReource("tutorial_expression_08"  , R.raw.tutorial_expression_08));
		localData.add(new LocalReource("tutorial_expression_09"  , R.raw.tutorial_expression_09));
		localData.add(new LocalReource("tutorial_expression_10"  , R.raw.tutorial_expression_10));
		localData.add(new LocalReource("tutorial_expression_11"  , R.raw.tutorial_expression_11));
		
		checkLocalResource(localData);
		String folderName = mStatus.getElementPath();
		File dir = new File(folderName);
		if(!dir.exists()){ dir.mkdirs(); }
		for(LocalReource local : localData){
			// No separator is added between the folder and the name, so the element path must
			// already end with one; for example, "<path>/" plus "tutorial_balloon_00" gives
			// "<path>/tutorial_balloon_00.zip".
			String filePathName = folderName + local.name+".zip";
			File uCache = new File(filePathName);
			if(!uCache.exists()){
				DataInputStream is = null;
				FileOutputStream fos = null;
				try{						
					is = new DataInputStream(getResources().openRawResource(local.resourceID));
					byte[] buffer = new byte[is.available() ]; 
					is.read(buffer);
					is.close();
					File outfile = new File(filePathName);
					fos = new FileOutputStream(outfile);
					fos.write(buffer); 
					fos.close();
				} catch(Exception exception){
					try{
						is.close();
						fos.close();
					}catch(Exception e){}
					new File(filePathName).delete();
				}
			}
		}
		
	}
	
	private void checkLocalResource(Vector<LocalReource> localData){
		// The version of the bundled resource set. Raising it above the value stored in
		// LocalResource.cfg forces every listed zip to be deleted and copied out again.
		String lastestClientVersion = "1.0.0";
		String backupClientVersion = "0.0.0";
		String dir = mStatus.getElementPath();
		
		File file = new File(dir + "/LocalResource.cfg");
		if(file.exists()){
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				StringBuffer sb = new StringBuffer();
				String temp;
				// Lines are joined with no newline, so the marker file is expected to hold a
				// single version string.
				while((temp = br.readLine()) != null) {  
					sb.append(temp);
				}
				br.close();
				backupClientVersion = sb.toString();	
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Re-extraction happens when the marker is absent or older. For example, a stored "0.9.0"
		// is below "1.0.0", so the zips are deleted and "1.0.0" is written; a stored "1.0.0"
		// leaves them in place.
		if(!file.exists() || StringUtil.versionToInt(lastestClientVersion) >StringUtil.versionToInt(backupClientVersion)){
			for(LocalReource local : localData){
				String filePathName = dir + local.name+".zip";
				IStatus.remove(filePathName);
			}			
			File folder = new File(dir);
			if(!folder.exists()){ folder.mkdirs(); }
			BufferedWriter bw;
			try {
				bw = new BufferedWriter(new FileWriter(file));
				bw.write(lastestClientVersion);
				bw.close();	
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void beginningTutorial(){
		// Runs only once per user: it returns early if a "tutorial" topic already exists for the
		// user key or if tutorial.json is present in the root path.
		String scriptBitePath = mStatus.getRootPath() + "tutorial.json";
		if(Topic.existTopic(this, "tutorial", mStatus.getUserKey())){
			return;
		}
		File tutorialFile = new File(scriptBitePath);
		if(tutorialFile.exists()){
			return;
		}
		Topic topic = new Topic(this, "tutorial", mStatus.getUserKey());
		// Builds a message as if the tutorial teller had sent it, using the tutorial expression
		// and action cut names that buildLocalResource copies out.
		ChatTransaction tr = new ChatTransaction();
		tr.sender      = "teller@service.example";
		tr.topicid     = "tutorial";
		tr.groupID     = "";
		tr.nickname    = getString(R.string.tutorial_teller_nickname);
		tr.message     = getString(R.string.tutorial_teller_message_000);
		tr.balloon     = "";
		tr.expression  = "tutorial_expression_00";
		tr.action      = "tutorial_action_cut_00";
		tr.code        = "";
		tr.command     = "app.message";
		tr.created     = System.currentTimeMillis();
		// The receivers are the teller and the signed-in user, whose expression, id, account and
		// name come from MyInfo.
		ChatTransaction.Receiver receiver0 = new ChatTransaction.Receiver();
		receiver0.expression = "tutorial_expression_02";
		receiver0.identifier = "teller@service.example";
		receiver0.account = "teller@service.example";
		receiver0.nickname = getString(R.string.tutorial_teller_nickname);
		tr.getReceivers().add(receiver0);
		ChatTransaction.Receiver receiver1 = new ChatTransaction.Receiver();
		receiver1.expression = mMyInfo.getExpressionId();
		receiver1.identifier = mMyInfo.getUserId();
		receiver1.account = mMyInfo.getAccount();
		receiver1.nickname = mMyInfo.getName();
		tr.getReceivers().add(receiver1);
		// Targets are filled from the receivers of the topic just created, then the message is
		// stored through incommingMessage as though it had been received.
		for(Topic.Receiver inner : topic.getStatus().receivers){
			tr.getTarget().add(inner.identifier);
		}
		Topic.incommingMessage(this, tr, mStatus.getUserKey());
	}
}
