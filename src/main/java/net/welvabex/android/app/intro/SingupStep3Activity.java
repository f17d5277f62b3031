/*
 * Shows the sign-up terms step. On creation it requests TERM0000 and fills the two text views when
 * the reply arrives; the cancel and agree buttons stay unclickable until then. Either text can be
 * opened in full in TermsActivity. Agreeing requires both check views to be checked; the two ids
 * are then stored with SingupStep4Activity.setSendInfo and SingupStep4Activity starts. The heights
 * of the text views follow the orientation through resize, both at setup and on configuration
 * change.
 */
package net.welvabex.android.app.intro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.IKCheckView;
import net.welvabex.android.app.widget.StepView;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.util.GraphicsUtil;
import net.welvabex.android.util.StringUtil;

/**********************************************************************************************************
 * 회원가입 약관 동의 액티비티
 *  
 **********************************************************************************************************/

public class SingupStep3Activity extends Base
{
    private final static int ALERT_ID_AGREE_ERROR = 0;
    
    /**
     * Ids returned by TERM0000 and forwarded on agree; they stay null until the reply arrives.
     */
    private String mTermsId;
    private String mPersonalId;
    
    /**
     * Contents after the "\\n" replacement, shown inline and passed to TermsActivity.
     */
    private String mTermsStr;
    private String mPersonalStr;
    
    private TextView mTermsContents;
    private TextView mPersonalContents;
    
    private IKCheckView mTermsCheckBox;
    private IKCheckView mPersonalCheckBox;
    
    private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener()
    {
        public void onTitleClick(View view, int leftOrRight, int type)
        {
            // Only the left (back) button closes the screen.
            if (leftOrRight == TitleBar.TITLE_BAR_LEFT)
                finish();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singupstep03);
        setUpView();
        // Called after setUpView, so the views are bound and the buttons disabled before the reply
        // can arrive.
        performTERM0000();
    }
    
    private void setUpView()
    {
        TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);    
        titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
        titlebar.setTitle(getString(R.string.step03_title), -1);
        titlebar.setOnTitleClickListener(mTitleClickListener);
        
        StepView stepView = (StepView) findViewById(R.id.stap_state_view);
        stepView.setStep(2);
        
        mTermsContents = (TextView)findViewById(R.id.step03_terms_contents_text);
        mTermsCheckBox = (IKCheckView)findViewById(R.id.step03_terms_check);
        mTermsCheckBox.setClickEnable(true);
        
        mPersonalContents = (TextView)findViewById(R.id.step03_personal_contents_text);
        mPersonalCheckBox = (IKCheckView)findViewById(R.id.step03_personal_check);
        mPersonalCheckBox.setClickEnable(true);
        
        // Kept unclickable until notifyListenedTERM0000 has loaded the terms and their ids.
        findViewById(R.id.step03_cancel_btn).setClickable(false);
        findViewById(R.id.step03_agree_btn).setClickable(false);
        
        String version = getVersionName();
        String copyRight = getString(R.string.toontalk_copyright) + version;
        TextView view = (TextView) findViewById(R.id.copyright_text);
        view.setText(copyRight);
        
        // Applies the layout for the starting orientation; later changes arrive through
        // onConfigurationChanged.
        boolean isportrait = GraphicsUtil.getDisplayOrientation(this) == Configuration.ORIENTATION_PORTRAIT;
        
