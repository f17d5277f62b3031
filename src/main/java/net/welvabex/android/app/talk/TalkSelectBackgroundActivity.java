/*
 * Shows a grid of chat background images fetched by the SYST0006 request and returns the chosen
 * image's resource id to the caller. setUpView builds the title bar and grid, then sends the
 * request. notifyListenedTransaction routes the reply to notifyListenedSYST0006, which appends the
 * BACKGROUND items to the adapter's JSON list. Tapping a cell or its check button stores that
 * position in mCheckIndex and redraws, and the right title-bar button then finishes with RESULT_OK
 * and the chosen item's first resource_id as the selectId extra.
 */
package net.welvabex.android.app.talk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.ElementView;
import net.welvabex.android.app.widget.TitleBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkSelectBackgroundActivity extends Base {

	TitleBar mTitlebar;
	private GridView mGridView;
	private TalkSelectBackgroundAdapter mTalkSelectBackgroundAdapter;
	/**
	 * Position of the chosen cell in the adapter list; -1 means nothing is chosen, which keeps the
	 * complete button from doing anything.
	 */
	int mCheckIndex;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talk_select_background);
		setUpView();
	}
	
	 public void setUpView(){
		 // Reset before the grid is built so that no cell draws as selected until the user picks
		 // one.
		 mCheckIndex = -1;
		 mTitlebar = (TitleBar)findViewById(R.id.title_bar);
		 mTitlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		 mTitlebar.setTitle(getString(R.string.talk_title_background), -1);
		 mTitlebar.setRight(TitleBar.TITLE_BAR_BUTTON_COMPLETE_TYPE, getString(R.string.friend_list_btn_completion), -1);
		 mTitlebar.setBackgroundType(TitleBar.TITLE_BAR_BACKGROUND_PURPLE_TYPE);
		 mTitlebar.setOnTitleClickListener(mTitleClickListener);
		 
		 mGridView = (GridView)findViewById(R.id.talk_background_gridview); 
		 mTalkSelectBackgroundAdapter = new TalkSelectBackgroundAdapter(this);
	     mGridView.setAdapter(mTalkSelectBackgroundAdapter);
	     // A fully transparent selector hides the grid's own press highlight; the choice is shown
	     // through the check button background set in getView.
	     mGridView.setSelector(new ColorDrawable(0x00000000));
	     mGridView.setOnItemClickListener(onTalkSelectBackwgroundClickListener);
	     // Sent only after the adapter is attached, because the reply handler writes straight into
	     // mTalkSelectBackgroundAdapter.
	     performSYST0006();
	}
	
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
		@Override
		public void onTitleClick(View v, int viewType, int type) {
			if(viewType == TitleBar.TITLE_BAR_LEFT){
				finish();
			}
			// While mCheckIndex is still -1, pressing complete is ignored and the screen stays
			// open.
			if(viewType == TitleBar.TITLE_BAR_RIGHT && mCheckIndex > -1){
				JSONObject object = (JSONObject) mTalkSelectBackgroundAdapter.getItem(mCheckIndex);
				Intent data = getIntent();
				
				try{
					// Only the first entry of the item's resource_list is used. If that index
					// cannot be read, the JSONException is caught below and the activity stays
					// open without a result.
					data.putExtra("selectId", JSONUtil.getSafeString((JSONObject)JSONUtil.getSafeArray(object, "resource_list").get(0), "resource_id"));
					// The launching intent is reused, so the caller gets its own extras back plus
					// selectId.
					setResult(RESULT_OK, data);
					finish();
				}catch(JSONException e) {
					e.printStackTrace();
				}
			}
			}
	};
	
	/**
	 * Reads back the Integer position that getView stored as the button's tag; for example, a tag
	 * of 3 selects the fourth cell. Redrawing then moves the "on" mark to that cell.
	 */
	public void onCheckClick(View v){
		mCheckIndex = Integer.parseInt(v.getTag().toString());
		mTalkSelectBackgroundAdapter.notifyDataSetChanged();
	}
	
    private AdapterView.OnItemClickListener onTalkSelectBackwgroundClickListener = new AdapterView.OnItemClickListener() {
    	 @Override
	     public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    		 // Gives a tap on the cell itself the same effect as onCheckClick.
    		 mCheckIndex = position;
    		 mTalkSelectBackgroundAdapter.notifyDataSetChanged();
	     }
    };
	
	
    public class TalkSelectBackgroundAdapter extends BaseAdapter{
        
    	/**
    	 * Filled directly by notifyListenedSYST0006, with one JSONObject per BACKGROUND item in
    	 * reply order.
    	 */
    	public JSONArray mList = new JSONArray();
    	public boolean isPortrait = false;
    	
         private Context mContext;
         LayoutInflater mInfalater;
         
         public TalkSelectBackgroundAdapter(Context context) {
                 this.mContext = context;
                 mInfalater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         }

		@Override
		public int getCount() {
			return mList.length();
		}

		@Override
		public Object getItem(int position) {
            // Returns null for a position that is out of range, because the JSONException is only
            // logged.
            Object ret = null;
			try {
				ret = mList.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
            return ret;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			JSONObject object = null;
			try {
				object = (JSONObject)mList.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			View talkSelectItemView = null;
			
			// A recycled cell is reused as it is, so everything below must overwrite what the
			// previous row set.
			if (convertView == null) {	
				talkSelectItemView = mInfalater.inflate(R.layout.activity_talk_select_background_item, null);
			}
				
			else{
				talkSelectItemView = convertView;
			}
				
				ElementView ev = (ElementView)talkSelectItemView.findViewById(R.id.talk_select_background_image);
        	 
				Button btTalkSelect = (Button)talkSelectItemView.findViewById(R.id.talk_select_background_check_button);
				ev.clear();
				
        	    // Read back by onCheckClick to learn which row's button was pressed.
        	    btTalkSelect.setTag(position);
        	    // A focusable button inside a grid cell would take clicks from the grid, so this
        	    // keeps onItemClick firing for the cell.
        	    btTalkSelect.setFocusable(false);
        	   
        	    String key = null;
        	    String downloadUrl = null;
				try {
					JSONObject resourceObj = (JSONObject)  JSONUtil.getSafeArray(object, "resource_list").get(0);
					key = JSONUtil.getSafeString(resourceObj, "resource_id");
					downloadUrl = JSONUtil.getSafeString(resourceObj, "download_url");
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	    
        	    // If the resource fields could not be read, key and downloadUrl stay null and are
        	    // passed on as null.
        	    ev.setKey(key, downloadUrl);
        	    
        	    // Each redraw gives the fixed "on" drawable only to the cell at mCheckIndex and
        	    // the normal selector to every other cell, so calling notifyDataSetChanged moves
        	    // the mark.
        	    if(position == mCheckIndex){
        	    	btTalkSelect.setBackgroundResource(R.drawable.common_image_button_select_on);
        	    }
        	    else{
        	    	btTalkSelect.setBackgroundResource(R.drawable.common_image_button_select_selector);
        	    }
        	    
			return talkSelectItemView;
		}
    }
    
    ///////////////////////////////////////// transaction setting /////////////////////////////////////////////////////////////////////////
    
 	protected void notifyListenedTransaction(ProcessorProperty property, Transaction tr){
 		super.notifyListenedTransaction(property, tr);

 		// Only a StandardJSONTransaction whose CODE is SYST0006 is handled here; every other
 		// transaction is left to super.
 		if(tr instanceof StandardJSONTransaction){
 			StandardJSONTransaction trans = StandardJSONTransaction.class.cast(tr);

 			if(trans.CODE.equals("SYST0006")){
 				notifyListenedSYST0006(trans);
 			}
 		}
 	}
	
    private void performSYST0006(){   
    	
    	StandardJSONTransaction trans = new StandardJSONTransaction("SYST0006");    
    	String userId = mMyInfo.getUserId();  
    	trans.put("user_id", userId);   
    	// The reply arrives later through notifyListenedTransaction.
    	performBLNoSecure(trans);
    }
    
    
    private void notifyListenedSYST0006(StandardJSONTransaction trans){    
    	try {
    		
    		JSONArray arrayData = trans.getArray("item_list");   	
    		for(int i=0 ; i<arrayData.length() ; i++ ){
    			JSONObject object = arrayData.getJSONObject(i);
    			String category = JSONUtil.getSafeString(object, "category");
    			// Items of other categories are dropped. Kept items are appended, so a second
    			// reply would add to the list instead of replacing it.
    			if(category.equals("BACKGROUND")){
    				mTalkSelectBackgroundAdapter.mList.put(object);
    			}
    		}
    		mTalkSelectBackgroundAdapter.notifyDataSetChanged();   		
    	}catch(Exception e){
    		e.printStackTrace();
    		// The grid is refreshed even after a failure, so items appended before the error still
    		// show.
    		mTalkSelectBackgroundAdapter.notifyDataSetChanged();
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
    	super.onConfigurationChanged(newConfig);
    	GridView list = (GridView)findViewById(R.id.talk_background_gridview);
    	// Uses two columns in portrait and three in landscape; any other orientation value leaves
    	// the column count unchanged.
    	if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
    		list.setNumColumns(2);
    	}
    	else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
    		list.setNumColumns(3);
    	}
    }
}
