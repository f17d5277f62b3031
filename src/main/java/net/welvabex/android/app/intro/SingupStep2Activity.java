/*
 * Runs the sign-up step where the user enters the six-digit code sent by SMS to the phone number
 * stored through SingupStep4Activity.getSendInfo. The expected code comes from the "cert_number"
 * intent extra or saved state, or is regenerated on re-request and sent with SYST0003. An incoming
 * SMS is caught by a receiver that is registered only between onResume and onPause; it fills the
 * field and confirms at once. A local match starts SYST0027, whose "result" picks the route: "3"
 * logs in through SYST0001 and the MyInfo request, "0" opens SingupStep3Activity, and anything
 * else opens VerifyActivity.
 */
package net.welvabex.android.app.intro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.security.SecureRandom;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.Chatting;
import net.welvabex.android.app.NoticeActivity;
import net.welvabex.android.app.R;
import net.welvabex.android.app.ToontalkMain;
import net.welvabex.android.app.broadcast.SMSBroadcast;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.PopupNotice;
import net.welvabex.android.app.widget.StepView;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.network.TTElement;
import net.welvabex.android.util.StringUtil;

/**********************************************************************************************************
 * 회원가입 인증번호  수신  액티비티
 *  
 **********************************************************************************************************/

public class SingupStep2Activity extends Base implements SMSBroadcast.SmsListener, MyInfo.MyInfoListener
{
    private final static int ALERT_ID_CERT_EDIT_ERROR = 0;
    private final static int ALERT_ID_CERT_ERROR = 1;
    /**
     * Derived from the previous id, so it equals 2 and the three dialog ids stay distinct.
     */
    private final static int ALERT_ID_RESPONSE = ALERT_ID_CERT_ERROR + 1;
    
    /**
     * Created on the first resume and reused across later pause/resume cycles.
     */
    private SMSBroadcast mSMSBroadcase;
    
    /**
     * The code the user must type. It is compared as a string in onConfirm, so leading zeros
     * count.
     */
    private String mCertNumber;
    
    private EditText mCertEdit;
    
    /**
     * Last SYST0027 result, kept so that onNextStep can store it again before moving on.
     */
    private String mVerificationResult;
    
    private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener()
    {
        public void onTitleClick(View view, int leftOrRight, int type)
        {
            // Only the left (back) button closes the screen; other title bar clicks are ignored.
            if (leftOrRight == TitleBar.TITLE_BAR_LEFT)
                finish();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singupstep02);
        initData();
        // Runs after initData, so a saved code overrides the intent extra. A code regenerated by
        // onReRequest therefore survives recreation instead of reverting to the extra.
        if (savedInstanceState != null && savedInstanceState.getString("cert_number") != null)
            mCertNumber = savedInstanceState.getString("cert_number");
        setUpView();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("cert_number", mCertNumber);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with the unregister in onPause, so SMS auto-fill acts only while this screen is
        // in the foreground.
        registerSMSReceiver();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        unregisterSMSReceiver();
    }
    
    private void initData()
    {
        Bundle bundle = getIntent().getExtras();
        // With no extras, mCertNumber stays null until restored or regenerated. Any typed code
        // then fails the match in onConfirm.
        if (bundle != null)
        {
            mCertNumber = bundle.getString("cert_number");
        }
    }
    
    private void setUpView()
    {
        // Needed for the login path: the MyInfo request made after SYST0001 reports back through
        // onMyInfoNotify or onMyInfoError.
        mMyInfo.setOnMyInfoListener(this);
        
        TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);    
        titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
        titlebar.setTitle(getString(R.string.step02_title), -1);
        titlebar.setOnTitleClickListener(mTitleClickListener);
        
        StepView stepView = (StepView) findViewById(R.id.stap_state_view);
        stepView.setStep(1);
        
        TextView phoneView = (TextView)findViewById(R.id.step02_phone_text);
        // Shows the phone number entered in the earlier step, formatted for display.
        phoneView.setText(PhoneNumberUtils.formatNumber(SingupStep4Activity.getSendInfo(this, "send_phone_number")));
        
