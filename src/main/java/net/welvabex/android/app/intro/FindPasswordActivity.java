/*
 * Collects an e-mail address, sends it in the SYST0017 transaction and shows the server's reply. A
 * blank address opens an error dialog instead of sending. OK on the reply dialog closes the
 * activity, while OK on the error dialog only dismisses it. Dialog text passes through a Bundle
 * into onPrepareDialog, because managed dialogs are built once per id and reused.
 */
package net.welvabex.android.app.intro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.TitleBar;

public class FindPasswordActivity extends Base{

    /**
     * ALERT_ERROR_CLOSE only dismisses; ALERT_ID_SC also finishes the activity after the server
     * reply.
     */
    private static final int ALERT_ERROR_CLOSE                  = 0;
    private static final int ALERT_ID_SC                        = 1;
    
    private EditText mEmailEdit;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_findpassword);
        setUpView();
    }
    
    private void setUpView() {
        
        TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
        titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
        titlebar.setTitle(getString(R.string.login_btn_find_password), -1);
        titlebar.setOnTitleClickListener(mTitleClickListener);
        
        // The only field read later, by onEmail.
        mEmailEdit = (EditText) findViewById(R.id.find_pw_email_edit);
      //copyright set
        String version = getVersionName();
        String copyRight = getString(R.string.toontalk_copyright) + version;
        
        TextView view = (TextView)findViewById(R.id.copyright_text);
        view.setText(copyRight);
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
    
    @Override
    protected Dialog onCreateDialog (int id)
    {
        // Built once per id; only the buttons differ, and onPrepareDialog supplies the text.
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
            
        case ALERT_ID_SC:
            builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                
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
    protected void onPrepareDialog (int id, Dialog dialog, Bundle args){
        
        // Reads the text that showDialog(int, String) stored under "MESSAGE", so the reused dialog
        // shows the current message.
        String message = args.getString("MESSAGE");
        ((CustomDialog)dialog).setMessage(message);
        
        super.onPrepareDialog(id, dialog, args);
    }
    
    private void showDialog(int id, String message) {
        
        Bundle bundle = new Bundle();
        bundle.putString("MESSAGE", message);
        showDialog(id, bundle);
    }
    
    public void onButtonClick(View view) {
        
        int id = view.getId();
        switch(id) {
        case R.id.find_pw_email_btn:
            onEmail();
            break;
        default:
            break;
        }
    }
    
    private void onEmail() {
       
        String message;
        
        String email = mEmailEdit.getText().toString();
        // Only an exactly empty string is refused; whitespace-only input is sent.
        if("".equals(email)) {
            message = getString(R.string.find_pw_email_hint_message);
            showDialog(ALERT_ERROR_CLOSE, message);
        } else {
            performSYST0017(email);
        }
    }
    
/**********************************************************************************
 * Network Method
 **********************************************************************************/
    @Override
    protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction){
        // Replies pass through Base first; only a StandardJSONTransaction with CODE "SYST0017" is
        // handled here.
        super.notifyListenedTransaction(property, transaction);
        if (transaction instanceof StandardJSONTransaction) {
            StandardJSONTransaction tr = (StandardJSONTransaction) transaction;
            if (tr.CODE.equals("SYST0017")) {
                notifyListenedSYST0017(tr);
            } 
        }
    }
    
    /**
     * Shows a progress dialog that notifyListenedSYST0017 hides when the reply arrives, then sends
     * the address with performBLNoSecure.
     */
    private void performSYST0017(String email) {
        showProgressDialog("");
        
        StandardJSONTransaction tr = new StandardJSONTransaction("SYST0017");
        tr.put("email", email);

        this.performBLNoSecure(tr);
    }
    
    private void notifyListenedSYST0017(StandardJSONTransaction tr) {
        hideProgressDialog();
        
        // The server's MESSAGE is shown whatever it says, and OK then closes this screen.
        showDialog(ALERT_ID_SC, tr.MESSAGE);
    }
}
