/*
 * Shows the user's items in two tabs: held items, fetched with SYST0006, and purchased items,
 * fetched with SYST0007. Each request goes out through performBLNoSecure, and its reply comes back
 * in notifyListenedTransaction, which sends it by code to a handler. The handler rebuilds the
 * matching Vector, starts a RemoteImageBgView download for each item, gives the list to that tab's
 * adapter and switches between the list and the empty-list view. Switching tabs reuses the cached
 * Vector and fetches again only when that Vector is empty. Tapping a held item opens a detail
 * screen for a result, and an OK result fetches the held items again.
 */
package net.welvabex.android.app.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.Vector;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.ToontalkMain;
import net.welvabex.android.app.setup.etc.SetupItemPossessionAdapter;
import net.welvabex.android.app.setup.etc.SetupItemPurchaseAdapter;
import net.welvabex.android.app.widget.IKTabHeader;
import net.welvabex.android.app.widget.RemoteImageBgView;
import net.welvabex.android.app.widget.TitleBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupItemActivity extends Base {

	/**
	 * Values for the ITEM_TYPE extra. Only DEFAULT shows the tabs and the move button. Any other
	 * value, including 0 from a missing extra, hides them and uses the profile setup title.
	 */
	public final static int SETUP_ITEM_TYPE_DEFAULT	= 0x2000;
	public final static int SETUP_ITEM_TYPE_SETTING	= 0x2001;
	
	/**
	 * Index of the visible tab (0 held, 1 purchased), matching the tab header indices. Item clicks
	 * are routed on this value.
	 */
	private int mTabType = 0;
	private int mType;
	private ListView mListView; 
	
	private SetupItemPossessionAdapter mPossAdapter;
	private SetupItemPurchaseAdapter mPurAdapter;

	/**
	 * Both Vectors also act as caches: changeTab fetches again only while the tab's Vector is
	 * empty.
	 */
	private Vector<Object> mPossessionDatas = new Vector<Object>();		// 보유중인 아이템
	private Vector<Object> mPurchaseDatas = new Vector<Object>();     	// 구매한 아이템
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_item);
        
        initData();
        setUpView();
        // The held tab is selected first, so the first request is always SYST0006.
        performSYST0006();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request code 0 comes only from the held-item click. The detail screen returns RESULT_OK
    	// after a selection succeeds, so the held list is fetched again to show the change.
    	if (resultCode == RESULT_OK && requestCode == 0) {
    		performSYST0006();
    	}
    }
    
	private void initData() {
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			// Bundle.getInt returns 0 for a missing key, which matches neither type constant.
			mType = extras.getInt("ITEM_TYPE");
		}
	}
	
	private void setUpView() {
		TitleBar titlebar = (TitleBar)findViewById(R.id.title_bar);
        titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
        titlebar.setTitle(getString(R.string.setup_item_title), -1);
        titlebar.setOnTitleClickListener(mTitleClickListener);
        
        IKTabHeader tabHeader = (IKTabHeader)findViewById(R.id.setup_item_tabheader);
        tabHeader.addTabHeader(0, getString(R.string.setup_item_possession_item));
        tabHeader.addTabHeader(1, getString(R.string.setup_item_purchase_item));
        tabHeader.updateLayout();
        // Index 0 matches the initial mTabType and the held adapter set below.
        tabHeader.setSelectIndex(0);
        tabHeader.setOnTabChangeListner(mTabChangeListener);
        
        Button moveButton = (Button)findViewById(R.id.setup_item_move_button);
        if(mType == SETUP_ITEM_TYPE_DEFAULT){
        	titlebar.setTitle(getString(R.string.setup_item_title), -1);
        	tabHeader.setVisibility(View.VISIBLE);
        	moveButton.setVisibility(View.VISIBLE);
        }else{
        	titlebar.setTitle(getString(R.string.setup_profile_setup_title), -1);
        	tabHeader.setVisibility(View.GONE);
        	moveButton.setVisibility(View.GONE);
        }
        
        mPossAdapter = new SetupItemPossessionAdapter(this);
        mPurAdapter = new SetupItemPurchaseAdapter(this);
        
        mListView = (ListView)findViewById(R.id.setup_item_listview);
        mListView.setAdapter(mPossAdapter);
        mListView.setOnItemClickListener(mItemClickListener);
	}
	
	private void changeTab(int type){
		mTabType = type;
		
		// The adapter is detached first so the old tab's rows do not stay visible while a fetch is
		// pending. Either the branch below or the reply handler attaches the right adapter again.
		mListView.setAdapter(null);
		if(type == 0){
			int size = mPossessionDatas.size();
			// An empty cache means nothing has been loaded yet, or the server returned no items.
			// In both cases every switch to the tab requests again and returns without attaching
			// an adapter, because the reply handler does that.
			if(size == 0){
				performSYST0006();
				return;
			}else{
				mListView.setAdapter(mPossAdapter);
				if(mPossessionDatas.size() > 0){
					findViewById(R.id.setup_item_list_nolist).setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.setup_item_list_nolist).setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
				}
			}
		}else{
			int size = mPurchaseDatas.size();
			if(size == 0){
				performSYST0007();
				return;
			}else{
				mListView.setAdapter(mPurAdapter);
				if(mPurchaseDatas.size() > 0){
					findViewById(R.id.setup_item_list_nolist).setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.setup_item_list_nolist).setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
				}
			}
		}
		
		// Each tab switch starts the list at the top.
		mListView.setSelection(0);
	}
	
	public void onButtonClick(View view) {
		// Records the shop tab index with ToontalkMain, then closes this screen.
		ToontalkMain.setMoveTab(ToontalkMain.TAB_SHOP_INDEX);
		finish();
	}
	
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
		@Override
		public void onTitleClick(View view, int viewType, int type) {
			if (viewType == TitleBar.TITLE_BAR_LEFT) {
				finish();
			}
		}
	};
	
	private IKTabHeader.OnTabHeaderChangeListner mTabChangeListener = new IKTabHeader.OnTabHeaderChangeListner() {

		@Override
		public void onTabChange(View view, int tabIndex) {
			changeTab(tabIndex);
		}
		
	};
	
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the held tab (0) reacts to taps. Taps on purchased items do nothing.
			switch (mTabType) {
			case 0:
				JSONObject obj = (JSONObject)mPossessionDatas.get(position);
				String category = JSONUtil.getSafeString(obj, "category");
				Intent intent;
				
				// TELLER and BACKGROUND items open the grid detail screen, where they can be
				// equipped, and every other category opens the full detail screen. Request code 0 is the one onActivityResult checks.
				if(category.equals("TELLER") || category.equals("BACKGROUND")){
					intent = new Intent(SetupItemActivity.this, SetupItemDetailActivity.class);	
				}else{
					intent = new Intent(SetupItemActivity.this, SetupItemFullDetailActivity.class);
				}
				
				intent.putExtra("data", obj.toString());
				startActivityForResult(intent, 0);
				
				break;
			case 1:
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction) {
		super.notifyListenedTransaction(property, transaction);

		// Only StandardJSONTransaction replies with code SYST0006 or SYST0007 are handled here.
		// Everything else has already gone to the base class.
		if (transaction instanceof StandardJSONTransaction) {
			StandardJSONTransaction tr = (StandardJSONTransaction) transaction;
			
			if (tr.CODE.equals("SYST0006")) {
				notifyListenedSYST0006(tr);
			}else if(tr.CODE.equals("SYST0007")){
				notifyListenedSYST0007(tr);
			}
		}
	}
	
	private void performSYST0006() {
		showProgressDialog("");
		
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0006");
		// The held-item request sends the user id. The purchase request in performSYST0007 sends
		// no parameters.
		tr.put("user_id", mMyInfo.getUserId());
		performBLNoSecure(tr);
	}
	
	private void notifyListenedSYST0006(StandardJSONTransaction tr) {
		hideProgressDialog();
		// Cleared before parsing so that a new fetch replaces the list instead of appending to it.
		mPossessionDatas.removeAllElements();
		
		try {
			JSONArray item_list = tr.getArray("item_list");
			// A reply without item_list is treated as an empty list, so the empty view is shown
			// below.
			if(item_list == null){
				item_list = new JSONArray();
			}
			int size = item_list.length();
			for (int i = 0; i < size; i++) {
				JSONObject o = item_list.getJSONObject(i);
				
				// Only the SETTING type filters: it keeps only TELLER items. Every other type
				// keeps all items.
				if(mType == SETUP_ITEM_TYPE_SETTING){
					String category = JSONUtil.getSafeString(o, "category");
					if("TELLER".equals(category)){
						String url = JSONUtil.getSafeString(o, "thumbnail_url");
						RemoteImageBgView view = new RemoteImageBgView(this);
						view.download(url);
						// The image view is stored inside the item's own JSON under "view", so the
						// download starts once, when the reply arrives.
						JSONUtil.putSafe(o, "view", view);
						
						mPossessionDatas.add(o);
					}
				}else{
					String url = JSONUtil.getSafeString(o, "thumbnail_url");
					RemoteImageBgView view = new RemoteImageBgView(this);
					view.download(url);
					JSONUtil.putSafe(o, "view", view);
					mPossessionDatas.add(o);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mPossAdapter.setList(mPossessionDatas);
		mListView.setAdapter(mPossAdapter);
		if(mPossessionDatas.size() > 0){
			findViewById(R.id.setup_item_list_nolist).setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.setup_item_list_nolist).setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
	}
	
	private void performSYST0007() {
		showProgressDialog("");
		
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0007");
		performBLNoSecure(tr);
	}
	
	private void notifyListenedSYST0007(StandardJSONTransaction tr) {
		hideProgressDialog();
		
		mPurchaseDatas.removeAllElements();
		
		try {
			JSONArray buy_list = tr.getArray("buy_list");
			// A missing buy_list shows the empty view and returns without attaching an adapter.
			// mPurchaseDatas stays empty, so the next switch to this tab requests again.
			if(buy_list == null){
				mListView.setVisibility(View.GONE);
				findViewById(R.id.setup_item_list_nolist).setVisibility(View.VISIBLE);
				return;
			}
			int size = buy_list.length();
			for (int i = 0; i < size; i++) {
				JSONObject o = buy_list.getJSONObject(i);
				String url = JSONUtil.getSafeString(o, "thumbnail_url");
				RemoteImageBgView view = new RemoteImageBgView(this);
				view.download(url);
				JSONUtil.putSafe(o, "view", view);
				
				mPurchaseDatas.add(o);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mPurAdapter.setList(mPurchaseDatas);
		mListView.setAdapter(mPurAdapter);
		// Same list/empty toggle as the held handler, written in ternary form.
		findViewById(R.id.setup_item_list_nolist).setVisibility(mPurchaseDatas.size() > 0 ? View.GONE : View.VISIBLE);
		mListView.setVisibility(mPurchaseDatas.size() > 0 ? View.VISIBLE : View.GONE);
	}
}
