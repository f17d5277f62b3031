/*
 * Shows one received gift. It reads a JSON record string and a list position from the launching
 * intent's extras, fills the title bar, gift title, sender view and message, and shows each entry
 * of "data_list" in a grid through the inner adapter. The receive button is disabled when
 * "accept_flags" is "0". Pressing it sends a MAIL0001 transaction carrying "mail_id". When the
 * base class reports that transaction back, the user info is refreshed and a dialog shows the
 * server's message; its OK returns RESULT_OK with the position to the caller.
 */
package net.welvabex.android.app.setup;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.ElementBgView;
import net.welvabex.android.app.widget.RemoteImageBgView;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 선물상세 **/
public class SetupGiftDetailActivity extends Base {
	
	/**
	 * Dialog id used both by onCreateDialog and by notifyListenedMAIL0001; this dialog ends the
	 * screen with a result.
	 */
	private static final int ALERT_ID_USE_MAIL = 0x3000; // 선물수령
	
	/**
	 * Whole gift record parsed from the "data" extra; the view setup, the accept-flag check and
	 * the MAIL0001 request all read fields from it.
	 */
	private JSONObject mRespons;
	/**
	 * Position received from the caller, handed back unchanged in the result intent.
	 */
	private int mPosition;
	private DetailAdapter mAdapter;
	/**
	 * True when "accept_flags" is "0", which is the case where the button is shown dim and
	 * disabled.
	 */
	private boolean mUsing = false;

	/**
	 * Items of "data_list" in their original order; the adapter reads them by position and casts
	 * each one to JSONObject.
	 */
	private Vector<Object> mDatas = new Vector<Object>();
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_gift_detail);
		
		// init has to run before setUpView, because the views read mRespons and the adapter reads
		// mDatas.
		init();
		setUpView();
	}
	
	private void init(){
		// 데이터 가져오기
		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				mRespons = new JSONObject(bundle.getString("data"));
				mPosition = bundle.getInt("position");
			}
			
			// data_list
			JSONArray data_list = mRespons.getJSONArray("data_list");
			// Each array element is appended to mDatas; if parsing fails partway, the exception is
			// printed and mDatas keeps the items gathered before the failure.
			int count = data_list.length();
			JSONObject  object;
			for (int i = 0; i < count; i++) {
				object = data_list.getJSONObject(i);
				mDatas.addElement(object);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void setUpView(){
		// 타이틀
		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		// Back button on the left; its clicks reach mTitleClickListener, which closes the screen
		// without a result.
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.setup_gift_title), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);
		
		// 선물제목
		TextView titleView = (TextView)findViewById(R.id.setup_gift_detail_title_text);
		titleView.setText(JSONUtil.getSafeString(mRespons, "title"));
		
		// 보내는사람
		String sender_expression_id = JSONUtil.getSafeString(mRespons, "sender_expression_id");
		String sender_expression_url = JSONUtil.getSafeString(mRespons, "sender_expression_url");
		ElementBgView element = (ElementBgView)findViewById(R.id.setup_gift_detail_sender_view);
		element.setKey(sender_expression_id, sender_expression_url);
		
		// 메세지
		TextView messageView = (TextView)findViewById(R.id.setup_gift_detail_sender_message_text);
		// The message carries literal backslash-n pairs, which are turned into real line breaks,
		// so a text of Hi, backslash, n, Thanks shows on two lines.
		messageView.setText(StringUtil.replace(JSONUtil.getSafeString(mRespons, "message"), "\\n", "\n"));
		
		// 리스트
		mAdapter = new DetailAdapter();
		GridView grid = (GridView)findViewById(R.id.setup_gift_detail_list);
		grid.setAdapter(mAdapter);
		
		// 선물수령하기 버튼 
		setAcceptFlags();
	}
	
	private void setAcceptFlags(){
		String text;
		int resId, textColor;
		
		Button acceptBtn = (Button)findViewById(R.id.setup_gift_detail_use_button);
		// Only the exact string "0" counts as already received. For example, "0" gives the dim
		// purple background and a disabled button, while "1" gives the light purple selector and
		// an enabled one; the text is white in both cases.
		mUsing = JSONUtil.getSafeString(mRespons, "accept_flags").equals("0");
		
		if(mUsing){
			text = getString(R.string.setup_gift_detail_useing);
			resId = R.drawable.common_image_button_purple_dim;
			textColor = Color.WHITE;
			acceptBtn.setClickable(false);
			acceptBtn.setEnabled(false);
		}else{
			text = getString(R.string.setup_gift_detail_use);
			resId = R.drawable.common_image_button_light_purple_selector;
			textColor = Color.WHITE;
			acceptBtn.setClickable(true);
			acceptBtn.setEnabled(true);
		}
		acceptBtn.setText(text);
		acceptBtn.setBackgroundResource(resId);
		acceptBtn.setTextColor(textColor);
	}
	
	
	/** 선물사용하기 */
	private void onUse(){
		// The request is only sent here; the reply is handled in notifyListenedTransaction.
		performMAIL0001();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		// The message is a placeholder, because onCreateDialog runs once per id; the real text is
		// set in onPrepareDialog each time the dialog is shown.
		builder.setMessage(" ");
		
		switch (id) {
		case ALERT_ID_USE_MAIL:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The launching intent is reused as the result, so its extras go back to the
					// caller together with the position.
					Intent intent = getIntent();
					intent.putExtra("position", mPosition);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
			break;
		}

		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// args is expected to carry "MESSAGE", as put there by the two-argument showDialog below.
		String message = args.getString("MESSAGE");
		CustomDialog customDialog = (CustomDialog) dialog;
		customDialog.setMessage(message);
		super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * Wraps the text in a bundle under "MESSAGE" so that onPrepareDialog can read it.
	 */
	private void showDialog(int id, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("MESSAGE", message);
		showDialog(id, bundle);
	}
	
	/***************************************************************************
	 * 
	 * BUTTON CLICK
	 * 
	 **************************************************************************/
	/** 선물수령하기 클릭 */
	public void onButtonClick(View view) {
		// Only the receive button is handled; clicks with any other id are ignored.
		switch (view.getId()) {
		case R.id.setup_gift_detail_use_button:
			onUse();
			break;
		}
	}
	
	/***************************************************************************
	 * 
	 * TITLE
	 * 
	 **************************************************************************/
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
		public void onTitleClick(View v, int viewType, int type) {
			// Any button on the TITLE_BAR_LEFT side closes the screen without a result.
			if (viewType == TitleBar.TITLE_BAR_LEFT) {
				finish();
			}
		}
	};
	
	

