/*
 * Lets the user pick which friends receive a gift of a product, then hands the picks back to the
 * calling activity. setUpView reads the TYPE and PRODUCTID extras. For "GIFT" it builds a user_id
 * list from the FRIENDS extra; otherwise it waits for SyncFriends to finish querying friends.
 * Either path then sends a SHOP0007 request with that list. The reply fills mOriginalData sorted
 * by name, search copies the name-filtered subset into mUnOriginalData for the adapter, row taps
 * toggle check flags on the shared GiftData objects, and the complete button packs the checked
 * entries into parallel string lists on the result intent.
 */
package net.welvabex.android.app.shop;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Vector;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.shop.etc.ShopGiftListActivityAdapter;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.network.SyncFriends;
import net.welvabex.android.util.DataUtil;
import net.welvabex.android.util.SortUtil;
import net.welvabex.android.util.SoundSearcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopGiftListActivity extends Base {

    private TitleBar mTitleBar;
    private EditText mSearchView;
    private ListView mShopGiftListView;
    private ShopGiftListActivityAdapter mAdapter;
    /**
     * Every GiftData from the last SHOP0007 reply, sorted by name. getCheckData scans this full
     * list, so friends hidden by the current search stay selected.
     */
    private Vector<Object> mOriginalData = new Vector<Object>();
    /**
     * Filtered list rebuilt by searchData from the same GiftData objects as mOriginalData, so a
     * check toggled through the adapter is seen in both. The adapter keeps a reference to this
     * very Vector.
     */
    private Vector<Object> mUnOriginalData = new Vector<Object>();
    /**
     * Objects with a single user_id key, sent as user_list in SHOP0007; filled by whichever
     * setUpView path runs.
     */
    private JSONArray mGiftFriendsData = new JSONArray();
    private String mProductId;

    /**
     * Used when TYPE is not "GIFT": once the friend query ends, each client friend's user_id is
     * added to mGiftFriendsData and then the request is sent. endSyncFriends and faile do nothing,
     * so no request goes out from those callbacks.
     */
    SyncFriends.SyncListener mSyncListner = new SyncFriends.SyncListener() {
    	@Override
    	public void endQueryFriends(SyncFriends SyncFriends) {
    		for(int i = 0; i < SyncFriends.mClientFriends.size(); i++) {
				DataUtil.FriendData data = SyncFriends.mClientFriends.get(i);
				JSONObject data_reference = new JSONObject();
		    	try {
		    		data_reference.put("user_id", data.user_id);
		    		mGiftFriendsData.put(data_reference);
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		    	}
			}
    		performSHOP0007();
    	}
    	@Override
    	public void endSyncFriends(SyncFriends SyncFriends) {} 
    	@Override
    	public void faile(SyncFriends SyncFriends) {}
    };
	
    private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {

	    @Override
	    public void onTitleClick(View v, int leftOrRight, int drawResource) {
			// leftOrRight 0 is the back button, which finishes without setting a result.
			if (leftOrRight == 0) {
			    finish();
			} else if (leftOrRight == 1 && ShopGiftListActivity.this.getCheckData().size() > 0) {
			    Vector<Object> data = ShopGiftListActivity.this.getCheckData();
		        ArrayList<String> user_id = new ArrayList<String>();
		        ArrayList<String> name = new ArrayList<String>();
		        ArrayList<String> account = new ArrayList<String>();
		        ArrayList<String> expression_id = new ArrayList<String>();
		        ArrayList<String> expression_url = new ArrayList<String>();

				// Index i in every list refers to the same friend, so two checked friends give
				// five lists of length two each.
				for (int i = 0; i < data.size(); i++) {
					DataUtil.GiftData object = (DataUtil.GiftData) data.get(i);
					user_id.add(object.user_id);
					name.add(object.name);
					account.add(object.account);
					expression_id.add(object.expression_id);
					expression_url.add(object.expression_url);
				}

				// Reuses the intent that started this activity, so its own extras (TYPE, PRODUCTID
				// and, in GIFT mode, FRIENDS) go back along with these lists.
				Intent intent = getIntent();

				intent.putExtra("user_id", user_id);
			    intent.putExtra("name", name);
			    intent.putExtra("account", account);
			    intent.putExtra("expression_id", expression_id);
			    intent.putExtra("expression_url", expression_url);

				setResult(RESULT_OK, intent);
				finish();
			}
	    }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_shop_gift_list);
	setUpView();
    }

    private void setUpView() {
	// TYPE and PRODUCTID must be present; toString on a missing extra throws a
	// NullPointerException.
	String mType = getIntent().getExtras().get("TYPE").toString();
	mTitleBar = (TitleBar)findViewById(R.id.title_bar);
	mTitleBar.setBackgroundType(TitleBar.TITLE_BAR_BACKGROUND_PURPLE_TYPE);
	mTitleBar.setTitle(getString(R.string.invite_shop_title), -1);
	mTitleBar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
	mTitleBar.setRight(TitleBar.TITLE_BAR_BUTTON_COMPLETE_TYPE, getString(R.string.common_button_complete), -1);
	// Starts dimmed because nothing is checked yet; settingTitlebar updates it after taps and
	// searches.
	mTitleBar.setRightDim(true);
	mTitleBar.setOnTitleClickListener(mTitleClickListener);

	mSearchView = (EditText)findViewById(R.id.shop_gift_search_bar);
	mSearchView.addTextChangedListener(onSearchListener);
	mShopGiftListView = (ListView)findViewById(R.id.shop_gift_listview);

	mAdapter = new ShopGiftListActivityAdapter(ShopGiftListActivity.this);
	mShopGiftListView.setAdapter(mAdapter);
	mShopGiftListView.setOnItemClickListener(onShopGiftListClickListener);

	mProductId = getIntent().getExtras().get("PRODUCTID").toString();

	// In GIFT mode the candidate user ids come straight from the FRIENDS extra instead of a friend
	// query.
	if(mType.equals("GIFT")) {
            ArrayList<String> mFriendsList = getIntent().getStringArrayListExtra("FRIENDS");
    		for (int i = 0; i < mFriendsList.size(); i++) {
    		    JSONObject data_reference = new JSONObject();
                    
    		    try {
    			data_reference.put("user_id", mFriendsList.get(i).toString());
    			mGiftFriendsData.put(data_reference);
    		    } catch (JSONException e) {
    			e.printStackTrace();
    		    }
    		}
                performSHOP0007();
	}else{
            // Other types ask the shared SyncFriends instance for the friend list; the result
            // arrives in mSyncListner.endQueryFriends.
            SyncFriends mSyncFriends = SyncFriends.getInstance(this);
            mSyncFriends.setSyncListener(mSyncListner);
            mSyncFriends.query();
	}
    }

    @Override
    protected void onDestroy() {
        SyncFriends.getInstance(this).terminate(mSyncListner);
        super.onDestroy();
    }

    /**
     * Returns a new Vector of the checked GiftData in mOriginalData's sorted order; an empty
     * result is what dims the complete button.
     */
    public Vector<Object> getCheckData() {
	Vector<Object> check = new Vector<Object>();
	if (mOriginalData != null) {
	    int len = mOriginalData.size();
	    for (int i = 0; i < len; i++) {
		DataUtil.GiftData data = (DataUtil.GiftData)mOriginalData.get(i);
		boolean add = data.check;
		if (add) {
		    check.add(data);
		}
	    }
	}

	return check;
    }

    private TextWatcher onSearchListener = new TextWatcher() {

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}

	@Override
	public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
	    // Each text change refilters the list and then re-evaluates the complete button.
	    search();
	    settingTitlebar();
	}
    };

    private void search() {
	searchData();
	refresh();
    }

    private void searchData() {
	// Both the query and each name are lower-cased, so matching ignores case;
	// SoundSearcher.matchString decides the match itself.
	String searchText = mSearchView.getText().toString().toLowerCase();
	// Cleared in place rather than replaced, because the adapter holds this same Vector.
	mUnOriginalData.removeAllElements();

	// An empty query shows every entry.
	if ("".equals(searchText)) {
	    for (int i = 0; i < mOriginalData.size(); i++) {
		mUnOriginalData.add(mOriginalData.elementAt(i));
	    }
	} else {
	    for (int i = 0; i < mOriginalData.size(); i++) {
		DataUtil.GiftData data = (DataUtil.GiftData)mOriginalData.elementAt(i);
		String text = data.name.toLowerCase();
		boolean isMatch = SoundSearcher.matchString(text, searchText);
		if (isMatch) {
		    mUnOriginalData.add(data);
		}
	    }
	}
    }

    private void refresh() {
	mAdapter.setList(mUnOriginalData);
	// The adapter's setList only stores the reference, so the refresh must be requested here.
	mAdapter.notifyDataSetChanged();
    }

    private AdapterView.OnItemClickListener onShopGiftListClickListener = new AdapterView.OnItemClickListener() {

	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the filtered list, which is the list the adapter holds.
		mAdapter.setCheckPosition(position);
		settingTitlebar();
	    }
    };

    private void settingTitlebar() {
        if(getCheckData().size() <= 0){
    		mTitleBar.setRightDim(true);
    	}else{
    		mTitleBar.setRightDim(false);
    	}
        }

    @Override
    protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction) {
		super.notifyListenedTransaction(property, transaction);
		// Only SHOP0007 JSON transactions are handled here; everything else is left to Base.
		if(transaction instanceof StandardJSONTransaction){
			StandardJSONTransaction tr = (StandardJSONTransaction) transaction;
			if(tr.CODE.equals("SHOP0007")) notifyListenedSHOP0007(tr);
		}
	}

    /* 현재 아이템을 가지고 있는 친구목록 */
	private void performSHOP0007(){
		// Sends the product id and the collected user_id list; the reply comes back through
		// notifyListenedTransaction.
		StandardJSONTransaction tr = new StandardJSONTransaction("SHOP0007");
		tr.put("product_id", mProductId);
		tr.put("user_list", mGiftFriendsData);
		performBLNoSecure(tr);
	}
	private void notifyListenedSHOP0007(StandardJSONTransaction tr){
		// Cleared first so a repeated reply replaces entries instead of appending; earlier checks
		// are dropped because new entries start unchecked.
		mOriginalData.removeAllElements();
		try {
			JSONArray data = tr.getArray("user_list");
			// With no user_list the method returns here, leaving mOriginalData empty and skipping
			// the sort and the refresh.
			if(data == null) return;
			int len = data.length();
			for (int i = 0; i < len; i++) {
				JSONObject object = data.getJSONObject(i);
				DataUtil.GiftData info = new DataUtil.GiftData();
				info.phone_keyword = JSONUtil.getSafeString(object, "phone_keyword");
				info.user_id = JSONUtil.getSafeString(object, "user_id");
				info.account = JSONUtil.getSafeString(object, "account");
				info.name = JSONUtil.getSafeString(object, "name");
				info.memo = JSONUtil.getSafeString(object, "memo");
				info.equip_item_id = JSONUtil.getSafeString(object, "equip_item_id");
				info.expression_id = JSONUtil.getSafeString(object, "expression_id");
				info.expression_url = JSONUtil.getSafeString(object, "expression_url");
				info.check = false;
				// Counts stay strings; the adapter parses them with Integer.parseInt to compare
				// ownership.
				info.product_item_count = JSONUtil.getSafeString(object, "product_item_count");
				info.possess_count = JSONUtil.getSafeString(object, "possess_count");
				mOriginalData.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sorting by name puts names with the same initial sound next to each other, which the
		// adapter's group headers rely on; search then applies the current query.
		SortUtil.sortGiftsByName(mOriginalData, "name");
		search();
	}
	}