        resize(isportrait);
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage(" ");
        // The placeholder message is replaced in onPrepareDialog each time the dialog is shown.
        switch (id)
        {
            case ALERT_ID_AGREE_ERROR:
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
    
    public void onButtonClick(View view)
    {
        int id = view.getId();
        
        switch (id)
        {
            case R.id.step03_terms_btn:
                onTerms();
                break;
            case R.id.step03_personal_info_btn:
                onPersonal();
                break;
            case R.id.step03_cancel_btn:
                onCancel();
                break;
            case R.id.step03_agree_btn:
                onAgree();
                break;
            default:
                break;
        }
    }
    
    private void onTerms()
    {
        Intent intent = new Intent(this, TermsActivity.class);
        intent.putExtra("title", getString(R.string.step03_terms));
        // If tapped before the TERM0000 reply, this extra is null.
        intent.putExtra("contents", mTermsStr);
        startActivity(intent);
    }
    
    private void onPersonal()
    {
        Intent intent = new Intent(this, TermsActivity.class);
        intent.putExtra("title", getString(R.string.step03_personal_info));
        intent.putExtra("contents", mPersonalStr);
        startActivity(intent);
    }
    
    private void onCancel()
    {
        finish();
    }
    
    private void onAgree()
    {
        // Both boxes must be checked; if either is unchecked, the error dialog shows and no ids
        // are stored.
        if(!mTermsCheckBox.isCheck() || !mPersonalCheckBox.isCheck()){
            String message = getString(R.string.step03_alert_error_agree);
            showDialog(ALERT_ID_AGREE_ERROR, message);
        }else{
            SingupStep4Activity.setSendInfo(this, "send_terms_id", mTermsId);
            SingupStep4Activity.setSendInfo(this, "send_personal_id", mPersonalId);
            
            Intent intent = new Intent(this, SingupStep4Activity.class);
            startActivity(intent);
        }
    }
    
    private void resize(boolean isportrait)
    {
        // A single LayoutParams object, taken from the terms view, is changed and assigned to both
        // text views.
        LinearLayout.LayoutParams terms = (LinearLayout.LayoutParams) mTermsContents.getLayoutParams();
        if (isportrait)
        {
            // Portrait sets height 0 with weight 1, so the two views split the remaining space in
            // the LinearLayout.
            terms.height = 0;
            terms.weight = 1f;
            mTermsContents.setLayoutParams(terms);
            mPersonalContents.setLayoutParams(terms);
        }
        else    
        {
            // Landscape uses a fixed 70dp height with no weight.
            terms.height = GraphicsUtil.makeDipToPixel(this, 70);
            terms.weight = 0f;
            mTermsContents.setLayoutParams(terms);
            mPersonalContents.setLayoutParams(terms);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Orientations other than landscape and portrait leave the layout as it is.
        switch (newConfig.orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
            {
                resize(false);
                break;
            }
            
            case Configuration.ORIENTATION_PORTRAIT:
            {
                resize(true);
                break;
            }
        }
    }

    @Override
    protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction)
    {
        super.notifyListenedTransaction(property, transaction);
        
        // Only TERM0000 is handled here; other codes go only to the base class.
        if (transaction instanceof StandardJSONTransaction)
        {
            StandardJSONTransaction tr = (StandardJSONTransaction) transaction;
            
            // TERM0000 : 약관 정보 요청
            if (tr.CODE.equals("TERM0000"))
                notifyListenedTERM0000(tr);
        }
    }
    
    /**
     * TERM0000 : 약관 정보 요청
     * 
     * request
     * -------------------------------------------------------------------------------------------
     * CODE : "TERM0000"
     * 
     * response
     * -------------------------------------------------------------------------------------------
     * CODE : TERM0000
     * TERMS_ID : 이용약관 아이디
     * TERMS_CONTENTS : 이용약관 내용
     * PERSONAL_ID : 개인정보취급방침 아이디
     * PERSONAL_CONTENTS : 개인정보취급방침 내용
     *
     */
    
    private void performTERM0000()
    {
        // The progress dialog is hidden in notifyListenedTERM0000.
        showProgressDialog("");
        
        StandardJSONTransaction tr = new StandardJSONTransaction("TERM0000");
        
        performBLNoSecure(tr);
    }
    
    private void notifyListenedTERM0000(StandardJSONTransaction tr)
    {
     hideProgressDialog();
        
        // Enables the buttons that setUpView disabled, now that the ids exist.
        findViewById(R.id.step03_cancel_btn).setClickable(true);
        findViewById(R.id.step03_agree_btn).setClickable(true);
        
        mTermsId = tr.getString("terms_id");
        // Turns the two-character sequence backslash-n into a real newline, so "a\\nb" shows as
        // two lines.
        mTermsStr = StringUtil.replace(tr.getString("terms_contents"), "\\n", "\n");
        mPersonalId = tr.getString("personal_id");
        mPersonalStr = StringUtil.replace(tr.getString("personal_contents"), "\\n", "\n");
        
        mTermsContents.setText(mTermsStr);
        mPersonalContents.setText(mPersonalStr);
    }
}