        mCertEdit = (EditText)findViewById(R.id.step02_certification_edit);

        String version = getVersionName();
        String copyRight = getString(R.string.toontalk_copyright) + version;
        TextView view = (TextView) findViewById(R.id.copyright_text);
        view.setText(copyRight);
    }
    
    private void registerSMSReceiver()
    {
        if (mSMSBroadcase == null)
            mSMSBroadcase = new SMSBroadcast();
        // The listener is set again on every resume, so the reused receiver always reports to this
        // activity.
        mSMSBroadcase.setOnSmsListener(this);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        
        registerReceiver(mSMSBroadcase, filter);
    }
    
    private void unregisterSMSReceiver()
    {
        unregisterReceiver(mSMSBroadcase);
    }    
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage(" ");
        // All three ids build the same dialog: a placeholder message and an OK button that only
        // dismisses. The real text is set in onPrepareDialog each time, because the framework
        // reuses the dialog created for an id.
        switch (id)
        {
            case ALERT_ID_CERT_EDIT_ERROR:
            case ALERT_ID_CERT_ERROR:
            case ALERT_ID_RESPONSE:
                builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                });
                break;
        }
        return builder.create();
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        // The args come from the private showDialog helper below, which always puts a "MESSAGE"
        // entry.
        String message = args.getString("MESSAGE");
        ((CustomDialog) dialog).setMessage(message);

        super.onPrepareDialog(id, dialog, args);
    }
    
    private void showDialog(int id, String message)
    {
        Bundle bundle = new Bundle();
        bundle.putString("MESSAGE", message);
        showDialog(id, bundle);
    }
    
    private void onLogin()
    {
        performSYST0001();
    }
    
    private void onVerify()
    {
        hideProgressDialog();
        // VerifyActivity.mType is a static field set before the start, so VerifyActivity can read
        // which step sent the user.
        Intent intent = new Intent(this, VerifyActivity.class);
        VerifyActivity.mType = VerifyActivity.VERIFY_TYPE_STEP2;
        startActivity(intent);
    }
    
    private void onNextStep()
    {
        hideProgressDialog();
        // Writes the result into the shared send info before step 3 starts, for the later steps to
        // read.
        SingupStep4Activity.setSendInfo(this, "send_verification_result", mVerificationResult);
        Intent intent = new Intent(this, SingupStep3Activity.class);
        startActivity(intent);
    }
    
    public void onButtonClick(View view)
    {
        int id = view.getId();
        
        switch (id)
        {
            case R.id.step02_re_request_btn:
                onReRequest();
                break;
            
            case R.id.step02_ok_btn:
                onConfirm();
                break;
                
            default:
                break;
        }
    }
    
    private void onReRequest()
    {
        // Uses the same stored country and phone number that the earlier step saved.
        String country_number = SingupStep4Activity.getSendInfo(this, "send_country_number");
        String phone_number = SingupStep4Activity.getSendInfo(this, "send_phone_number");
        
        SecureRandom random = new SecureRandom();
        // nextInt() % 1000000 lies in -999999..999999, and Math.abs brings it to 0..999999. The
        // new value replaces mCertNumber at once, so a code from an earlier SMS no longer matches.
        mCertNumber = Integer.toString(Math.abs(random.nextInt() % 1000000));
        // Left-pads to six digits; for example, 4217 becomes "4217" and then "004217".
        while (mCertNumber.length() < 6)
        {
            mCertNumber = "0" + mCertNumber;
        }
        
        country_number = StringUtil.convNumberString(country_number);
        phone_number = StringUtil.phoneNumberString(phone_number);
        // SMS text is the resource string, then " : ", then the code.
        String message = getString(R.string.find_account_cellphone_certification_contens) + " : " + mCertNumber;
        
        performSYST0003(country_number, phone_number, message);
    }
    
    private void onConfirm()
    {
        String cert_number = mCertEdit.getText().toString();
        String message;
        // Empty input, a mismatch and a match each get their own branch. String.equals is false
        // against a null mCertNumber, so that case shows the mismatch alert. Only a local match
        // sends SYST0027 to the server.
        if (cert_number.length() <= 0)
        {
            message = getString(R.string.find_account_alert_certification);
            showDialog(ALERT_ID_CERT_EDIT_ERROR, message);
        }
        else if (cert_number.equals(mCertNumber) == false)
        {
            message = getString(R.string.find_account_alert_certification_not);
            showDialog(ALERT_ID_CERT_ERROR, message);
        }
        else
        {
            performSYST0027();
        }
    }
    
    /**@see net.welvabex.android.app.broadcast.SMSBroadcast.SmsListener#onSms(java.lang.String)*/
    
    public void onSms(String cert_number)
    {
        // Goes through the same check as the OK button, so a wrong code from an SMS shows the same
        // mismatch alert.
        mCertEdit.setText(cert_number);
        onConfirm();
    }

    @Override
    protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction)
    {
        // The base class handles the transaction first; after that, each known CODE is routed to
        // its own handler.
        super.notifyListenedTransaction(property, transaction);
        
        if (transaction instanceof StandardJSONTransaction)
        {
            StandardJSONTransaction tr = (StandardJSONTransaction) transaction;
            
            // SYST0001 : 세션 키 요청
            if (tr.CODE.equals("SYST0001"))
                notifyListenedSYST0001(tr);

            // SYST0003 : SMS 인증번호 전송
            if (tr.CODE.equals("SYST0003"))
                notifyListenedSYST0003(tr);
            
            // SYST0027 : 인증번호 적합성 체크
            if (tr.CODE.equals("SYST0027"))
                notifyListenedSYST0027(tr);
        }
    }
    
    
    /**
     * SYST0001 : 세션 키 요청
     * 
     * request
     * -------------------------------------------------------------------------------------------
     * CODE : "SYST0001"
     * DEVICE_ID : 단말기 id
     * DEVICE_TOKEN : 디바이스 토큰
     * DEVICE_TYPE : 디바이스 타입
     * DEVICE_OS : 디바이스 OS
     * 
     * response
     * -------------------------------------------------------------------------------------------
     * CODE : SYST0001
     * SESSION_ID : 서버에서 생성된 session ID
     * PASSWORD : 임시 패스워드
     *
     */
    
    private void performSYST0001()
    {
        StandardJSONTransaction tr = new StandardJSONTransaction("SYST0001");
        
        tr.put("device_id", getDeviceId_2());
        tr.put("device_token", getDeviceToken());
        tr.put("device_type", getDeviceType());
        tr.put("device_os", getDeviceOS());
        
        // Sent without a progress dialog. Its reply goes to notifyListenedSYST0001 through
        // notifyListenedTransaction.
        performBLNoSecure(tr);
    }
    
    private void notifyListenedSYST0001(StandardJSONTransaction tr)
    {
        // Stops chatting, then stores the new session and temporary password. The sync time is
        // reset to 0 and auto-login is turned on before the MyInfo request, whose outcome arrives
        // in onMyInfoNotify or onMyInfoError.
        Chatting.terminate();
        setSession(tr.getString("session_id"));

        mStatus.setPassword(tr.getString("password"));
        mStatus.setSyncTime(0L);
        mStatus.setAutoLogin(true);
        
        mMyInfo.request();
    }
    
    /**
     * SYST0003 : SMS 인증번호 전송
     * 
     * request
     * -------------------------------------------------------------------------------------------
     * CODE : "SYST0003"
     * COUNTRY_NUMBER : 국가코드
     * PHONE_NUMBER : 국가코드를 뺀 핸드폰 번호
     * MESSAGE : 전송할 메시지 내용
     * 
     * response
     * -------------------------------------------------------------------------------------------
     * CODE : SYST0003
     * MESSAGE : 화면에 표시할 메시지
     *
     */
    
    private void performSYST0003(String country_number, String phone_number, String message)
    {
        // The progress dialog is hidden in notifyListenedSYST0003.
        showProgressDialog("");
        
        StandardJSONTransaction tr = new StandardJSONTransaction("SYST0003");
        
        tr.put("country_number", country_number);
        tr.put("phone_number", phone_number);
        tr.put("message", message);
        
        performBLNoSecure(tr);
    }
    
    private void notifyListenedSYST0003(StandardJSONTransaction tr)
    {
        hideProgressDialog();
        // Shows the MESSAGE returned by the server in the generic response dialog.
        showDialog(ALERT_ID_RESPONSE, tr.MESSAGE);
    }
    
    /**
     * SYST0027 : 인증번호 적합성 체크
     * 
     * request
     * -------------------------------------------------------------------------------------------
     * CODE : "SYST0027"
     * DEVICE_ID : 단말기 id
     * PHONE_NUMBER : 국가코드 + 전화번호
     * 
     * response
     * -------------------------------------------------------------------------------------------
     * CODE : SYST0027
     * SESSION_ID: 서버에서 생성된 session id
     * USER_ID : 사용자 id
     * RESULT : 
         0 : 회원가입 다음 단계로 이동
         3 : 로그인 진행
         그 외 : 인증 화면으로 이동
     *
     */
    private void performSYST0027()
    {
        // The progress dialog is hidden in notifyListenedSYST0027 before any of the three routes
        // is taken.
        showProgressDialog("");
        
        StandardJSONTransaction tr = new StandardJSONTransaction("SYST0027");
        
        String country_number = SingupStep4Activity.getSendInfo(this, "send_country_number");
        String phone_number = SingupStep4Activity.getSendInfo(this, "send_phone_number");
        
        tr.put("device_id", getDeviceId_2());
        // The converted country number and phone number are joined with no separator, as the
        // request description states for PHONE_NUMBER.
        tr.put("phone_number", StringUtil.convNumberString(country_number) + StringUtil.phoneNumberString(phone_number));
        
        performBLNoSecure(tr);        
    }
    
    private void notifyListenedSYST0027(StandardJSONTransaction tr)
    {
        hideProgressDialog();
        String result = tr.getString("result");
        String user_id = tr.getString("user_id");
        
        // User id, region, user key, root path and TTElement parameters are all stored before
        // branching, so every route sees them.
        mVerificationResult = result;
        
        mMyInfo.setUserId(user_id);
        mStatus.setRegion(tr.REGION);
        mStatus.setUserKey(user_id);
        mStatus.makeRootPath();
        TTElement.setParam(this, tr.getString("user_id"), "SGA1", tr.getString("session_id"), getVersionName(), getLocale());
        
        SingupStep4Activity.setSendInfo(this, "send_verification_result", mVerificationResult);
        
        // The constant goes first in the comparison, so a null or unknown result falls through to
        // onVerify.
        if("3".equals(result)){
            onLogin();
        }else if("0".equals(result)){
            onNextStep();
        }else{
            onVerify();
        }
    }
    
    @Override
    public void onMyInfoError(ProcessorProperty property, TransactionException e)
    {
        // Called when the MyInfo request after login fails; it hides the progress and shows the
        // error.
        hideProgressDialog();
        showErrorDialog(e);
    }
    
    public void onMyInfoNotify(StandardJSONTransaction tr)
    {
        // 튜토리얼 시작
        beginningTutorial();
        
        // After MyInfo arrives, the tutorial starts. NoticeActivity opens if
        // PopupNotice.sNoticeList has entries, otherwise ToontalkMain. finishAll then closes the
        // screens behind it.
        hideProgressDialog();
        
        Intent intent;
        
        if(PopupNotice.sNoticeList.size() != 0){
            intent = new Intent(this, NoticeActivity.class);
        }else{
            intent = new Intent(this, ToontalkMain.class);
        }
        
        startActivity(intent);
        
        finishAll();
    }
}
