/*
 * Shows the resources of one item in a grid. The item is read as JSON from the "data" extra. For
 * TELLER and BACKGROUND items, tapping a resource sends SYST0023 with the item id and the resource
 * id. The reply saves the server message and calls mMyInfo.request(). Because this activity is
 * registered as the MyInfo listener, that refresh ends in onMyInfoNotify, which shows the saved
 * message, or in onMyInfoError. The progress dialog stays up through both requests. The message
 * dialog's OK finishes with RESULT_OK, so the list screen fetches its items again.
 */
package net.welvabex.android.app.setup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.ElementBgView;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupItemDetailActivity extends Base implements MyInfo.MyInfoListener {

	/**
	 * Dialog ids. The CLOSE OK button only dismisses the dialog, while the RESPONSE OK button
	 * returns RESULT_OK and finishes.
	 */
	private final static int ALERT_ID_CLOSE		= 0x3000;
	private final static int ALERT_ID_RESPONSE	= 0x3001;
	
	private JSONObject mRespons;
	private Vector<Object> mDatas = new Vector<Object>();
    private DetailAdapter mAdapter;
    /**
     * Set from the category in init. It controls whether taps send SYST0023 and whether each
     * cell's selector image is shown.
     */
    private boolean mSelectedable;
    
    /**
     * Holds the SYST0023 reply message until the MyInfo refresh finishes and the dialog shows it.
     */
    private String mMessage = "";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_item_detail);
		
		init();
		setUpView();
	}

	/**
	 * 각종 상태정보 초기화
	 */
	private void init(){
        // Registered before any request, so the refresh started after SYST0023 reports back to
        // this activity.
        mMyInfo.setOnMyInfoListener(this);
		
		try {
			Bundle extras = getIntent().getExtras();
			if(extras!=null){
				mRespons = new JSONObject(extras.getString("data"));
			}
			
			// getJSONArray throws when resource_list is missing. The catch then skips the category
			// check, leaving mSelectedable false and the grid empty.
			JSONArray resource_list = mRespons.getJSONArray("resource_list");

			int size = resource_list.length();
			for (int i = 0; i < size; i++) {
				JSONObject o = resource_list.getJSONObject(i);
				
				mDatas.addElement(o);
			}
			
			String category = mRespons.getString("category");
			// The list screen opens this activity for TELLER and BACKGROUND, both selectable.
			if(category.equals("TELLER") || category.equals("BACKGROUND")){
				mSelectedable = true;
			}else{
				mSelectedable = false;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void setUpView(){
		TitleBar titlebar = (TitleBar)findViewById(R.id.title_bar);
        titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
        titlebar.setTitle(getString(R.string.setup_item_title), -1);
        titlebar.setOnTitleClickListener(mTitleClickListener);
        
        TextView nameText = (TextView)findViewById(R.id.setup_item_detail_name_text);
        TextView subNameText = (TextView)findViewById(R.id.setup_item_detail_sub_name_text);
        
        String name = JSONUtil.getSafeString(mRespons, "name");
        String description = JSONUtil.getSafeString(mRespons, "description");
        
        nameText.setText(name);
        // The description contains literal backslash-n sequences, which are turned into real line
        // breaks.
        subNameText.setText(StringUtil.replace(description, "\\n", "\n"));

        mAdapter = new DetailAdapter(); 
		GridView grid = (GridView)findViewById(R.id.setup_item_detail_list);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(mItemClickListener);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		
		// 메세지
		builder.setMessage(" ");

		// 버튼, 리스너 SET
		switch (id) {
		case ALERT_ID_CLOSE:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			break;
		case ALERT_ID_RESPONSE: 
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Hands back the intent this activity was started with. The caller checks only
					// the result code and the request code.
					Intent intent = getIntent();
					
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			break;
		default :
			break;
		}
		
		return builder.create();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// The message comes from the showDialog(int, String) helper below, which always supplies
		// it.
		String message = args.getString("MESSAGE");
		((CustomDialog)dialog).setMessage(message);
		
		super.onPrepareDialog(id, dialog, args);
	}
	
	private void showDialog(int id, String message) {
		Bundle args = new Bundle();
		args.putString("MESSAGE", message);
		
		// Activity.showDialog(int, Bundle) passes args on to onPrepareDialog.
		showDialog(id, args);
	}
	
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
		public void onTitleClick(View view, int viewType, int type) {
			switch (viewType) {
			case TitleBar.TITLE_BAR_LEFT:
				finish();
				break;
			}
		}
	};
	
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Items that cannot be selected ignore taps.
			if(mSelectedable){
				
				String item_id = JSONUtil.getSafeString(mRespons, "item_id");
				String resource_id = JSONUtil.getSafeString((JSONObject)mDatas.elementAt(position), "resource_id");
				
				performSYST0023(item_id, resource_id);
			}
		}
	};	

	@Override
	protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction) {
		super.notifyListenedTransaction(property, transaction);
		
		if (transaction instanceof StandardJSONTransaction) {
			StandardJSONTransaction tr = (StandardJSONTransaction)transaction;
			
			if (tr.CODE.equals("SYST0023")) {
				notifyListenedSYST0023(tr);
			}
		}
	}
	
	private void performSYST0023(String item_id, String resource_id){
		showProgressDialog("");
		
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0023");
		tr.put("item_id", item_id);
		tr.put("resource_id", resource_id);
		
		performBLNoSecure(tr);
	} 
	
	private void notifyListenedSYST0023(StandardJSONTransaction tr){
		// The progress dialog stays open. The server message is shown only after the MyInfo
		// refresh answers.
		mMessage = tr.MESSAGE;
		mMyInfo.request();
	}
	
	@Override
	public void onMyInfoError(ProcessorProperty property, TransactionException e) {
		hideProgressDialog();
		
		showErrorDialog(e);
	}

	@Override
	public void onMyInfoNotify(StandardJSONTransaction tr) {
		hideProgressDialog();
		
		showDialog(ALERT_ID_RESPONSE, mMessage);
	}
	
	class DetailAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (mDatas.size() == 0) ? 0 : mDatas.size();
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
			// A recycled cell is reused; only a new one is inflated.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.cell_setup_item_detail, null);
			}
			
			JSONObject obj = (JSONObject)mDatas.get(position);

			ImageView selector = (ImageView)view.findViewById(R.id.setup_item_full_detail_selector);
			
			// The resource id becomes the element key and download_url becomes its image URL.
			String item_id = JSONUtil.getSafeString(obj, "resource_id");
			String thumbnail = JSONUtil.getSafeString(obj, "download_url");
			
			setItemView(view, position, item_id, thumbnail);
			
			// The selector image appears on every cell when the item is selectable, and on none
			// otherwise.
			if(mSelectedable){
				selector.setVisibility(View.VISIBLE);
			}else{
				selector.setVisibility(View.GONE);
			}
			
			return view;
		}

		private void setItemView(View view, int position, String expression_id, String expression_url) {
			ElementBgView element = (ElementBgView)view.findViewById(R.id.cell_item_detail_item);
			element.setKey(expression_id, expression_url);
		}
	}
}
