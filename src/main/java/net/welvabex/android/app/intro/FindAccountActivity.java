/*
 * Lets a user find an account either by phone, through an SMS verification code, or by e-mail,
 * using the two tabs of one screen. For the phone path, onRequestCert makes a six-digit code,
 * remembers it together with the normalized number, and sends the number and a message containing
 * the code in the SYST0003 transaction. onConfirm runs from the button or from an SMS caught by
 * the receiver that lives between onResume and onPause. It checks the entered code and number
 * against the remembered ones and only then sends SYST0016. The e-mail path sends SYST0016
 * directly. Replies arrive through notifyListenedTransaction and are shown in managed dialogs
 * whose text is passed per call in a Bundle.
 */
package net.welvabex.android.app.intro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.Locale;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.broadcast.SMSBroadcast;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.IKTabHeader;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.data.CountryNumber;
import net.welvabex.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindAccountActivity extends Base implements SMSBroadcast.SmsListener{

    /**
     * Request code used for CountryNumberActivity; onActivityResult matches the returned result
     * against it.
     */
    private static final int INTENT_REQUEST_CODE_COUNTRYNUMBER  = 0;
    //Alert Dialog Item
    private static final int ALERT_ERROR_CLOSE                  = 12288;
    private static final int ALERT_ACCOUNT_PHONE_RESPONSE       = 12290;
    
    /**
     * Set in performSYST0016 and read in notifyListenedSYST0016 to decide whether the reply is
     * read as an account list.
     */
    private String mAccountType;
    /**
     * mTabContent0 holds the phone form and mTabContent1 the e-mail form; chageTab shows one and
     * hides the other.
     */
    private ScrollView mTabContent0, mTabContent1;
    private Button mCountryBtn;
    private EditText mPhoneEdit, mCertEdit, mEmailEdit;
    
    private SMSBroadcast    mSMSBroadcase;
    /**
     * The code from the last successful onRequestCert, always six digits. It stays null until a
     * request is made, so onConfirm rejects any entry before then.
     */
    private String mCertNumber;
    /**
     * The normalized country number plus phone number saved with the code, so confirmation passes
     * only for the number the code was sent to.
     */
    private String mCertPhone;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
            setContentView(R.layout.activity_findaccount);
            setUpView();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The SMS receiver is registered on every resume and unregistered on every pause, so onSms
        // fires only while this screen is in front. The pair must stay balanced, because
        // unregisterReceiver throws for a receiver that is not registered.
        registerSMSReceiver();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        unregisterSMSReceiver();
    }
    
    private void setUpView() {
        
        TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
        titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
        titlebar.setTitle(getString(R.string.find_account_title), -1);
        titlebar.setOnTitleClickListener(mTitleClickListener);
        
        IKTabHeader tabHeader = (IKTabHeader)findViewById(R.id.findaccount_tabheader);

        tabHeader.addTabHeader(0, getString(R.string.find_account_phone_title));
        tabHeader.addTabHeader(1, getString(R.string.find_account_email_title));
        tabHeader.updateLayout();
        tabHeader.setSelectIndex(0);
        tabHeader.setOnTabChangeListner(mTabChangeListener);
        
        mTabContent0 = (ScrollView)findViewById(R.id.findaccount_phone_contents);
        mCountryBtn = (Button) findViewById(R.id.find_phone_account_country_number_btn);
        mPhoneEdit = (EditText) findViewById(R.id.find_phone_account_phone_edit);
        mCertEdit = (EditText) findViewById(R.id.find_phone_account_certification_edit);
        
        mTabContent1 = (ScrollView) findViewById(R.id.findaccount_email_contents);
        mEmailEdit = (EditText) findViewById(R.id.find_email_account_edit);
        
        //copyright set
        String version = getVersionName();
        String copyRight = getString(R.string.toontalk_copyright) + version;
        
        TextView view = (TextView)findViewById(R.id.copyright_text);
        view.setText(copyRight);
        
        // The default country comes from the device: its region code gives the calling number, and
        // with the device language it gives the localized country name.
        String code = CountryNumber.deviceCode(this);
        String number = CountryNumber.getCountryNumber(CountryNumber.deviceCode(this));
        String name = new Locale(getResources().getConfiguration().locale.getLanguage(), code).getDisplayCountry();
        setCountry(name, number);
    }
    
    private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {

        @Override
        public void onTitleClick(View titlebar, int leftOrRight, int boutton) {
            
            switch (leftOrRight) {
            case TitleBar.TITLE_BAR_LEFT:
                finish();
                break;
            }
        }
    };
    
    private IKTabHeader.OnTabHeaderChangeListner mTabChangeListener = new IKTabHeader.OnTabHeaderChangeListner() {
        
        @Override
        public void onTabChange(View v, int index) {
            
            chageTab(index);
        }
    };
    
    private void chageTab(int index) {
        
        switch (index) {
        case 0:
            mTabContent0.setVisibility(View.VISIBLE);
            mTabContent1.setVisibility(View.GONE);
            break;
        case 1:
            mTabContent0.setVisibility(View.GONE);
            mTabContent1.setVisibility(View.VISIBLE);
            break;
        }
    }
    
    /**
     * The button also stores the selection: its text is the localized country name and its tag is
     * the calling number. onCountry, onRequestCert and onConfirm read these back.
     */
    private void setCountry(String name, String number) {
        
        mCountryBtn.setText(name);                          //set name
        mCountryBtn.setTag(number);        //set hidden value (country number)
    }
    
    private void registerSMSReceiver() {
        
        if(mSMSBroadcase == null) mSMSBroadcase = new SMSBroadcast(); //register broadcast
        mSMSBroadcase.setOnSmsListener(this);
        
        IntentFilter filter = new IntentFilter();
        // Listens for the platform's incoming-SMS broadcast action.
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        
        registerReceiver(mSMSBroadcase, filter);
    }
    
    private void unregisterSMSReceiver() { //unregister broadcast
        unregisterReceiver(mSMSBroadcase);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only an OK result from the country picker changes anything. Its "full_name" becomes the
        // button text and its "code" the tag, the same pair setCountry gets at startup. A canceled
        // result leaves the current country unchanged.
        switch (resultCode) {
        case RESULT_OK:
            switch (requestCode) {
            case INTENT_REQUEST_CODE_COUNTRYNUMBER:
                setCountry(data.getStringExtra("full_name"), data.getStringExtra("code"));
                break;
            }
            break;
        case RESULT_CANCELED:
            //none
            break;
        }
    }
    
    @Override
    protected Dialog onCreateDialog (int id)
    {
        // Android creates a managed dialog once per id and reuses it, so only the buttons are
        // fixed here. The text is filled in by onPrepareDialog each time showDialog runs.
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage(" ");
        
        switch(id) {
        case ALERT_ERROR_CLOSE:
            builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    
                }
            });
            break;
            
        // After a successful phone lookup, OK opens LoginActivity; this activity is not finished.
        case ALERT_ACCOUNT_PHONE_RESPONSE:
            builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(FindAccountActivity.this,  LoginActivity.class);
                    startActivity(intent);
                }
            });
            break;
        }
        return builder.create();
    }
    
    @Override
    protected void onPrepareDialog (int id, Dialog dialog, Bundle args){
        
        // Runs before every display, so each showDialog(id, message) call shows its own text on
        // the reused dialog. The args come from the two-argument showDialog below.
        String message = args.getString("MESSAGE");
        ((CustomDialog)dialog).setMessage(message);
        
        super.onPrepareDialog(id, dialog, args);
    }
    
    /**
     * Every dialog here goes through this helper, so the Bundle always carries the "MESSAGE" key
     * that onPrepareDialog reads.
     */
    private void showDialog(int id, String message) {
        
        Bundle bundle = new Bundle();
        bundle.putString("MESSAGE", message);
        showDialog(id, bundle);
    }
    
    /**
     * Called from the layout for the buttons of both tabs and dispatched on the view id.
     */
    public void onButtonClick(View view) {
        
        switch(view.getId()) {
        
        case R.id.find_phone_account_country_number_btn:
            onCountry();
            break;
        case R.id.find_phone_account_request_certification_btn:
            onRequestCert();
            break;
        case R.id.find_phone_account_certification_ok_btn:
            onConfirm();
            break;
            
        case R.id.find_email_account_ok_btn:
            onEmailConfirm();
            break;
        default:
            break;
        }
    }
    
    private void onCountry() {
        String country_name = mCountryBtn.getText().toString();
        // The current selection is sent to the picker as extras. The choice comes back in
        // onActivityResult under INTENT_REQUEST_CODE_COUNTRYNUMBER.
        String country_number = (String) mCountryBtn.getTag();
        
        Intent intent = new Intent(this, CountryNumberActivity.class);
        intent.putExtra("country_name", country_name);
        intent.putExtra("country_number", country_number);
        
        startActivityForResult(intent, INTENT_REQUEST_CODE_COUNTRYNUMBER);
    }
    
    private void onRequestCert() {
        
        String message;
        
        String country_number = (String) mCountryBtn.getTag();
        // An empty calling number stops the request before a code is made, so mCertNumber and
        // mCertPhone keep their earlier values.
        if(country_number.length() <= 0) {
            message = getString(R.string.find_account_alert_phone_number);
            showDialog(ALERT_ERROR_CLOSE, message);
            return;
        }
        
        String phone_number = mPhoneEdit.getText().toString();
        if(phone_number.length() > 0) {
            SecureRandom random = new SecureRandom();
            // nextInt() % 1000000 lies in -999999..999999, and abs of that gives 0..999999. Taking
            // the remainder first keeps Integer.MIN_VALUE away from Math.abs. Zeros are then
            // prepended to reach six digits, so 4217 becomes "004217".
            mCertNumber = Integer.toString(Math.abs(random.nextInt()%1000000));
            while(mCertNumber.length() < 6) mCertNumber = "0" + mCertNumber; //make certification number
            
            // Both parts are normalized exactly as onConfirm does it, so mCertPhone can be
            // compared with a later recomputation.
            country_number = StringUtil.convNumberString(country_number);
            phone_number = StringUtil.phoneNumberString(phone_number);
            mCertPhone = country_number + phone_number;
            message = getString(R.string.find_account_cellphone_certification_contens) + " : " + mCertNumber; //make sms contents
            
            //server send sms contents
            performSYST0003(country_number, phone_number, message);
        }else {
            message = getString(R.string.find_account_phone_number_hint);
            showDialog(ALERT_ERROR_CLOSE, message);
        }
    }
    
    private void onConfirm() {
        
        String message;
        String cert_number = mCertEdit.getText().toString();
        // The checks run in order: empty field, then a code that differs from mCertNumber, then a
        // changed number. The second check also catches the case where no code was requested,
        // because equals(null) is false.
        if(cert_number.length() <= 0) {
            message = getString(R.string.find_account_alert_certification);
            showDialog(ALERT_ERROR_CLOSE, message);
            return;
        }
        if(!cert_number.equals(mCertNumber)) {
            message = getString(R.string.find_account_alert_certification_not);
            showDialog(ALERT_ERROR_CLOSE, message);
            return;
        }
        
        // Rebuilds the number from the current tag and field with the same normalization as
        // onRequestCert. Changing the country or phone after requesting a code makes this differ
        // from mCertPhone.
        String country = StringUtil.convNumberString((String)mCountryBtn.getTag());
        String phone = mPhoneEdit.getText().toString();
        String phone_number = country + StringUtil.phoneNumberString(phone);
        if(!phone_number.equals(mCertPhone)) {
            message = getString(R.string.find_account_alert_certification_not);
            showDialog(ALERT_ERROR_CLOSE, message);
            return;
        }
        // Only now is the account lookup sent, with the full normalized number and no e-mail.
        performSYST0016("PHONE", null, phone_number);
    }
    
    public void onEmailConfirm() {
        
        String message;
        String email = mEmailEdit.getText().toString();
        // The e-mail is only checked for being empty; any other text is sent unchanged.
        if(email.length() <= 0) {
            message = getString(R.string.find_account_email_hint);
            showDialog(ALERT_ERROR_CLOSE, message);
        } else {
            performSYST0016("EMAIL", email, null);
        }
    }
    
    