/***************************************************************************
* 
* TRANSACTANION
* 
**************************************************************************/
	@Override
	protected void notifyListenedTransaction(ProcessorProperty processorProperty, Transaction param) {
		// The base handling runs first. After that, only a StandardJSONTransaction whose CODE is
		// "MAIL0001" is passed on; every other reply is left alone here.
		super.notifyListenedTransaction(processorProperty, param);

		if (param instanceof StandardJSONTransaction &&
			((StandardJSONTransaction) param).CODE.equals("MAIL0001")) {
				StandardJSONTransaction tr = (StandardJSONTransaction) param;
				notifyListenedMAIL0001(tr);
		}
	}
	
	/** 선물수령 요청 MAIL0001 */
	private void performMAIL0001(){
		StandardJSONTransaction tr = new StandardJSONTransaction("MAIL0001");
		tr.put("mail_id", JSONUtil.getSafeString(mRespons, "mail_id"));
		// The record's mail_id is the only parameter, and the reply comes back through
		// notifyListenedTransaction.
		performBLNoSecure(tr);
	}
	
	private void notifyListenedMAIL0001(StandardJSONTransaction tr){
		// mMyInfo from the base class is asked to request fresh data before the server's message
		// is shown; the dialog's OK then finishes the screen with RESULT_OK.
		mMyInfo.request();
		showDialog(ALERT_ID_USE_MAIL, tr.MESSAGE);
	}
	
