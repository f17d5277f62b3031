/*
 * Shares a chat by email through the system chooser, using a JSON object passed as the "datas"
 * string extra. setUpView parses that extra into mObject, which both send paths read.
 * onButtonClick picks a text-only share or one that also attaches the files listed in mObject.
 * Each path writes its text to a .txt file under the app's temp folder and attaches that file as a
 * file Uri.
 */
package net.welvabex.android.app.talk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.fenvedex.android.util.JSONUtil;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkSendEmailActivity extends Base {

	TitleBar mTitlebar;
	/**
	 * Stays null if the "datas" extra is not valid JSON, because the JSONException is only logged.
	 */
	JSONObject mObject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talk_send_email);
		setUpView();
	}
	
	 public void setUpView(){
		 mTitlebar = (TitleBar)findViewById(R.id.title_bar);
		 mTitlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);

		 mTitlebar.setTitle(getString(R.string.talk_title_email), -1);
		 mTitlebar.setBackgroundType(TitleBar.TITLE_BAR_BACKGROUND_PURPLE_TYPE);
		 mTitlebar.setOnTitleClickListener(mTitleClickListener);
		 Intent intent = getIntent();
		 Bundle bundle = intent.getExtras();
		    try {
				mObject = new JSONObject(bundle.getString("datas"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
}
	
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
		@Override
		public void onTitleClick(View v, int viewType, int type) {
			if(viewType == TitleBar.TITLE_BAR_LEFT){
				finish();
			}
		}
	};
	
	public void onButtonClick(View v) {
		int buttonId = v.getId();
		 switch ( buttonId )
         {
             case R.id.talk_send_email_text_btn:
     		sendText();
                 break;
             case R.id.talk_send_email_all_btn:
                 sendAll();
                 break;
             default :
                 break;
         }
	}
	
	private void sendText(){
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The subject is the chat's name followed by the email title string.
		intent.putExtra(Intent.EXTRA_SUBJECT, JSONUtil.getSafeString(mObject, "name") + getString(R.string.talklist_email_title));
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, "");
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.talklist_email_content_00) + "\n\n" + JSONUtil.getSafeString(mObject, "sender"));
//		get saved path
		String path =mStatus.getFilePath()+ "temp/";
		// Both send paths use this same name, so each share overwrites the previous temp file for
		// that chat.
		String FILENAME =mStatus.getFilePath()+ "temp/" + JSONUtil.getSafeString(mObject, "name") + getString(R.string.talklist_email_title) +".txt";
		
	    try {
	    	File filepath = new File(path);
	    	 // The result of mkdirs is not checked; a folder that could not be created shows up as
	    	 // an IOException from FileOutputStream below.
	    	 if ( !filepath.exists() )
		     {
		         filepath.mkdirs();
		     } 
		    	File savedFile = new File(FILENAME);
		    	 FileOutputStream fos = new FileOutputStream(savedFile);
			     try {
			    	 // The text is encoded with the platform default charset, which is UTF-8 on
			    	 // Android.
			    	 fos.write(JSONUtil.getSafeString(mObject, "textdata").getBytes());
			     } finally {
			    	 fos.close();
			     }
		 } catch (IOException e) {
			e.printStackTrace();
		 }

	     // The Uri is built even if the write failed, so the chooser may receive a missing or
	     // stale file.
	     File file = new File(FILENAME);
	     Uri uri = Uri.fromFile(file);
	     intent.putExtra("android.intent.extra.STREAM",uri);
		    
	     this.startActivity(Intent.createChooser(intent, "Send email"));
	     // Passing zero for both animations turns off the transition into the chooser.
	     overridePendingTransition(0,0);
	}
	
	private void sendAll(){
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				intent.putExtra(Intent.EXTRA_SUBJECT, JSONUtil.getSafeString(mObject, "name") + getString(R.string.talklist_email_title));
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_EMAIL, "");
				// Unlike sendText, the body adds a second content string before the sender.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.talklist_email_content_00) + getString(R.string.talklist_email_content_01) + "\n\n" + JSONUtil.getSafeString(mObject, "sender"));
				// Here the text comes from alldata's "text" field, and the attachments come from
				// alldata's "datas" array, where each entry has a "path".
				JSONObject object = JSONUtil.getSafeObject(mObject, "alldata");
//		get saved path
		String path =mStatus.getFilePath()+ "temp/";
		String FILENAME = mStatus.getFilePath()+ "temp/" + JSONUtil.getSafeString(mObject, "name") + getString(R.string.talklist_email_title) +".txt";
		ArrayList< Uri > uris = new ArrayList< Uri >();
	    try {
	    	File filepath = new File(path);
	    	 if ( !filepath.exists() )
		     {
		         filepath.mkdirs();
		     } 
		    	 File savedFile = new File(FILENAME);
		    	 FileOutputStream fos = new FileOutputStream(savedFile);
			     try {
			    	 fos.write(JSONUtil.getSafeString(object, "text").getBytes());
			     } finally {
			    	 fos.close();
			     }
		 } catch (IOException e) {
			e.printStackTrace();
		 }	     
	    File file = new File(FILENAME);
	     Uri uri = Uri.fromFile(file);
	     // The text file goes first in the list, then each data path in array order. An entry that
	     // fails is logged and skipped, so the rest are still attached.
	     uris.add(uri);
	     JSONArray array = JSONUtil.getSafeArray(object, "datas");
	     for(int i = 0; i  < array.length(); i++){
				JSONObject dObject;
				try {
					dObject = array.getJSONObject(i);
					Uri uri2 = Uri.fromFile(new File(JSONUtil.getSafeString(dObject, "path")));
					uris.add(uri2);
					
				} catch (Exception e) {
					LogUtil.LOGE(e.getMessage());
					e.printStackTrace();
				}
	     }

	     
	     // ACTION_SEND_MULTIPLE expects the whole Uri list under the stream extra key.
	     intent.putParcelableArrayListExtra("android.intent.extra.STREAM",uris);
	     this.startActivity(Intent.createChooser(intent, "Send email"));
	     overridePendingTransition(0,0);
	}
}
