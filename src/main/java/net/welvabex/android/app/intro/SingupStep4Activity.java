/*
 * Runs the last signup step, which takes a nickname and an optional recommend code. It also chains
 * three server calls in a fixed order. The create button sends SYST0002, built from the nickname
 * plus values that earlier steps saved through setSendInfo. When the user accepts the reply
 * dialog, SYST0001 registers the device and installs the session. mMyInfo.request() then loads the
 * profile, and its callback opens the next screen. Replies reach notifyListenedTransaction, which
 * routes each one by its CODE. One progress dialog is hidden and reopened as control moves between
 * these steps.
 */
package net.welvabex.android.app.intro;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.Chatting;
import net.welvabex.android.app.NoticeActivity;
import net.welvabex.android.app.R;
import net.welvabex.android.app.ToontalkMain;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.PopupNotice;
import net.welvabex.android.app.widget.StepView;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.network.TTElement;
import net.welvabex.android.util.PreferenceUtil;
import net.welvabex.android.util.StringUtil;

public class SingupStep4Activity extends Base implements MyInfo.MyInfoListener {
    /**
     * Dialog ids that onCreateDialog switches on. The OK button of ALERT_ID_CLOSE only dismisses,
     * while the OK button of ALERT_ID_CREATE_ACCOUNT moves the flow on to SYST0001.
     */
    private static final int ALERT_ID_CLOSE = 12288;
    private static final int ALERT_ID_CREATE_ACCOUNT = 12288 + 1;