/***************************************************************************
* 
* LIST
* 
**************************************************************************/
	class DetailAdapter extends BaseAdapter{
		/**
		 * These values select the cell layout: DEFAULT uses a remote thumbnail cell and ETC uses a
		 * local icon with an amount. getViewTypeCount returns 2 to match them.
		 */
		static final int GIFT_DEFAULT_TYPE = 0;
		static final int GIFT_ETC_TYPE = 1;
		
		@Override
		public int getCount() {
			// Evaluates to mDatas.size() in every case, including 0.
			return mDatas.size() == 0 ? 0 : mDatas.size();
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			String type = JSONUtil.getSafeString((JSONObject)mDatas.get(position), "type");
			// "CASH" and "INK" get the local icon cell; every other type, including unknown or
			// missing ones, gets the remote thumbnail cell.
			if(type.equals("CASH") || type.equals("INK"))return GIFT_ETC_TYPE;
			else return GIFT_DEFAULT_TYPE; 
		}

		@Override
		public Object getItem(int position) {
			return mDatas.elementAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// The type is worked out first, because it decides both which layout to inflate and
			// which binder runs. Since getItemViewType is overridden, a recycled convertView
			// passed in already has the layout for this type.
			int itemType = getItemViewType(position);
			
			// inflate
			if(view == null){
				if(itemType == GIFT_DEFAULT_TYPE){ 
					view = getLayoutInflater().inflate( R.layout.cell_setup_gift_detail_remote_type, null);
				}else if(itemType == GIFT_ETC_TYPE){
					view = getLayoutInflater().inflate( R.layout.cell_setup_gift_detail_image_type, null);
				}
			}
			
			// Binding runs for both new and recycled views, so every field shown is rewritten for
			// the current position.
			if(itemType == GIFT_DEFAULT_TYPE){
				setRemoteType(view, position);
			}else if(itemType == GIFT_ETC_TYPE){
				setImageType(view, position);
			}
			
			return view;
		}
		
		private void setRemoteType(View view, int position){			
			JSONObject object = (JSONObject)mDatas.get(position);
			String type = JSONUtil.getSafeString(object, "type");
			String thumbnail_url = JSONUtil.getSafeString(object, "thumbnail_url");
			
			RemoteImageBgView remote = (RemoteImageBgView)view.findViewById(R.id.cell_gift_detail_item);
			// The thumbnail is downloaded from the item's URL, and its bottom strip shows the
			// localized type label in yellow.
			remote.download(thumbnail_url);
			remote.setLineType(RemoteImageBgView.REMOTE_BG_VIEW_LINE_TYPE_BLACK);
			remote.setBottom(true, RemoteImageBgView.REMOTE_BG_VIEW_BOTTOM_TYPE_GRAY, getType(type), Color.YELLOW);
		}
		
		private void setImageType(View view, int position){
			JSONObject object = (JSONObject)mDatas.get(position);
			String type = JSONUtil.getSafeString(object, "type");
			// The "amount" field is shown through StringUtil.makeStringWithComma.
			String price = JSONUtil.getSafeString(object, "amount");
			
			//뷰
			ImageView imageView = (ImageView)view.findViewById(R.id.gift_detail_etc_view);
			TextView priceView = (TextView)view.findViewById(R.id.gift_detail_etc_price_view);
			TextView typeView = (TextView)view.findViewById(R.id.gift_detail_etc_bottom_text);
			
			// image
			if(type.equals("INK")){
				imageView.setImageResource(R.drawable.common_gift_icon_ink);
			}else if(type.equals("CASH")){
				imageView.setImageResource(R.drawable.common_gift_icon_cash);
			}
			
			// text
			priceView.setText(StringUtil.makeStringWithComma(price));
			typeView.setText(getType(type));
			typeView.setTextColor(Color.YELLOW);
		}
		
		/**
		 * Maps a type code to its label; an unknown code returns an empty string, so the label is
		 * left blank. For example, "BALLOON" gives the bubble string.
		 */
		private String getType(String type){
			String text = "";
			
			if("TELLER".equals(type)){          // 캐릭터
				text = getString(R.string.setup_gift_detail_character);
				
			}else if("BACKGROUND".equals(type)){    // 배경
				text = getString(R.string.setup_gift_detail_background);
				
			}else if("BALLOON".equals(type)){    // 말풍선
				text = getString(R.string.setup_gift_detail_bubble);
				
			}else if("CUT_ACTION".equals(type)){    // 효과
				text = getString(R.string.setup_gift_detail_effect);
				
			}else if("INK".equals(type)){    // 잉크
				text = getString(R.string.setup_gift_detail_ink);
				
			}else if("CASH".equals(type)){    // 캐시
				text = getString(R.string.setup_gift_detail_cash);
			}
			
			return text;
		}
	}
	
}