/**********************************************************************************
 * Network Method
 **********************************************************************************/
    @Override
    protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction){
        // Base handles the transaction first. This class then routes StandardJSONTransaction
        // replies by CODE and ignores any other code.
        super.notifyListenedTransaction(property, transaction);

        if (transaction instanceof StandardJSONTransaction) {
            StandardJSONTransaction tr = (StandardJSONTransaction) transaction;
            if (tr.CODE.equals("SYST0003")) {
                notifyListenedSYST0003(tr);
            } else if (tr.CODE.equals("SYST0016")) {
                notifyListenedSYST0016(tr);
            }
        }
    }
    
    private void performSYST0003(String country_number,String phone_number, String message) {
        showProgressDialog("");
        
        StandardJSONTransaction tr = new StandardJSONTransaction("SYST0003");
        tr.put("country_number", country_number);
        tr.put("phone_number", phone_number);
        tr.put("message", message);
        // The progress dialog shown above is hidden when the reply reaches notifyListenedSYST0003.
        this.performBLNoSecure(tr);
    }
    
    private void notifyListenedSYST0003(StandardJSONTransaction tr) {
        // The server's MESSAGE is shown whatever the outcome; entering the code is left to the
        // user or to onSms.
        hideProgressDialog();
        showDialog(ALERT_ERROR_CLOSE, tr.MESSAGE); //show server message
    }
    
    private void performSYST0016(String type, String email, String phone_number) {
        showProgressDialog("");
        
        StandardJSONTransaction tr = new StandardJSONTransaction("SYST0016");
        // Saved so the reply handler knows which request it answers. "PHONE" sends phone_number;
        // any other type sends email.
        mAccountType = type;
        if("PHONE".equals(type)) {
            tr.put("type", type);
            tr.put("phone_number", phone_number);
        }else {
            tr.put("type", type);
            tr.put("email", email);
        }
        
        this.performBLNoSecure(tr);
    }
    
    private void notifyListenedSYST0016(StandardJSONTransaction tr) {
        hideProgressDialog();
        try {
            
            // For a phone lookup, a null account_list from getArray shows the server's message
            // instead. With accounts "a1" and "a2", the text is response0 + "\n" + "a1" + "\n" +
            // "a2" + response1, shown in the dialog whose OK opens LoginActivity. E-mail lookups
            // and JSON errors only show the server's message.
            if("PHONE".equals(mAccountType)) {
                JSONArray account_list = tr.getArray("account_list");
                if(account_list == null) {
                    showDialog(ALERT_ERROR_CLOSE, tr.MESSAGE); //show server message
                    return;
                }
                
                String message;
                int count = account_list.length();
                message = getString(R.string.find_account_alert_phone_response0);
                for(int i = 0; i < count; i ++) {
                    JSONObject object = account_list.getJSONObject(i);
                    String account = JSONUtil.getSafeString(object, "account");
                    message = message + "\n" + account;
                }
                message = message + getString(R.string.find_account_alert_phone_response1);
                
                showDialog(ALERT_ACCOUNT_PHONE_RESPONSE, message); //show found accounts
            } else {
                showDialog(ALERT_ERROR_CLOSE, tr.MESSAGE); //show server message;
            }
        }catch (JSONException e){
            e.printStackTrace();
            showDialog(ALERT_ERROR_CLOSE, tr.MESSAGE); //show server message
        }
    }

    /**
     * Fills the code field from the received SMS and runs the same checks as the confirm button,
     * so a matching code starts the lookup without a tap.
     */
    @Override
    public void onSms(String cert_number) {
        
        mCertEdit.setText(cert_number);
        onConfirm();
    }
}
