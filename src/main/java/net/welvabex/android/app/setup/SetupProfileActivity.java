/*
 * Displays the user's profile from MyInfo and writes single-field edits back to it. refreshProfile
 * copies every MyInfo value into the views. It runs on create, on every resume, after each
 * successful MyInfo update, and when the error dialog is dismissed, so a failed edit reverts to
 * the stored values. Name and memo are sent when their field loses focus (memo also on an editor
 * action), and the permit switch is sent when it moves. Each is sent only if it differs from
 * MyInfo, with a progress dialog that the MyInfo callbacks hide. A recommend code goes out as a
 * SYST0008 transaction, after which MyInfo is reloaded and the recommend section is hidden once
 * the user taps OK.
 */
package net.welvabex.android.app.setup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.ProfileView;
import net.welvabex.android.app.widget.SwitchButton;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.util.StringUtil;

public class SetupProfileActivity extends Base implements MyInfo.MyInfoListener {
	/**
	 * Dialog ids: the name error restores the stored name, the profile error reloads all fields,
	 * close only dismisses, and SYST0008 marks the recommend code as used.
	 */
	private final static int ALERT_ID_ERROR_NAME				= 0x3000;
	private final static int ALERT_ID_ERROR_MYPROFILE			= 0x3001;
	private final static int ALERT_ID_CLOSE						= 0x3002;
	private final static int ALERT_ID_SYST0008					= 0x3003;

	
	private ProfileView mProfileView;
	private TextView mInkView;
	private EditText mNameEditView;
	private EditText mMemoEditView;
	private SwitchButton mPermitView;
	private EditText mRecomEditView;
	
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener(){
		@Override
		public void onTitleClick(View view, int viewType, int type) {
			if(viewType == TitleBar.TITLE_BAR_LEFT) {
				SetupProfileActivity.this.finish();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_profile);
		setUpView();
	}
	@Override
	public void onResume() {
		super.onResume();
		refreshProfile();
	}	
	private void setUpView() {
		// Makes update results from changName, changeMemo and changePermit come back to
		// onMyInfoNotify and onMyInfoError here.
		mMyInfo.setOnMyInfoListener(this);
		
		TitleBar titlebar = (TitleBar)findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.setup_profile_title), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);
		
		mProfileView	= (ProfileView)findViewById(R.id.setup_profile_view);
		mNameEditView	= (EditText)findViewById(R.id.setup_profile_name_edit);
		mMemoEditView	= (EditText)findViewById(R.id.setup_profile_memo_edit);
		mPermitView		= (SwitchButton)findViewById(R.id.setup_profile_account_permit_view);
		mRecomEditView	= (EditText)findViewById(R.id.setup_profile_recommend_edit);
		
		mNameEditView.setOnFocusChangeListener(mNameFocusListener);
		mMemoEditView.setOnFocusChangeListener(mMemoFocusListener);
		
		mMemoEditView.setOnEditorActionListener(mMemoActionListener);
		
		
		mInkView 	 = (TextView)findViewById(R.id.setup_profile_ink_text);
		
		mPermitView.setOnChangeListener(mSwichListener);
		