    private EditText mNameEdit;
    private EditText mRecommendEdit;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singupstep04);

        setUpView();
    }

    private void setUpView() {
        // Registering here lets the mMyInfo.request() call in notifyListenedSYST0001 report back
        // through onMyInfoNotify or onMyInfoError.
        mMyInfo.setOnMyInfoListener(this);

        TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
        titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
        titlebar.setTitle(getString(R.string.step04_title), -1);
        titlebar.setOnTitleClickListener(mTitleClickListener);

        StepView stepview = (StepView) findViewById(R.id.stap_state_view);
        stepview.setStep(3);

        mNameEdit = (EditText) findViewById(R.id.step04_name_edit);
        mRecommendEdit = (EditText) findViewById(R.id.step04_recommned_edit);

        String version = getVersionName();
        // The version name is appended straight after the resource text, with no separator.
        String copyright = getString(R.string.toontalk_copyright) + version;
        TextView copyright_text = (TextView) findViewById(R.id.copyright_text);
        copyright_text.setText(copyright);
    }
    /**
     * Both helpers share the "Preferences_toontalk" preference file. performSYST0002 reads the
     * phone number, country number, terms, personal and verification keys from it.
     */
    public static void setSendInfo(Context ctx, String key, String value) {
        PreferenceUtil.putStringData(ctx, "Preferences_toontalk", key, value);
    }
    public static String getSendInfo(Context ctx, String key) {
        return PreferenceUtil.getStringData(ctx, "Preferences_toontalk", key);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        // The dialog is built once per id, so this is only a placeholder. onPrepareDialog replaces
        // the text on every show.
        builder.setMessage(" ");
        switch (id) {
        case ALERT_ID_CLOSE:
            builder.setPositiveButton(getString(R.string.alert_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                        }
                    });
            break;
        case ALERT_ID_CREATE_ACCOUNT:
            builder.setPositiveButton(getString(R.string.alert_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            performSYST0001();
                        }
                    });
            break;
        }
        return builder.create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // args must carry the MESSAGE key, which the showDialog(int, String) helper below always
        // puts there.
        String message = args.getString("MESSAGE");
        ((CustomDialog) dialog).setMessage(message);
        super.onPrepareDialog(id, dialog, args);
    }

    private void showDialog(int id, String message) {
        Bundle arg = new Bundle();
        arg.putString("MESSAGE", message);
        showDialog(id, arg);
    }

    public void onButtonClick(View v) {
        int buttonID = v.getId();

        switch (buttonID) {
        case R.id.step04_create_btn:
            onAccountCreate();
            break;
        }
    }

    private void onAccountCreate() {
        String name = mNameEdit.getText().toString();
        // Only an empty name is rejected, with the hint shown in a plain OK dialog and no request
        // sent. A name of only spaces has a length above zero, so it is submitted.
        if (name.length() <= 0) {
            showDialog(ALERT_ID_CLOSE, getString(R.string.step04_input_name_hint));
        } else {
            performSYST0002();
        }
    }

    protected void notifyListenedTransaction(ProcessorProperty property,
            Transaction tr) {
        super.notifyListenedTransaction(property, tr);
        // Responses are routed by transaction code. Any other code is left to the super call.
        if (tr instanceof StandardJSONTransaction) {
            StandardJSONTransaction standardJSONTransaction = (StandardJSONTransaction) tr;

            if (standardJSONTransaction.CODE
                    .equals("SYST0002")) {
                notifyListenedSYST0002(standardJSONTransaction);
            } else if (standardJSONTransaction.CODE
                    .equals("SYST0001")) {
                notifyListenedSYST0001(standardJSONTransaction);
            }
        }
    }

    private void performSYST0002() {
        showProgressDialog("");

        StandardJSONTransaction tran = new StandardJSONTransaction(
                "SYST0002");
        // Every field starts as null and is sent as null unless a saved phone number exists.
        String signup_type = null;
        String signup_key = null;
        String device_id = null;
        String device_token = null;
        String nickname = null;
        String terms_id = null;
        String personal_id = null;
        String recommend_code = null;
        String verification_result = null;

        String phone_number = getSendInfo(this,"send_phone_number");
        String country_number = getSendInfo(this,"send_country_number");

        // getSendInfo must return a non-null string here, because length() is called on it
        // directly.
        if (phone_number.length() > 0) {
            signup_type = "PHONE";
            // The key puts the converted country number in front of the converted phone number.
            signup_key = StringUtil.convNumberString(country_number) + StringUtil.phoneNumberString(phone_number);

            device_id = getDeviceId_2();
            device_token = getDeviceToken();
            nickname = mNameEdit.getText().toString();
            terms_id = getSendInfo(this,"send_terms_id");
            personal_id = getSendInfo(this,"send_personal_id");
            recommend_code = mRecommendEdit.getText().toString();
            verification_result = getSendInfo(this,"send_verification_result");
        }

        tran.put("signup_type", signup_type);
        tran.put("signup_key", signup_key);
        tran.put("device_id", device_id);
        tran.put("device_token", device_token);
        tran.put("nickname", nickname);
        tran.put("terms_id", terms_id);
        tran.put("personal_id", personal_id);
        tran.put("recommend_code", recommend_code);
        tran.put("verification_result", verification_result);

        performBLNoSecure(tran);
    }

    private void notifyListenedSYST0002(StandardJSONTransaction tr) {
        hideProgressDialog();
        // The new user id goes into both mMyInfo and mStatus. Region and user key are set before
        // makeRootPath runs.
        mMyInfo.setUserId(tr.getString("user_id"));

        mStatus.setRegion(tr.REGION);
        mStatus.setUserKey(tr.getString("user_id"));
        mStatus.makeRootPath();

        TTElement.setParam(this, tr.getString("user_id"), "SGA1", 
                tr.getString("session_id"), getVersionName(), getLocale());

        // The server's MESSAGE is shown, and signup continues only when the user taps OK, which
        // calls performSYST0001.
        showDialog(ALERT_ID_CREATE_ACCOUNT, tr.MESSAGE);
    }

    private void performSYST0001() {
        // This progress dialog stays up through SYST0001 and the profile request. It is hidden
        // only in onMyInfoNotify or onMyInfoError.
        showProgressDialog("");

        StandardJSONTransaction tran = new StandardJSONTransaction(
                "SYST0001");
        String device_id = getDeviceId_2();
        String device_token = getDeviceToken();
        String device_type = getDeviceType();
        String device_os = getDeviceOS();

        tran.put("device_id", device_id);
        tran.put("device_token", device_token);
        tran.put("device_type", device_type);
        tran.put("device_os", device_os);

        performBLNoSecure(tran);
    }

    private void notifyListenedSYST0001(StandardJSONTransaction tr) {
        
        // Chatting is terminated before the new session id and password are stored.
        Chatting.terminate();
        
        setSession(tr.getString("session_id"));
        mStatus.setPassword(tr.getString("password"));

        // A sync time of zero, together with auto-login, is set before the profile request.
        mStatus.setSyncTime(0L);
        mStatus.setAutoLogin(true);

        mMyInfo.request();
    }

    public void onMyInfoError(ProcessorProperty property, TransactionException e) {
        // On failure the user stays on this screen with the error dialog, and can press create
        // again.
        hideProgressDialog();
        showErrorDialog(e);
    }

    public void onMyInfoNotify(StandardJSONTransaction tr) {
        beginningTutorial();
        hideProgressDialog();

        Intent intent;
        // A non-empty PopupNotice.sNoticeList sends the user to NoticeActivity first. Otherwise
        // the user goes straight to ToontalkMain.
        if (PopupNotice.sNoticeList.size() != 0) {
            intent = new Intent(this, NoticeActivity.class);
        } else {
            intent = new Intent(this, ToontalkMain.class);
        }
        startActivity(intent);
        // finishAll runs after startActivity, so the next screen is launched before the current
        // ones close.
        finishAll();
    }

    private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
        public void onTitleClick(View v, int viewType, int type) {
            switch (viewType) {
            // TITLE_BAR_LEFT closes this screen. Any other side is ignored.
            case TitleBar.TITLE_BAR_LEFT:
                finish();
                break;
            }
        }
    };

}