		// onResume calls refreshProfile too, so on first start the views are filled twice in a
		// row.
		refreshProfile();
	}
	private void refreshProfile() {
		setProfile();
		setInk();
		setName();
		setMemo();
		setPermit();
		setRecommend();
	}
	private void setProfile() {
		String expression_id 	= mMyInfo.getExpressionId();
		String expression_url 	= mMyInfo.getExpressionUrl();
		String account 			= mMyInfo.getAccount();
		String phone_number 	= mMyInfo.getPhoneKeyword();
		String recommend_code 	= mMyInfo.getRecommendCode();
		

		mProfileView.setItemView(expression_id, expression_url);
		mProfileView.setAccount(account);
		mProfileView.setPhoneNumber(phone_number);
		// The ink total is left blank on the profile view and shown instead in mInkView, formatted
		// by setInk.
		mProfileView.setInk("");
		mProfileView.setRecommendd(recommend_code);
	}
	private void setInk() {
		String ink = mMyInfo.getInk();
		// An empty ink value is shown as "0" instead of an empty string.
		if(ink.length() <= 0) {
			ink = "0";
		}
		mInkView.setText(StringUtil.makeStringWithComma(ink));
	}
	private void setName() {
		String value = mMyInfo.getName();
		mNameEditView.setText(value);
		
	}
	private void setMemo() {
		String value = mMyInfo.getMemo();
		mMemoEditView.setText(value);
	}
	

	private void setPermit() {
		String value = mMyInfo.getIdFinding();
		// id_finding is stored as "1" for on and "0" for off, matching changePermit; a non-numeric
		// value makes parseInt throw NumberFormatException.
		mPermitView.setPosition(Integer.parseInt(value));
	}
	private void setRecommend() {
		boolean isResult = false;
		// Only the flag "0" keeps the recommend section visible; "1", any other value or null
		// hides it.
		if("0".equals(mMyInfo.getRecommendFlags())) {
			isResult = false;
		}
		else {
			isResult = true;
		}
		View view = findViewById(R.id.setup_profile_recommend_layout);
		if(isResult) {
			view.setVisibility(View.GONE);
		}
		else {
			view.setVisibility(View.VISIBLE);
		}
	}
	
	
	private View.OnFocusChangeListener mNameFocusListener = new View.OnFocusChangeListener(){
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Saving happens on losing focus, not on each keystroke.
			if(hasFocus == false) {
				changName();
			}
		}
	};
	private void changName() {
		String before = mMyInfo.getName();
		String current = mNameEditView.getText().toString();
		// Compares the untrimmed text but sends the trimmed one, so " Kim" against a stored "Kim"
		// still triggers an update of "Kim".
		if(!before.equals(current)) {
			if(current.trim().length() <= 0) {
				// A blank name is refused; the OK button of this dialog calls setName to put the
				// stored name back.
				showDialog(ALERT_ID_ERROR_NAME, getString(R.string.setup_profile_name_hint));
			}
			else {
				showProgressDialog("");
				mMyInfo.update("name", current.trim());
			}
		}
	}

	private View.OnFocusChangeListener mMemoFocusListener = new View.OnFocusChangeListener(){
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus == false) {
				changeMemo();
			}
		}
	};
	private TextView.OnEditorActionListener mMemoActionListener = new TextView.OnEditorActionListener(){
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			changeMemo();
			// Returning false lets the default handling of the editor action (such as closing the
			// keyboard) still run.
			return false;
		}
	};
	private void changeMemo() {
		String before = mMyInfo.getMemo();
		String current = mMemoEditView.getText().toString();
		// Unlike changName, an empty memo is allowed and sent as an empty string.
		if(!before.equals(current)) {
			showProgressDialog("");
			mMyInfo.update("memo", current.trim());
		}
	}
	
	private SwitchButton.SwitchListener mSwichListener = new SwitchButton.SwitchListener() {
		
		@Override
		public void onChange(int position) {
			changePermit();
		}
	};
	private void changePermit() {
		String before = mMyInfo.getIdFinding();
		// Position 1 maps to "1", and every other position maps to "0".
		String current = (mPermitView.getPosition() == 1) ? "1" : "0";
		if(!before.equals(current)) {
			showProgressDialog("");
			mMyInfo.update("id_finding", current);
		}
	}
	private void onRecommend() {
		String value = mRecomEditView.getText().toString();
		// An empty code only shows the hint, and no transaction is sent.
		if(value.length() <= 0) {
			showDialog(ALERT_ID_CLOSE, getString(R.string.setup_profile_recommend_code_hint));
		}
		else {
			performSYST0008();
		}
	}
	
	private void onEditChar() {
		Intent intent = new Intent(this, SetupItemActivity.class);
		intent.putExtra("ITEM_TYPE", SetupItemActivity.SETUP_ITEM_TYPE_SETTING);
		startActivity(intent);
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		// Managed dialogs are created once per id, so this is a placeholder; onPrepareDialog sets
		// the real message on each show.
		builder.setMessage(" ");
		switch(id) {
		case ALERT_ID_ERROR_NAME:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
	            @Override
				public void onClick(DialogInterface dialog, int whichButton) {
	            	setName();
				}
	        });
			break;
		case ALERT_ID_ERROR_MYPROFILE:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
	            @Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Reloads every field from MyInfo, discarding the edit that failed.
					refreshProfile();
				}
	        });
			break;
		case ALERT_ID_CLOSE:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
	            @Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
	        });
			break;
		case ALERT_ID_SYST0008:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
	            @Override
				public void onClick(DialogInterface dialog, int whichButton) {
	            	// Marks the code as used locally so the section hides at once, without waiting
	            	// for the MyInfo reload.
	            	mMyInfo.setRecommendFlags("1");
	            	setRecommend();
				}
	        });
			break;
		}
		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		String message	= args.getString("MESSAGE");
		
		final CustomDialog customDialog	= (CustomDialog)dialog;
		customDialog.setMessage(message);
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
		case R.id.setup_profile_recommend_button :onRecommend(); break;
		case R.id.profile_edit_button :onEditChar(); break;
		}
	}
	
	
	@Override
	protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction) {
		super.notifyListenedTransaction(property, transaction);
		if(transaction instanceof StandardJSONTransaction) {
			StandardJSONTransaction tr = (StandardJSONTransaction)transaction;
			// Only the SYST0008 reply is handled here; other codes get only the base class
			// handling.
			if(tr.CODE.equals("SYST0008")) {
				notifyListenedSYST0008(tr);
			}
		}
	}
	
	private void performSYST0008() {
		showProgressDialog("");
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0008");
		// Upper-cased before sending, so "ab12c" is submitted as "AB12C".
		String recommend_code = mRecomEditView.getText().toString().toUpperCase();
		tr.put("recommend_code", recommend_code);
		performBLNoSecure(tr);
	}
	private void notifyListenedSYST0008(StandardJSONTransaction tr) {
		showDialog(ALERT_ID_SYST0008, tr.MESSAGE);
		// Reloads MyInfo from the server so the profile reflects the applied recommend code.
		mMyInfo.request();
	}
	

	@Override
	public void onMyInfoError(ProcessorProperty property, TransactionException e) {
		hideProgressDialog();
		// Assumes the failed transaction is a StandardJSONTransaction and shows its server
		// message; OK then reverts all fields through refreshProfile.
		showDialog(ALERT_ID_ERROR_MYPROFILE, ((StandardJSONTransaction)e.getTransaction()).MESSAGE);
	}
	@Override
	public void onMyInfoNotify(StandardJSONTransaction tr) {
		hideProgressDialog();
		// Redraws every field after any successful update, so the views always match the values
		// MyInfo now holds.
		refreshProfile();
	}
	

}
