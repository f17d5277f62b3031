/*
 * Drives the shop screen, which lists products page by page under category tabs and lets the user
 * view, buy or gift an item, or buy cash through in-app billing. Setup chains three requests:
 * SYST0021 picks the resolution code closest to the screen width, SHOP0006 uses that code to load
 * the categories and their sort codes, and the spinner's selection then sends SHOP0000 for product
 * pages. Every request goes out through performBLNoSecure, and its reply comes back through
 * notifyListenedTransaction, which dispatches on the transaction code. The shared mRequest holds
 * only the id of the request sent last, so each handler acts only on that reply. Purchases, gifts
 * and cash buys each run as a chain of confirmation dialogs and server calls, described at their
 * handlers.
 */
package net.welvabex.android.app.shop;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.inapp.InAppProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.ChatTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.Chatting;
import net.welvabex.android.app.R;
import net.welvabex.android.app.shop.etc.ShopActivityAdapter;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.IKScrollTabHeader;
import net.welvabex.android.app.widget.IKScrollView;
import net.welvabex.android.app.widget.RemoteImageBgView;
import net.welvabex.android.app.widget.RemoteImageButton;
import net.welvabex.android.app.widget.RemoteImageView;
import net.welvabex.android.app.widget.SetupButtonGroup;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.network.PaymentCheck;
import net.welvabex.android.network.TTElement;
import net.welvabex.android.sketchbook.Topic;
import net.welvabex.android.util.DataUtil;
import net.welvabex.android.util.GraphicsUtil;
import net.welvabex.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @function : 상점 메인 액티비티
 */
public class ShopActivity extends Base implements InAppProcessor.OnInAppListener, IKScrollView.OnSelectListener {

	/**
	 * Dialog ids for showDialog(int, String). onCreateDialog picks the buttons and their actions
	 * from the id, and onPrepareDialog fills in the message on each show, so one id can show
	 * different texts.
	 */
	private static final int ALERT_BUY_CHECK = 0; // 구매하기 확인.
	private static final int ALERT_BUY_CHECK2 = 1; // 구매하기 확인2(갱신).
	private static final int ALERT_BUY_BUY = 2; // 구매완료.
	private static final int ALERT_GIFT_CHECK = 10; // 선물하기 확인.
	private static final int ALERT_GIFT_BUY = 11; // 선물 완료.
	private static final int ALERT_GIFT_CANCEL = 12; // 취소.
	private static final int ALERT_BUY_SUCCESS = 13; // 인앱빌링 구매 완료.
	private static final int ALERT_BUY_FAILE = 14; // 인앱빌링 구매 실패.
	private static final int ALERT_BUY_NOT_ABLE = 15; // 인앱빌링 구매 사용불가.
	private static final int ALERT_BUY_CASH_FAIL1 = 16; // 캐쉬 구입 실패.
	private static final int ALERT_BUY_CASH_FAIL2 = 17; // 캐쉬 구입 완전 실패.

	/**
	 * Request code for ShopGiftListActivity. onActivityResult reacts only to this code, and only
	 * with RESULT_OK.
	 */
	private static final int INTENT_REQUEST_CODE_GIFT_LIST = 1; // 선물 친구 리스트 요청 코드.

	private TitleBar mTitleBar; // 타이틀바.
	private ShopActivityAdapter mShopActivityAdapter; // 상점 리스트 어댑터.
	TextView mInkTextView; // 상단 잉크 값.
	TextView mCashTextView; // 상단 캐쉬 값.

	EditText mEditText; // 검색창.
	ImageButton mImageButton; // 검색 버튼.
	Spinner mSpinner; // 스피너바.

	/**
	 * Rows of the current list as DataUtil.ShopData: product entries on a category tab, cash
	 * entries on the cash tab. It is cleared on every tab change, search and sort change. List
	 * positions and cash-button tags are indices into it.
	 */
	Vector<Object> mArray = new Vector<Object>(); // 상점 리스트 object.
	/**
	 * ShopCornerData for each category, in tab order. The cash tab sits one index past its end,
	 * which is why a selection + 1 greater than its size means the cash tab.
	 */
	Vector<Object> mCornerList = new Vector<Object>(); // 카테고리 리스트 object.
	/**
	 * Sort codes of the current category, parallel to the spinner labels, so spinner position pos
	 * maps to mSpinnerArray.get(pos). It stays empty until the categories load, which the search
	 * button checks.
	 */
	Vector<String> mSpinnerArray = new Vector<String>(); // 스피너 바 리스트 object.
	IKScrollTabHeader mScrollTabHeader; // 스크롤탭 뷰.

	/**
	 * Paging key sent with SHOP0000 and replaced by each reply. Before a request, empty means
	 * start from the first page; after a reply, empty means onScroll asks for nothing more.
	 */
	private String mNext = ""; // 넥스트 키.
	/**
	 * Corner code sent as corner_code with SHOP0000. It is set from the selected category tab, or
	 * to "CASH" on the cash tab.
	 */
	private String mCategory = ""; // 카테고리 키.
	/**
	 * Screen mode from the intent's TYPE extra ("GIFT" and "TALK" are checked), or "SHOP" when
	 * that extra is absent. It changes the title bar, the buy button, back handling and what
	 * happens after a gift.
	 */
	private String mType = ""; // 타입.
	/**
	 * REQUEST id of the transaction sent last. Every notifyListened handler ignores a reply whose
	 * REQUEST differs, so an older reply that arrives after a newer request is dropped.
	 */
	private String mRequest; // 요청 키.

	/**
	 * Keeps unconfirmed receipts through putPayment and removes them through removePayment once
	 * SHOP0005 succeeds. start() is called when cash verification is given up.
	 */
	private PaymentCheck mPaymentCheck; // 결제 체크.

	private ListView mListView; // 상점 리스트.
	private Toast mToast; // 토스트 메시지.
	private InAppProcessor mInAppProcessor; // 인앱 프로세서.

	private String mResolutionCode = ""; // 해상도 코드.
	private String mProductName = ""; // 상품 이름.
	private String mProductId = ""; // 상품 아이디
	private String mProductType = ""; // 상품 타입.
	/**
	 * Order number from the SHOP0004 reply. It is sent with SHOP0005 on the first try and on every
	 * retry.
	 */
	private String mOrderNumber; // 주문번호.
	/**
	 * Receipt handed over by the billing callback onSuccess. It is kept so that each retry of
	 * SHOP0005 can send it again.
	 */
	private String mReceiptData; // 영수증 데이터.
	/**
	 * ItemIdData of the selected product. They are sent with SYST0019 after a purchase to fetch
	 * the product's resources.
	 */
	private Vector<Object> mItemsId = new Vector<Object>(); // 아이템 아이디 벡터.
	/**
	 * Position in mArray of the product shown in the detail view. settingDetailView reads mArray
	 * at this index.
	 */
	private int mSelectIndex = -1; // 선택 인덱스.
	/**
	 * Spinner position of the current sort. onScroll and search reuse it to request more rows with
	 * the same sort code.
	 */
	private int mSelectSortIndex; // 선택 카테고리 인덱스.
	/**
	 * Count of failed SHOP0005 verifications for the current order. notifyListenedError offers a
	 * retry while it is below 3 and resets it when giving up; a success also resets it.
	 */
	private int mFailCheck = 0; // 실패 카운트.
	/**
	 * Friend ids passed in with TYPE "GIFT". They are forwarded to the gift list screen.
	 */
	private ArrayList<String> mFriends; // 친구 리스트.

	/**
	 * True while a follow-up SHOP0000 page is in flight, so repeated onScroll calls at the end of
	 * the list send only one request. It is cleared when the reply is handled.
	 */
	boolean mNextOn = false; // 넥스트 플래그.
	/**
	 * True when the first tab (index 0) is selected. SHOP0000 handling then uses the event
	 * empty-list view instead of the normal one.
	 */
	boolean mIsShowNoList = false; // 노리스트 화면 판단.
	/**
	 * True while the detail view is filled in. The back key then closes the detail view instead of
	 * leaving the screen.
	 */
	boolean mIsDetailSow = false; // 디테일 화면 판단.
	/**
	 * Set in onCreate so that the first onResume, which follows onCreate directly, skips resetting
	 * the views before any data has loaded.
	 */
	boolean mIsFirst = false; // 처음 화면 판단.

	/**
	 * DataUtil.TalkData for each friend picked on the gift list screen. SHOP0008 reads it for
	 * recipient ids, and the gift-done dialog reads it to send one chat message per friend. It is
	 * cleared before a plain purchase.
	 */
	Vector<Object> mGiftFriendsList = new Vector<Object>(); // 선물할 친구 리스트.

	/**
	 * One shop category from SHOP0006: its code, display name, tab icon and sort options.
	 */
	public class ShopCornerData {
		String code = "";
		String name = "";
		String icon_url = "";
		Vector<SortCodeData> sort_code_list = new Vector<SortCodeData>();
	}

	/**
	 * One sort option. The code goes to the server and the name goes to the spinner.
	 */
	public class SortCodeData {
		String code = "";
		String name = "";
	}

	/**
	 * One item id of a product, from SHOP0000's item_list. It is sent back with SYST0019.
	 */
	public class ItemIdData {
		String item_id = "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);
		setUpView();

		mIsFirst = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// On every resume after the first, the detail view is closed and either the cash panel or
		// the list is shown, depending on whether the cash tab is selected. Example: with 3
		// categories the cash tab is selection 3, and 3 + 1 > 3 shows the cash panel. The ink
		// label is refreshed on every resume.
		if (mIsFirst == false) {
			hideDetailView();
			findViewById(R.id.shop_detailview_scrollview).setVisibility(View.GONE);
			if (mScrollTabHeader.layer.selection + 1 > mCornerList.size()) {
				findViewById(R.id.shop_cash_scrollview).setVisibility(View.VISIBLE);
				findViewById(R.id.shop_listview).setVisibility(View.GONE);
			} else {
				findViewById(R.id.shop_cash_scrollview).setVisibility(View.GONE);
				findViewById(R.id.shop_listview).setVisibility(View.VISIBLE);
			}
		} else {
			mIsFirst = false;
		}
		mInkTextView.setText(StringUtil.makeStringWithComma(mMyInfo.getInk()));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mInAppProcessor is assigned in both branches of setUpView, so it is set by the time the
		// screen is destroyed.
		mInAppProcessor.terminate();
	}

	@Override
	public void onBackPressed() {
		// With the detail view open, back returns to the list or the cash panel, as onResume does.
		// Otherwise a TALK caller gets RESULT_OK before the screen finishes, and any other mode
		// uses the default back behavior.
		if (mIsDetailSow == true) {
			hideDetailView();
			findViewById(R.id.shop_detailview_scrollview).setVisibility(View.GONE);
			if (mScrollTabHeader.layer.selection + 1 > mCornerList.size()) {
				findViewById(R.id.shop_cash_scrollview).setVisibility(View.VISIBLE);
				findViewById(R.id.shop_listview).setVisibility(View.GONE);
			} else {
				findViewById(R.id.shop_cash_scrollview).setVisibility(View.GONE);
				findViewById(R.id.shop_listview).setVisibility(View.VISIBLE);
			}
		} else {
			if ("TALK".equals(mType)) {
				setResult(RESULT_OK);
				finish();
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Binds the views and listeners, sets the screen mode from the intent, and starts the setup
	 * chain with performSYST0021. It must run after setContentView, because it finds every view by
	 * id. It must also run before the first onResume, which reads mInkTextView.
	 */
	private void setUpView() {

		mPaymentCheck = PaymentCheck.getInstance(this); // 결제 체크.

		mTitleBar = (TitleBar) findViewById(R.id.title_bar);
		mSpinner = (Spinner) findViewById(R.id.shop_combo);
		mEditText = (EditText) findViewById(R.id.shop_search_bar);
		mImageButton = (ImageButton) findViewById(R.id.shop_search_button);

		mInkTextView = (TextView) findViewById(R.id.shop_ink_contents_text);
		mCashTextView = (TextView) findViewById(R.id.shop_cash_contents_text);
		mScrollTabHeader = (IKScrollTabHeader) findViewById(R.id.shop_tabbar_header);

		mInkTextView.setText(StringUtil.makeStringWithComma(mMyInfo.getInk()));
		mCashTextView.setText(StringUtil.makeStringWithComma(mMyInfo.getCash()));

		mListView = (ListView) findViewById(R.id.shop_listview);
		mShopActivityAdapter = new ShopActivityAdapter(ShopActivity.this);

		mListView.setAdapter(mShopActivityAdapter);
		// Tabs are spaced 4dp apart, converted to pixels, and six tabs are visible at once.
		mScrollTabHeader.layer.setSpace(GraphicsUtil.makeDipToPixel(ShopActivity.this, 4));

		mScrollTabHeader.layer.setOnSelectListener(this);
		mScrollTabHeader.layer.setVisibleCount(6);

		mImageButton.setOnClickListener(searchButtonClickListener);

		Button detailCloseButton = (Button) findViewById(R.id.shop_detailview_close_button); // 디테일 창 닫기 버튼.
		Button detailBuyButton = (Button) findViewById(R.id.shop_detailview_buy_button); // 디테일 창 구매 버튼.
		Button detailGiftButton = (Button) findViewById(R.id.shop_detailview_gift_button); // 디테일 창 Gift 버튼.
		// Later MyInfo updates refresh the ink and cash labels through myInfoListener.
		mMyInfo.setOnMyInfoListener(myInfoListener);
		mListView.setOnItemClickListener(onShopListClickListener);
		mSpinner.setOnItemSelectedListener(onShopComboSelectedListener);
		detailCloseButton.setOnClickListener(detailCloseButtonClickListener);
		detailBuyButton.setOnClickListener(detailBuyButtonClickListener);
		detailGiftButton.setOnClickListener(detailGiftButtonClickListener);
		mListView.setOnScrollListener(mScrollListener);
		
		// The cash amount stays hidden, but its label is still updated after purchases and gifts.
		findViewById(R.id.shop_cash_contents_image).setVisibility(View.GONE); // 캐쉬 표시 숨김.
		mCashTextView.setVisibility(View.GONE); // 캐쉬 표시 숨김.

		Bundle b = getIntent().getExtras(); // 인텐트 Extra 값 가져오기.

		// 보여지는 형식에 따른 화면 뷰.
		if (b != null && b.containsKey("TYPE")) { // 선물 화면에서 넘어왔는지, 톡 화면에서 넘어왔는지.

			mType = b.get("TYPE").toString();

			// When FRIENDS has two or more entries, the first is dropped before the list is
			// forwarded to the gift list screen. A single entry is kept.
			if (mType.equals("GIFT")) {
				mFriends = getIntent().getStringArrayListExtra("FRIENDS");
				if (mFriends.size() >= 2) {
					mFriends.remove(0);
				}
			}
			// Any TYPE value shows the purple title bar, with a back button handled by
			// mTitleClickListener, and registers billing on this activity.
			mTitleBar = (TitleBar) findViewById(R.id.title_bar);
			mTitleBar.setBackgroundType(TitleBar.TITLE_BAR_BACKGROUND_PURPLE_TYPE);
			mTitleBar.setTitle(getString(R.string.shop_title), -1);
			mTitleBar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
			mTitleBar.setOnTitleClickListener(mTitleClickListener);
			mTitleBar.setVisibility(View.VISIBLE);

			mInAppProcessor = InAppProcessor.getInstance(this); // 인앱빌링 (화면에따라서 위치가 변함)
			mInAppProcessor.setOnInAppListener(this);// 인앱빌링 리스너 선언.
		} else {
			// Without TYPE the title bar is hidden, and the billing instance is obtained with
			// getParent(), the activity that embeds this one.
			mTitleBar.setVisibility(View.GONE);
			mType = "SHOP";
			mInAppProcessor = InAppProcessor.getInstance(getParent()); // 인앱빌링 (화면에따라서 위치가 변함)
			mInAppProcessor.setOnInAppListener(this);// 인앱빌링 리스너 선언.
		}

		// One Toast is created here and reused by makeToast.
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		// Only the resolution request is sent here; its reply drives the rest of the loading.
		performSYST0021();// 해상도에 맞춰 코드값 가져오기
	}// -----------------------------SetUpView() end //

	/*
	 * @function : 상점 리스트 클릭시 발생.
	 * 
	 * @parameter1 : 어댑터 뷰.(생략 가능.)
	 * 
	 * @parameter1 : 아이템 뷰.
	 * 
	 * @parameter2 : 아이템 포지션.
	 * 
	 * @parameter2 : 아이템 아이디.
	 */
	private AdapterView.OnItemClickListener onShopListClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

			// Copies the chosen product's unit, name, id and item ids into the fields that the
			// buy, gift and SYST0019 steps read later. It then fills the detail view and swaps it
			// in for the list.
			mSelectIndex = position; // 선택 인덱스.
			final DataUtil.ShopData object = (DataUtil.ShopData) mArray.get(position); // 선택한 쇼핑데이터 object.

			mProductType = object.unit; // 상품 타입.
			mProductName = object.name; // 상품 이름.
			mProductId = object.product_id; // 상품 아이디.
			mItemsId = object.item_list;// item_list

			settingDetailView(); //디테일 뷰 정리.
			
			findViewById(R.id.shop_cash_scrollview).setVisibility(View.GONE);
			findViewById(R.id.shop_detailview_scrollview).setVisibility(View.VISIBLE);
			findViewById(R.id.shop_listview).setVisibility(View.GONE);
		}// -----------------------------onItemClick() end //
	};// -----------------------------OnListClickListener() end //

	private AdapterView.OnItemSelectedListener onShopComboSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

			// A new sort choice restarts the list. Rows and the paging key are cleared before
			// SHOP0000 is sent, so the reply starts a fresh first page.
			mArray.removeAllElements(); // object array 삭제.
			mShopActivityAdapter.setList(mArray); // 어댑터 리셋
			mNext = ""; // 넥스트 키 삭제.
			mSelectSortIndex = pos; //콤보박스 선택값.

			performSHOP0000(mSpinnerArray.get(mSelectSortIndex)); //상점 아이템 가져오기.

		}// -----------------------------onItemSelected() end //

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}// -----------------------------onNothingSelected() end //
	};// -----------------------------onShopComboSelectedListener() end //

	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}// -----------------------------onScrollStateChanged() end //

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			// Fires when the last row is visible. A further page is requested only if the last
			// reply gave a paging key and no page request is pending. Example: with 10 rows and
			// rows 4 to 9 visible, 4 + 6 == 10, so the next 10 rows are requested with the same
			// sort code.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				if (mNext.length() > 0 && mNextOn == false) {
					mNextOn = true;
					performSHOP0000(mSpinnerArray.get(mSelectSortIndex));
				}
			}

		}// -----------------------------onScroll() end //
	};// -----------------------------OnScrollListener() end //

	private SetupButtonGroup.onButtonGroupClickListener mGroupClickListener = new SetupButtonGroup.onButtonGroupClickListener() {

		@Override
		public void onGroupClick(SetupButtonGroup parent, View view, int row) {

			// Each cash button's tag is its index in the SHOP0003 cash_list. That index equals its
			// position in mArray, because the cash tab clears mArray before loading. The progress
			// dialog stays up through the order, billing and verification steps and is hidden by
			// their result handlers.
			showProgressDialog("");
			DataUtil.ShopData object = (DataUtil.ShopData) mArray.get((Integer) parent.getTag());			
			performSHOP0004(object.product_id);
			
		}// -----------------------------onGroupClick() end //
	};// -----------------------------OnButtonGroupClickListener() end //
	
	private View.OnClickListener detailCloseButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Unlike back and onResume, this always returns to the product list, since the detail
			// view opens only from a list row.
			hideDetailView();
			findViewById(R.id.shop_cash_scrollview).setVisibility(View.GONE);
			findViewById(R.id.shop_detailview_scrollview).setVisibility(View.GONE);
			findViewById(R.id.shop_listview).setVisibility(View.VISIBLE);
		}// -----------------------------onClick() end //
	};// -----------------------------onClickListener() end //

	private View.OnClickListener detailBuyButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The OK button of this confirmation sends SHOP0002 with renewal "0". The message is
			// the product name followed by a fixed string.
			showDialog(ALERT_BUY_CHECK, mProductName + getString(R.string.shop_detail_alert_buy_00)); // 다이얼로그 띄우기.
		}// -----------------------------onClick() end //
	};// -----------------------------onClickListener() end //

	private View.OnClickListener detailGiftButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The gift list screen picks recipients and returns them to onActivityResult under
			// INTENT_REQUEST_CODE_GIFT_LIST. In GIFT mode the friends passed in go along.
			Intent intent = new Intent(ShopActivity.this, ShopGiftListActivity.class);
			intent.putExtra("TYPE", mType);
			intent.putExtra("PRODUCTID", mProductId);

			if (mType.equals("GIFT")) {
				intent.putExtra("FRIENDS", mFriends);
			}
			startActivityForResult(intent, INTENT_REQUEST_CODE_GIFT_LIST);
		}// -----------------------------onClick() end //
	};// -----------------------------onClickListener() end //

	private View.OnClickListener searchButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Works only after the categories have loaded sort codes. It restarts the list with
			// the current search text and sort code, then closes the detail view and shows the
			// panel for the selected tab.
			if (mSpinnerArray.size() != 0) { // 스피너 버튼 세팅 완료시에만 이벤트 발생.					
				mArray.removeAllElements(); // object array 삭제.
				mShopActivityAdapter.setList(mArray); // 어댑터 리셋
				mNext = ""; // 넥스트 키 삭제.
				performSHOP0000(mSpinnerArray.get(mSelectSortIndex));
				

				hideKeyPad(); // 키패드 숨김.
				hideDetailView(); // 디테일 뷰 정리.
				findViewById(R.id.shop_detailview_scrollview).setVisibility(View.GONE);
				if (mScrollTabHeader.layer.selection + 1 > mCornerList.size()) {
					findViewById(R.id.shop_cash_scrollview).setVisibility(View.VISIBLE);
					findViewById(R.id.shop_listview).setVisibility(View.GONE);
				} else {
					findViewById(R.id.shop_cash_scrollview).setVisibility(View.GONE);
					findViewById(R.id.shop_listview).setVisibility(View.VISIBLE);
				}
			}
		}// -----------------------------onClick() end //
	};// -----------------------------onClickListener() end //

	/**
	 * Fills the detail view from mArray at mSelectIndex, so mSelectIndex must be set first. The
	 * buy button is disabled in GIFT mode, which leaves only gifting. The preview type comes from
	 * the last dot-separated part of the URL: zip, jpg and png go to an image view, and any other
	 * ending loads in a WebView with JavaScript on. Example: a URL ending in item.png gives "png"
	 * and an image, while page.html gives "html" and the WebView. The match is case-sensitive.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void settingDetailView() {
		mIsDetailSow = true;
		final DataUtil.ShopData selectItem = (DataUtil.ShopData) mArray.get(mSelectIndex);

		RemoteImageBgView imageView 		= (RemoteImageBgView) findViewById(R.id.shop_detailview_item_imageview);
		RemoteImageView title 				= (RemoteImageView) findViewById(R.id.shop_detailview_item_title);
		TextView name						= (TextView) findViewById(R.id.shop_detailview_item_name);
		TextView artist 					= (TextView) findViewById(R.id.shop_detailview_item_artist);
		ImageView priceIcon 				= (ImageView) findViewById(R.id.shop_detailview_price_title);
		TextView price 						= (TextView) findViewById(R.id.shop_detailview_item_price);
		TextView description 				= (TextView) findViewById(R.id.shop_detailview_description_textview);
		WebView webView 					= (WebView) findViewById(R.id.shop_detailview_webview);
		RemoteImageView remoteView 			= (RemoteImageView) findViewById(R.id.shop_detailview_remoteview);		
		Button buyButton 					= (Button) findViewById(R.id.shop_detailview_buy_button);
		
		//선물 화면일 경우 구매버튼 비활성처리.
		if(!mType.equals("GIFT")) {
			buyButton.setEnabled(true);
		} else {			
			buyButton.setEnabled(false);
		}
		
		final String[] arr = selectItem.preview_url.split("\\."); // 확장자로 파일 형식을 판단하기 위해 배열로 나눔.
		if (arr.length > 0) { // 배열 사이즈로 파일이 유효한지 판단.			
			
			final String option = arr[arr.length - 1]; // 배열에서 파일 형식 추출.
			
			//이미지 파일 경우.
			if (option.equals("zip") == true || option.equals("jpg") == true || option.equals("png") == true) {				
				webView.setVisibility(View.GONE);
				remoteView.setVisibility(View.VISIBLE);
				remoteView.download(selectItem.preview_url);
			} 
			//그 외는 웹뷰로 표시.
			else {				
				webView.setVisibility(View.VISIBLE);	
				remoteView.setVisibility(View.GONE);	
				
				// Initial scale 1 together with a wide viewport and overview mode lays the page
				// out zoomed out to fit the view.
				webView.setInitialScale(1);
				webView.getSettings().setUseWideViewPort(true);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.setWebViewClient(mClient);
				webView.loadUrl(selectItem.preview_url);	
			}			
		}
		//그외의 경우 비어있는 경우.
		else {		
			webView.setVisibility(View.GONE);	
			remoteView.setVisibility(View.GONE);	
		}
		
		imageView.download(selectItem.thumbnail_url); // 썸네일 이미지 로드.
		// The title image stays hidden until its download finishes, when mRemoteListener makes it
		// visible. A failed or cancelled download leaves it hidden.
		title.setVisibility(View.GONE);
		title.download(selectItem.title_icon_url, mRemoteListener); //타이틀 이미지 로드.		
		name.setText(selectItem.name);	//상품명.
		artist.setText(selectItem.artist);	//아티스트명.
		priceIcon.setVisibility(View.VISIBLE);

		//상품의 타입에 매칭하여 잉크 또는 캐쉬 아이콘 처리.
		if (selectItem.unit.equals("INK") == true) {
			priceIcon.setImageResource(R.drawable.common_image_icon_ink);
		} else {
			priceIcon.setImageResource(R.drawable.common_image_icon_cash);
		}
		
		price.setText(selectItem.price);	//상품 가격 처리.
		// The server text carries line breaks as a backslash followed by n; these are turned into
		// real line breaks.
		description.setText(StringUtil.replace(selectItem.description, "\\n", "\n"));			
	}

	/**
	 * Clears the detail view's texts, preview and title image and resets mIsDetailSow. It does not
	 * change which panel is visible, so each caller follows it with its own visibility changes.
	 * The thumbnail is not cleared; the next settingDetailView replaces it.
	 */
	public void hideDetailView() {
		mIsDetailSow = false;
		RemoteImageView title = (RemoteImageView) findViewById(R.id.shop_detailview_item_title); 		// 상품 타이틀 이미지.
		TextView name 		 = (TextView) findViewById(R.id.shop_detailview_item_name);					// 상품명.
		TextView artist 	 = (TextView) findViewById(R.id.shop_detailview_item_artist);				// 아티스트.
		ImageView priceIcon  = (ImageView) findViewById(R.id.shop_detailview_price_title);				// 가격 아이콘.
		TextView price 		 = (TextView) findViewById(R.id.shop_detailview_item_price); 				// 오른쪽 가격 리스트.
		TextView description = (TextView) findViewById(R.id.shop_detailview_description_textview);		// 상품설명.
		WebView webView 	 = (WebView) findViewById(R.id.shop_detailview_webview);					// 상품 미리보기 이미지/동영상.
		RemoteImageView remoteView = (RemoteImageView)findViewById(R.id.shop_detailview_remoteview);	// 상품 미리보기 이미지/동영상.
		
		remoteView.clear();
		
		title.setVisibility(View.GONE);
		name.setText(""); 
		artist.setText("");
		priceIcon.setVisibility(View.GONE);
		price.setText("");
		description.setText("");
		webView.clearView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == INTENT_REQUEST_CODE_GIFT_LIST) {

				// Rebuilds mGiftFriendsList from the gift screen's parallel string lists user_id,
				// name, account, expression_id and expression_url, which must share indices, then
				// asks for confirmation. The message names the first friend and, when there are
				// more, adds the count of the others. Example: with three friends it shows the
				// first name, the gift_06 text, 2 and the gift_07 text. The closing text differs
				// for INK products and all others.
				mGiftFriendsList.removeAllElements(); //친구 리스트 초기화.			
				String friendName = null; //선물할 친구 닉네임.			
				for (int i = 0; i < data.getStringArrayListExtra("user_id").size(); i++) {
					DataUtil.TalkData object = new DataUtil.TalkData();
					object.user_id 			= data.getStringArrayListExtra("user_id").get(i);
					object.name 			= data.getStringArrayListExtra("name").get(i);
					object.account 			= data.getStringArrayListExtra("account").get(i);
					object.expression_id 	= data.getStringArrayListExtra("expression_id").get(i);
					object.expression_url 	= data.getStringArrayListExtra("expression_url").get(i);
					mGiftFriendsList.add(object); //조합한 오브젝트 추가.
					
					//최초 인덱스 친구 이름.
					if(i == 0){
						friendName = data.getStringArrayListExtra("name").get(i);
					}
				}//-----------------------------for() end //
				
				if(mGiftFriendsList.size() > 1){
					friendName = friendName + getString(R.string.shop_detail_alert_gift_06) + (mGiftFriendsList.size() - 1) + getString(R.string.shop_detail_alert_gift_07);
				}
				
				if (mProductType.equals("INK") == true) {
					showDialog(ALERT_GIFT_CHECK, mProductName + getString(R.string.shop_detail_alert_gift_00) + friendName + getString(R.string.shop_detail_alert_gift_01));
				} else {
					showDialog(ALERT_GIFT_CHECK, mProductName + getString(R.string.shop_detail_alert_gift_00) + friendName + getString(R.string.shop_detail_alert_gift_02));
				}

			}// --------------------------if() end //
		}// -----------------------------if() end //
	}// -----------------------------onActivityResult() end //

	/*
	 * @function: 다이얼로그를 띄운다.
	 * 
	 * @parameter1 : 다이얼로그 아이디.
	 */

	@SuppressLint("ParserError")
	@Override
	protected Dialog onCreateDialog(int id) {
		// The Activity's managed dialogs call this once per id and reuse the result. So the
		// message is a placeholder here, and onPrepareDialog replaces it on every show.
		CustomDialog.Builder dialog = new CustomDialog.Builder(this);
		dialog.setMessage(" ");

		switch (id) {// ------------switch start
		case ALERT_BUY_CHECK: // 구매하기 확인.

			dialog.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					// A plain purchase has no recipients, so any list left over from an earlier
					// gift is dropped.
					mGiftFriendsList.removeAllElements(); //친구리스트 초기화.
					performSHOP0002("0"); // 구매하기
				}// ---------------------------- onClick() end //
			}).setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					showDialog(ALERT_GIFT_CANCEL, getString(R.string.shop_detail_alert_buy_04)); // 구매하기 취소.
				}// ---------------------------- onClick() end //
			});
			break;

		case ALERT_BUY_CHECK2: // 구매하기 확인2.
			dialog.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {					
					// Reached after the server reported the product as a duplicate (duplication
					// "1"). Renewal "1" confirms buying it again.
					performSHOP0002("1"); // 구매하기 최종:갱신
				}// ---------------------------- onClick() end //
			}).setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					showDialog(ALERT_GIFT_CANCEL, getString(R.string.shop_detail_alert_buy_04)); // 구매 취소.
				}// ---------------------------- onClick() end //
			});
			break;

		case ALERT_BUY_BUY: // 구매완료.
			dialog.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}// ---------------------------- onClick() end //
			});
			break;

		case ALERT_GIFT_CHECK: // 선물하기 확인.

			dialog.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {					
					// The gift title is the product name, and the message is the user's name plus
					// a fixed text. The recipients come from mGiftFriendsList.
					performSHOP0008(mProductName, mMyInfo.getName() + getString(R.string.shop_gift_message));
				}// ---------------------------- onClick() end //
			}).setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					showDialog(ALERT_GIFT_CANCEL, getString(R.string.shop_detail_alert_gift_05)); // 구매 취소.
				}// ---------------------------- onClick() end //
			});
			break;

		case ALERT_GIFT_BUY: // 선물 완료 보내기.
			dialog.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					// 선물 받은 친구마다 알림 메시지 전송.
					for (Object friend : mGiftFriendsList) {
						final DataUtil.TalkData talkData = (DataUtil.TalkData) friend;
						final ChatTransaction chatting = new ChatTransaction();
						final Vector<String> receiverIds = new Vector<String>();
						final Vector<Topic.Receiver> receivers = new Vector<Topic.Receiver>();

						// 보내는 사람(나).
						final Topic.Receiver me = new Topic.Receiver();
						me.identifier = mMyInfo.getUserId();
						me.account = mMyInfo.getAccount();
						me.nickname = mMyInfo.getName();
						me.expression = mMyInfo.getExpressionId();
						receivers.add(me);

						// 받는 친구.
						final Topic.Receiver friendReceiver = new Topic.Receiver();
						friendReceiver.identifier = talkData.user_id;
						friendReceiver.account = talkData.account;
						friendReceiver.nickname = talkData.name;
						friendReceiver.expression = talkData.expression_id;
						receivers.add(friendReceiver);

						receiverIds.add(mMyInfo.getUserId());
						receiverIds.add(talkData.user_id);
						final String topicId = Topic.generateID(ShopActivity.this, receiverIds);

						chatting.sender = mMyInfo.getUserId();
						chatting.topicid = topicId;
						chatting.nickname = mMyInfo.getName();
						chatting.message = mMyInfo.getName() + getString(R.string.shop_gift_message) + "\n"
								+ getString(R.string.shop_gift_message01);
						chatting.balloon = "";
						chatting.expression = mMyInfo.getExpressionId();
						chatting.action = "";
						chatting.code = "";
						chatting.command = "app.message";
						chatting.background = mMyInfo.getBackgroundId();
						for (Topic.Receiver receiver : receivers) {
							chatting.getReceivers().add(receiver.chatReceiver());
							chatting.getTarget().add(receiver.identifier);
						}
						Chatting.send(chatting);
					}

					// A GIFT caller is finished once the messages are sent; in other modes the
					// shop stays open.
					if(mType.equals("GIFT")){
						finish();						
					}
				}// ---------------------------- onClick() end //
			});
			break;

		case ALERT_GIFT_CANCEL: // 선물 취소.
			dialog.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}// ---------------------------- onClick() end //
			});
			break;

		// These are information-only results, so OK just closes the dialog.
		case ALERT_BUY_SUCCESS: // 인앱빌링 구매 완료.
		case ALERT_BUY_FAILE: // 인앱빌링 구매 실패.
		case ALERT_BUY_NOT_ABLE: // 인앱빌링 구매 사용불가.		
		case ALERT_BUY_CASH_FAIL2: // 캐쉬 구입 완전 실패.
			dialog.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}// ---------------------------- onClick() end //
			});
			break;

		case ALERT_BUY_CASH_FAIL1: // 캐쉬 구입 실패.
			dialog.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Retries verification with the same order number and receipt.
					performSHOP0005();
				}// ---------------------------- onClick() end //
			}).setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
				// Gives up on retrying. The receipt is stored through putPayment only when
				// mFailCheck is zero, mPaymentCheck is started, and the counter is reset for the
				// next order.
				public void onClick(DialogInterface dialog, int whichButton) {
					showDialog(ALERT_BUY_CASH_FAIL2, getString(R.string.shop_cash_failed_01)); // 캐쉬 구입 완전 실패.

					if (mFailCheck == 0) {
						mPaymentCheck.putPayment(mOrderNumber, mReceiptData); // 결제 증명을 로컬 디비에 저장.
					}

					hideProgressDialog();
					mPaymentCheck.start();
					mFailCheck = 0;
				}// ---------------------------- onClick() end //
			});
			break;		
			
		}// --------------------------switch end

		return dialog.create(); // 대화창 생성.
	}// ------------------------------onCreateDialog() end //

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {

		// Every show in this class goes through showDialog(int, String), so args always carries
		// MESSAGE.
		final String message = args.getString("MESSAGE");
		CustomDialog dlg = (CustomDialog) dialog;
		dlg.setMessage(message);

		super.onPrepareDialog(id, dialog, args);
	}// ------------------------------onPrepareDialog() end //

	private void showDialog(int id, String message) {

		// Wraps the message in the Bundle that onPrepareDialog reads.
		Bundle b = new Bundle();
		b.putString("MESSAGE", message);
		showDialog(id, b);
	}// ------------------------------showDialog() end //

	@Override
	protected void notifyListenedError(ProcessorProperty processor, TransactionException exception) {

		// A session error always goes to the base class, as do codes not listed here. A failed
		// SHOP0002 shows the server's message. A failed SHOP0005 stores the receipt on the first
		// failure and offers a retry. Example: failures at mFailCheck 0, 1 and 2 each show the
		// retry dialog and raise it, up to 3. The next failure shows the final dialog, resets the
		// count and starts mPaymentCheck.
		final StandardJSONTransaction tran = (StandardJSONTransaction) exception.getTransaction();			
		if (tran.ERROR.equals("app.system.session.invalid.error")) {

			super.notifyListenedError(processor, exception);
		} else {
			if (tran.CODE.equals("SHOP0002") == true) {
				hideProgressDialog();
				showDialog(ALERT_BUY_FAILE, exception.getMessage());
			} else if (tran.CODE.equals("SHOP0005") == true) {
				hideProgressDialog();
				if (mFailCheck >= 3) {

					showDialog(ALERT_BUY_CASH_FAIL2, getString(R.string.shop_cash_failed_01)); // 구매 실패.
					mFailCheck = 0;
					mPaymentCheck.start();
				} else {

					if (mFailCheck == 0) {
						mPaymentCheck.putPayment(mOrderNumber, mReceiptData); // 결제 증명을 로컬 디비에 저장.
					}

					showDialog(ALERT_BUY_CASH_FAIL1, getString(R.string.shop_cash_failed_00)); // 재시도 다이얼로그.
					mFailCheck++;
				}

			} else {
				super.notifyListenedError(processor, exception);
			}

		}

	}// ---------------------------notifyListenedError() end//

	@Override
	protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction) {

		// The base class sees every reply first. Only StandardJSONTransaction replies continue
		// here, and they are routed by CODE.
		super.notifyListenedTransaction(property, transaction); // 부모 노티.

		if (transaction instanceof StandardJSONTransaction) { // 표준 트랜잭션이 아닐 경우 무시.
		} else {
			return; // 무시.
		}// -------------------------if() end //

		final StandardJSONTransaction tran = (StandardJSONTransaction) transaction;

		if (tran.CODE.equals("SHOP0000") == true) {

			notifyListenedSHOP0000(tran);

		} else if (tran.CODE.equals("SHOP0002") == true) {

			notifyListenedSHOP0002(tran);

		} else if (tran.CODE.equals("SHOP0003") == true) {

			notifyListenedSHOP0003(tran);

		} else if (tran.CODE.equals("SHOP0004") == true) {

			notifyListenedSHOP0004(tran);

		} else if (tran.CODE.equals("SHOP0005") == true) {

			notifyListenedSHOP0005(tran);

		} else if (tran.CODE.equals("SHOP0006") == true) {

			notifyListenedSHOP0006(tran);

		} else if (tran.CODE.equals("SHOP0008") == true) {

			notifyListenedSHOP0008(tran);

		} else if (tran.CODE.equals("SYST0021") == true) {

			notifyListenedSYST0021(tran);

		} else if (tran.CODE.equals("SYST0019") == true) {

			notifyListenedSYST0019(tran);

		} // ------------------------if() end //
	}// ------------------------notifyListenedTransaction() end //

	private void performSYST0019() { // 상품에 대한 Resource List 가져오기.
		try {
			// Builds one item_id object per entry of mItemsId, the item ids of the product just
			// bought. A JSONException while building stops before anything is sent.
			final JSONArray array = new JSONArray();

			for (int i = 0; i < mItemsId.size(); i++) {
				final JSONObject object = new JSONObject();
				final ItemIdData itemIdData = (ItemIdData) mItemsId.get(i);
				object.put("item_id", itemIdData.item_id);
				array.put(object);
			}// --------------------for() end //

			final StandardJSONTransaction tran = new StandardJSONTransaction("SYST0019");
			tran.put("item_list", array);
			performBLNoSecure(tran);
			mRequest = tran.REQUEST;

		} catch (JSONException e) {
			e.printStackTrace();
		}// ------------------------try() end //
	}// ------------------------performSYST0019() end //

	private void notifyListenedSYST0019(StandardJSONTransaction tran) { // 상품에 대한 Resource List 가져오기.
		
		// Passes the resource id and download URL of every resource of every returned item to
		// TTElement.getElement. Any parse error ends the loops without a message, and resources
		// already passed stay handled.
		if (tran.REQUEST.equals(mRequest) == true) {

			try {				
				JSONArray system_resources = tran.getArray("item_list");				
				for (int i = 0; i < system_resources.length(); i++) {

					JSONObject object = (JSONObject) system_resources.get(i);
					JSONArray resource_list = JSONUtil.getSafeArray(object, "resource_list"); 
					for (int j = 0; j < resource_list.length(); j++) {					
						JSONObject objectTemp = (JSONObject) resource_list.get(j);

						TTElement.getElement(this, 
								JSONUtil.getSafeString(objectTemp, "resource_id"), 
								JSONUtil.getSafeString(objectTemp, "download_url"), null);
					}
				}				
			} catch (final Exception e) {
			}//--------------------------try() end //
			
		}//--------------------------if() end //
	}// ------------------------notifyListenedSYST0019() end //

	/**
	 * Asks for the RESOLUTION_TYPE code list; this is the first request of the setup chain.
	 */
	private void performSYST0021() { // 해상도 코드 가져오기.
		final StandardJSONTransaction tran = new StandardJSONTransaction("SYST0021");
		tran.put("common_code_id", "RESOLUTION_TYPE");
		performBLNoSecure(tran);

		mRequest = tran.REQUEST;
	}// ------------------------performSYST0021() end //

	/*
	 * @function : 화면 폭에 가장 가까운 해상도 코드를 고른 후 상점 프로토콜로 카테고리 리스트를 갖고 옴.
	 * 
	 * @parameter : 트랜젝션.
	 */

	private void notifyListenedSYST0021(StandardJSONTransaction tran) { // 해상도 코드 가져오기.
		// Picks the code_list entry whose numeric code is nearest to the display width, or to the
		// display height in landscape. Example: width 720 with codes 480, 720 and 1080 gives
		// distances 240, 0 and 360, so "720" is chosen. The comparison is strict, so the earlier
		// entry wins a tie. An empty list leaves index at -1 and sends nothing further; otherwise
		// SHOP0006 follows with the chosen code.
		if (tran.REQUEST.equals(mRequest) == true) {

			int localWidth = 0;
			if (GraphicsUtil.getDisplayOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
				// 액티비티가 세로 방향인 경우.
				localWidth = GraphicsUtil.getDisplayWidth(this);
			} else {
				// 액티비티가 가로 방향인 경우.
				localWidth = GraphicsUtil.getDisplayHeight(this);
			}

			final JSONArray array = tran.getArray("code_list");
			int index = -1;
			try {
				int chk = 0;
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);

					if (i == 0) {
						chk = Math.abs(object.getInt("code") - localWidth);
						index = i;
					} else {
						if (chk > Math.abs(object.getInt("code") - localWidth)) {
							chk = Math.abs(object.getInt("code") - localWidth);
							index = i;
						}
					}
				}
				if (index > -1) {
					mResolutionCode = array.getJSONObject(index).getString("code");
					performSHOP0006();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}// ------------------------notifyListenedSYST0021() end //

	private void performSHOP0000(String sort_code) { // 상품 리스트 패싱 동작.

		// Asks for up to 10 products for the current corner, search text and sort code, starting
		// at mNext. An empty mNext means the first page.
		final StandardJSONTransaction tran = new StandardJSONTransaction("SHOP0000");
		tran.put("resolution_code", mResolutionCode);
		tran.put("corner_code", mCategory);
		tran.put("search_word", mEditText.getText().toString());
		tran.put("sort_code", sort_code);
		tran.put("count", "10");
		tran.put("nextkey", mNext);
		performBLNoSecure(tran);

		mRequest = tran.REQUEST;
	}// ------------------------performSHOP0000() end //

	private void notifyListenedSHOP0000(StandardJSONTransaction tran) { // 상품 리스트 패싱 처리.
		// Appends the page to mArray rather than replacing it, so callers clear mArray and mNext
		// to start over. If parsing fails midway, products already added are kept. The empty-list
		// view depends on mIsShowNoList: the event view for the first tab, the normal view
		// otherwise. mNextOn is cleared so that scrolling can request the next page.
		if (tran.REQUEST.equals(mRequest) == true) {

			try {
				mNext = tran.getString("nextkey");
				final JSONArray array = tran.getArray("product_list");

				for (int i = 0; i < array.length(); i++) {
					final JSONObject object = array.getJSONObject(i);

					final DataUtil.ShopData shopActivityData = new DataUtil.ShopData();
					shopActivityData.product_id = JSONUtil.getSafeString(object, "product_id");		//해당 아이템에 대한 product id;
					shopActivityData.name = JSONUtil.getSafeString(object, "name");					//제품 이름
					shopActivityData.description = JSONUtil.getSafeString(object, "description");	//제품 설명
					shopActivityData.artist = JSONUtil.getSafeString(object, "artist");				//아티스트
					shopActivityData.unit = JSONUtil.getSafeString(object, "unit");					//제품 가격 단위(INK/CASH)
					shopActivityData.price = JSONUtil.getSafeString(object, "price");				//제품가격
					shopActivityData.title_icon_url = JSONUtil.getSafeString(object, "title_icon_url");//타이틀 이미지.
					shopActivityData.thumbnail_url = JSONUtil.getSafeString(object, "thumbnail_url");// 썸네일 url.
					shopActivityData.preview_url = JSONUtil.getSafeString(object, "preview_url");	// preview url.

					Vector<Object> item_list = new Vector<Object>(); //아이템 아이디 벡터
					for (int j = 0; j < JSONUtil.getSafeArray(object, "item_list").length(); j++) {
						final JSONObject itemOnject = (JSONObject) JSONUtil.getSafeArray(object, "item_list").get(j);
						ItemIdData itemIdData = new ItemIdData();
						itemIdData.item_id = JSONUtil.getSafeString(itemOnject, "item_id");
						item_list.add(itemIdData);
					}//-----------------------------for() end //
					shopActivityData.item_list = item_list; //아이템 아이디 추가.
					
					final RemoteImageBgView remoteImageBgView = new RemoteImageBgView(this); 	//썸네일 리모트 이미지.
					remoteImageBgView.download(JSONUtil.getSafeString(object, "thumbnail_url"));//썸네일 리모트 이미지.
					// The tag is the product's index within this page, not within mArray.
					remoteImageBgView.setTag(i);	//태그에 인덱스 추가.
					shopActivityData.remoteView = remoteImageBgView;
					mArray.add(shopActivityData);
				}

			} catch (final Exception e) {
			}//------------------------try() end //	
				
			final ScrollView cashScroll  = (ScrollView) findViewById(R.id.shop_cash_list_nolist);
			cashScroll.setVisibility(View.GONE);
			
			if (mIsShowNoList == true) {
				
				findViewById(R.id.shop_list_nolist).setVisibility(View.GONE);
								
				final ScrollView event = (ScrollView) findViewById(R.id.shop_event_list_nolist);
				if (mArray.size() <= 0) {
					findViewById(R.id.shop_listview).setVisibility(View.GONE);
					event.setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.shop_listview).setVisibility(View.VISIBLE);
					event.setVisibility(View.GONE);
				}
			} else {
				findViewById(R.id.shop_event_list_nolist).setVisibility(View.GONE);
				final ScrollView normal = (ScrollView) findViewById(R.id.shop_list_nolist);
				if (mArray.size() <= 0) {
					findViewById(R.id.shop_listview).setVisibility(View.GONE);
					normal.setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.shop_listview).setVisibility(View.VISIBLE);
					normal.setVisibility(View.GONE);
				}
			}
			
			mNextOn = false;		
			mShopActivityAdapter.setList(mArray);
		}
	}// ------------------------notifyListenedSHOP0000() end //

	/*
	 * @function : 구매하기
	 * 
	 * @parameter : 리뉴얼 값.
	 */
	private void performSHOP0002(String renewal) { // 구매하기.
		// Buys mProductId, the product open in the detail view. The reply carries the new ink and
		// cash balances. Renewal "0" is the first attempt, and "1" confirms a repurchase.
		final StandardJSONTransaction tran = new StandardJSONTransaction("SHOP0002");
		tran.put("product_id", mProductId);
		tran.put("renewal", renewal);
		performBLNoSecure(tran);

		mRequest = tran.REQUEST;
	}// ------------------------performSHOP0002() end //

	private void notifyListenedSHOP0002(StandardJSONTransaction tran) { // 구매하기.
		if (tran.REQUEST.equals(mRequest) == true) {
			// duplication "1" means the server wants the repurchase confirmed, which comes back
			// through ALERT_BUY_CHECK2. Any other value is a completed purchase: its balances are
			// shown, and its item resources are then fetched with SYST0019.
			final String duplication = tran.getString("duplication"); // 중복값.

			if (duplication.equals("1") == true) { // 중복값 1이면 갱신창 출력.
				showDialog(ALERT_BUY_CHECK2, getString(R.string.shop_detail_alert_buy_02));
			} else { // 그 외에는 구매 완료.
				mMyInfo.setInk(tran.getString("ink"));
				mMyInfo.setCash(tran.getString("cash"));

				mInkTextView.setText(StringUtil.makeStringWithComma(mMyInfo.getInk()));
				mCashTextView.setText(StringUtil.makeStringWithComma(mMyInfo.getCash()));

				showDialog(ALERT_BUY_BUY, getString(R.string.shop_detail_alert_buy_03));
				performSYST0019(); //상품에 대한 Resource List 가져오기.
			}
		}

	}// ------------------------notifyListenedSHOP0002() end //

	private void performSHOP0003() { // 캐쉬 상품 리스트 가져오기.

		// Asks for the cash products. It is sent each time the cash tab is selected, after the old
		// buttons were removed.
		final StandardJSONTransaction tran = new StandardJSONTransaction("SHOP0003");
		performBLNoSecure(tran);
		mRequest = tran.REQUEST;
	}// ------------------------performSHOP0003() end //

	private void notifyListenedSHOP0003(StandardJSONTransaction tran) { // 캐쉬 상품 리스트 가져오기.
		if (tran.REQUEST.equals(mRequest) == true) {

			try {
				// Each cash product becomes a row in mArray and a 44dp SetupButtonGroup in the
				// cash layout. The button is labelled with the cash it provides and with its price
				// followed by a fixed currency character. Every button gets 10dp left, top and
				// right margins; only the last one also gets a 10dp bottom margin.
				final JSONArray array = tran.getArray("cash_list");

				for (int i = 0; i < array.length(); i++) {
					final JSONObject object = array.getJSONObject(i);

					final DataUtil.ShopData shopActivityData = new DataUtil.ShopData();
					shopActivityData.product_id = JSONUtil.getSafeString(object, "product_id");
					shopActivityData.provide_cash = JSONUtil.getSafeString(object, "provide_cash");
					shopActivityData.price = JSONUtil.getSafeString(object, "price");
					shopActivityData.unit = JSONUtil.getSafeString(object, "unit");

					mArray.add(shopActivityData);

					final LinearLayout layout = (LinearLayout) findViewById(R.id.shop_cash_linearlayout);
					final SetupButtonGroup button = new SetupButtonGroup(this);
					final HashMap<String, Object> dataHash = SetupButtonGroup.makeInfomation(
							StringUtil.makeStringWithComma(JSONUtil.getSafeString(object, "provide_cash"))
									+ getString(R.string.shop_cash_list_provide_cash), Color.BLACK, "", -1, -1,
							StringUtil.makeStringWithComma(JSONUtil.getSafeString(object, "price")) + " " + "\uffe6",
							Color.GRAY, -1, true, -1, true);

					button.addButtonGroup(dataHash, 0);
					button.makeButtonGroup();
					button.setTag(i);
					button.setOnGroupClickListener(mGroupClickListener);
					final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							GraphicsUtil.makeDipToPixel(this, 44));
					if (i >= array.length() - 1) {
						params.setMargins(GraphicsUtil.makeDipToPixel(this, 10),
								GraphicsUtil.makeDipToPixel(this, 10), GraphicsUtil.makeDipToPixel(this, 10),
								GraphicsUtil.makeDipToPixel(this, 10));
					} else {
						params.setMargins(GraphicsUtil.makeDipToPixel(this, 10),
								GraphicsUtil.makeDipToPixel(this, 10), GraphicsUtil.makeDipToPixel(this, 10), 0);
					}
					layout.addView(button, params);
				}

			} catch (final Exception e) {
			}

			findViewById(R.id.shop_list_nolist).setVisibility(View.GONE);
			findViewById(R.id.shop_event_list_nolist).setVisibility(View.GONE);
			final ScrollView cashScroll = (ScrollView) findViewById(R.id.shop_cash_list_nolist);
			// The cash empty view is shown only when no cash product was added.
			if (mArray.size() <= 0) {

				cashScroll.setVisibility(View.VISIBLE);
			} else {
				cashScroll.setVisibility(View.GONE);
			}

		}
	}// ------------------------notifyListenedSHOP0003() end //

	/*
	 * @function : 구매하기 주문번호 받아오기.
	 * 
	 * @parameter1 : 상품 아이디.
	 */

	private void performSHOP0004(String product_id) { // 구매하기 주문번호 받아오기.
		// Stores the product id for the billing request and for SHOP0005, then asks for an order
		// number with order_settle_type "100".
		mProductId = product_id;

		final StandardJSONTransaction tran = new StandardJSONTransaction("SHOP0004");
		tran.put("product_id", product_id);
		tran.put("order_settle_type", "100");
		performBLNoSecure(tran);
		mRequest = tran.REQUEST;
	}// ------------------------performSHOP0004() end //

	private void notifyListenedSHOP0004(StandardJSONTransaction tran) { // 구매하기 주문번호 받아오기.
		if (tran.REQUEST.equals(mRequest) == true) {

			// Keeps the order number for SHOP0005. It then either starts the in-app purchase of
			// mProductId, whose result arrives in onSuccess or onFaile, or reports that billing is
			// not available to this user.
			mOrderNumber = tran.getString("order_number");

			if (mStatus.getInAppEnable() == true) { // 인앱빌링 사용 가능한 유저인지 판단.
				mInAppProcessor.setOnInAppListener(this); // shared instance: results go to the screen that asked
				mInAppProcessor.requestPurchase(mProductId, null);
			} else { // 인앱빌링 사용 불가능한 유저일 경우.

				hideProgressDialog();
				showDialog(ALERT_BUY_NOT_ABLE, getString(R.string.shop_detail_alert_buy_05));
			} // --------------------------------------------if() end //

		}
	}// ------------------------notifyListenedSHOP0004() end //

	private void performSHOP0005() { // 결제 증명 확인 동작.

		// Sends the order number and the billing receipt for verification. The
		// ALERT_BUY_CASH_FAIL1 dialog sends it again on each retry.
		final StandardJSONTransaction tran = new StandardJSONTransaction("SHOP0005");
		tran.put("order_number", mOrderNumber);
		tran.put("receipt_data", mReceiptData);
		performBLNoSecure(tran);
		mRequest = tran.REQUEST;
	}// ------------------------performSHOP0005() end //

	private void notifyListenedSHOP0005(StandardJSONTransaction tran) { // 결제 증명 확인 동작.
		if (tran.REQUEST.equals(mRequest) == true) {
			// Verification succeeded. The server's message is shown, the retry count is reset, and
			// MyInfo is asked to refresh, which updates the labels through myInfoListener. The
			// locally kept receipt for this order is removed.
			hideProgressDialog();

			showDialog(ALERT_BUY_SUCCESS, tran.MESSAGE); // 팝업 창 띄우기.
			mFailCheck = 0;
			mMyInfo.request();
			mPaymentCheck.removePayment(mOrderNumber); // 로컬디비 결제증명 제거.
		}
	}// ------------------------notifyListenedSHOP0005() end //

	private void performSHOP0006() { // 카테고리 리스트 가져오기.

		final StandardJSONTransaction tran = new StandardJSONTransaction("SHOP0006");
		tran.put("resolution_code", mResolutionCode);
		performBLNoSecure(tran);
		mRequest = tran.REQUEST;
	}// ------------------------performSHOP0006() end //

	private void notifyListenedSHOP0006(StandardJSONTransaction tran) { // 카테고리 리스트 가져오기.
		if (tran.REQUEST.equals(mRequest) == true) {

			try {
				// Rebuilds the categories and tabs: one tab per corner in order, the first with a
				// red background, then a fixed cash tab last. The second category is selected, and
				// its sort codes fill the spinner. Any parse failure stops the rest without a
				// message.
				mCornerList.removeAllElements();
				mSpinnerArray.removeAllElements();

				final JSONArray array = tran.getArray("corner_list");
				for (int i = 0; i < array.length(); i++) {
					final JSONObject object = array.getJSONObject(i);

					final ShopCornerData cornerData = new ShopCornerData();
					cornerData.code = JSONUtil.getSafeString(object, "code");
					cornerData.name = JSONUtil.getSafeString(object, "name");
					cornerData.icon_url = JSONUtil.getSafeString(object, "icon_url");

					for (int j = 0; j < JSONUtil.getSafeArray(object, "sort_code_list").length(); j++) {
						final JSONObject sortCodeObject = JSONUtil.getSafeArray(object, "sort_code_list").getJSONObject(
								j);
						final SortCodeData sortCodeData = new SortCodeData();
						sortCodeData.code = JSONUtil.getSafeString(sortCodeObject, "code");
						sortCodeData.name = JSONUtil.getSafeString(sortCodeObject, "name");
						cornerData.sort_code_list.add(sortCodeData);
					}
					mCornerList.add(cornerData);
				}
				mScrollTabHeader.layer.removeAllViews();
				for (int i = 0; i < mCornerList.size(); i++) {

					final ShopCornerData cornerData = (ShopCornerData) mCornerList.get(i);
					final RemoteImageButton imageButton = new RemoteImageButton(this);
					if (i == 0) {
						imageButton.setBackgroundResource(R.drawable.shop_image_button_tab_bg_red_selector);
					} else {
						imageButton.setBackgroundResource(R.drawable.shop_image_button_tab_bg_selector);
					}
					mScrollTabHeader.layer.addView(imageButton);
					imageButton.download(cornerData.icon_url);
				}
				final ImageButton cashButton = new ImageButton(this);
				cashButton.setBackgroundResource(R.drawable.shop_image_button_tab_bg_selector);
				cashButton.setImageResource(R.drawable.shop_image_tab_item_cash);
				mScrollTabHeader.layer.addView(cashButton);
				// Example: 5 categories plus cash make 6 tabs, which fit the 6 visible slots, so
				// both arrows are disabled. 6 categories make 7 tabs and keep the arrows.
				if (mScrollTabHeader.layer.getVisibleCount() >= (mCornerList.size() + 1)) {
					mScrollTabHeader.leftEnable(false);
					mScrollTabHeader.rightEnable(false);
				}

				// setSelection(1) and mCornerList.get(1) must name the same corner, so that the
				// tab, mCategory and the spinner agree.
				mScrollTabHeader.layer.setSelection(1);

				final ShopCornerData cornerData = (ShopCornerData) mCornerList.get(1);
				mCategory = cornerData.code;
				final Vector<SortCodeData> sortCodeArray = cornerData.sort_code_list;

				mIsShowNoList = false;
				final Vector<String> arrayList = new Vector<String>();
				for (int j = 0; j < sortCodeArray.size(); j++) {
					final SortCodeData sortCodeData = sortCodeArray.get(j);
					arrayList.add(sortCodeData.name);
					mSpinnerArray.add(sortCodeData.code);
				}
				final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, arrayList);
				spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// No list request is sent here. The first SHOP0000 comes from
				// onShopComboSelectedListener when the spinner reports its selection.
				mSpinner.setAdapter(spinnerArrayAdapter);

			} catch (final Exception e) {
			}
		}
	}// ------------------------notifyListenedSHOP0006() end //

	private void performSHOP0008(String title, String comment) { // 선물.
		// Sends the gift of mProductId with one recipient_user_id object for each friend in
		// mGiftFriendsList. A JSONException skips only that friend.
		final StandardJSONTransaction tran = new StandardJSONTransaction("SHOP0008");
		tran.put("product_id", mProductId);
		tran.put("title", title);
		tran.put("message", comment);

		final JSONArray array = new JSONArray();
		for (int i = 0; i < mGiftFriendsList.size(); i++) {
			try {
				final JSONObject object = new JSONObject();
				object.put("recipient_user_id", ((DataUtil.TalkData) mGiftFriendsList.get(i)).user_id);

				array.put(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		tran.put("recipient_list", array);
		performBLNoSecure(tran);
		mRequest = tran.REQUEST;
	}// ------------------------performSHOP0008() end //

	private void notifyListenedSHOP0008(StandardJSONTransaction tran) {
		
		// Shows the new balances, reports how many friends were gifted, and asks MyInfo to
		// refresh. The OK button of the done dialog then sends the chat notices.
		if (tran.REQUEST.equals(mRequest) == true) {

			mMyInfo.setInk(tran.getString("ink"));
			mMyInfo.setCash(tran.getString("cash"));

			mInkTextView.setText(StringUtil.makeStringWithComma(mMyInfo.getInk()));
			mCashTextView.setText(StringUtil.makeStringWithComma(mMyInfo.getCash()));
			showDialog(ALERT_GIFT_BUY, mProductName + getString(R.string.shop_detail_alert_gift_03) + mGiftFriendsList.size() + getString(R.string.shop_detail_alert_gift_04));
			mMyInfo.request();
		}
	}// ------------------------notifyListenedSHOP0008() end //

	/*
	 * @function : 마이정보 인터페이스로 부터 노티를 받고 내 정보를 갱신 시켜주는 동작을 한다.
	 */
	MyInfo.MyInfoListener myInfoListener = new MyInfo.MyInfoListener() {

		@Override
		public void onMyInfoNotify(StandardJSONTransaction tran) {
			// Called with MyInfo updates, such as those requested by the SHOP0005 and SHOP0008
			// handlers.
			mInkTextView.setText(StringUtil.makeStringWithComma(mMyInfo.getInk()));
			mCashTextView.setText(StringUtil.makeStringWithComma(mMyInfo.getCash()));
		}// ------------------------onMyInfoNotify() end //

		@Override
		public void onMyInfoError(ProcessorProperty property, TransactionException exception) {
			hideProgressDialog();
			showErrorDialog(exception);
		}// ------------------------onMyInfoError() end //
	};// ------------------------myInfoListener() end //

	/*
	 * @function : 액션바나 선택값이 바뀔때 원하는 메시지를 토스트로 출력해주는 동작을 한다.
	 * 
	 * @parameter1 : 출력할 메시지.
	 * 
	 * @parameter2 : 길이값.
	 */
	private void makeToast(String message, int duration) {

		// Reuses one Toast and cancels the one on screen first, so quick tab changes replace the
		// message rather than queue several.
		mToast.cancel();
		mToast.setText(message);
		mToast.setDuration(duration);
		mToast.show();
	}// ------------------------makeToast() end //

	/*
	 * @function : 타이틀바 버튼 클릭시 발생하는 이벤트.
	 */
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {

		@Override
		public void onTitleClick(View view, int viewType, int type) {
			switch (viewType) {// ----------------------switch start
			// TITLE_BAR_LEFT is the back button. TALK callers get RESULT_OK, as in
			// onBackPressed.
			case TitleBar.TITLE_BAR_LEFT: // 왼쪽 버튼.
				if ("TALK".equals(mType)) {
					setResult(RESULT_OK);
					finish();
				} else {
					finish();
				}
				break;
			}// --------------------------switch end
		}// -----------------------------onTitleClick() end //
	};// -----------------------------mTitleClickListener() end //

	/**
	 * The callbacks are empty. Setting any WebViewClient keeps page navigation inside the WebView
	 * instead of handing links to another app.
	 */
	WebViewClient mClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}
	};//-----------------------------mClient end //

	RemoteImageView.RemoteImageViewListener mRemoteListener = new RemoteImageView.RemoteImageViewListener() {

		@Override
		public void onFinished(RemoteImageView image) {
			// Only a finished download reveals the title image, which settingDetailView and
			// hideDetailView hide.
			image.setVisibility(View.VISIBLE);
		}

		@Override
		public void onFailed(RemoteImageView image) {
		}

		@Override
		public void onCanceled(RemoteImageView image) {
		}
	};//-----------------------------RemoteImageViewListener() end //

	/*
	 * @function : 핸드폰의 화면 회전값에 따른 잉크, 캐쉬 표시 폭 조절.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Caps the ink and cash labels at 50dp in portrait and 200dp in landscape; other
		// orientation values leave them unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) { // 세로
			mInkTextView.setMaxWidth(GraphicsUtil.makeDipToPixel(this, 50));
			mCashTextView.setMaxWidth(GraphicsUtil.makeDipToPixel(this, 50));

		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { // 가로
			mInkTextView.setMaxWidth(GraphicsUtil.makeDipToPixel(this, 200));
			mCashTextView.setMaxWidth(GraphicsUtil.makeDipToPixel(this, 200));

		} // --------------------------if() end //
	}// -----------------------------onConfigurationChanged() end //

	@Override
	public void onFaile() { // 인앱빌링 결제 실패 콜백.
		// The billing request failed, so no verification is sent, and the progress dialog opened
		// by the cash button is closed.
		hideProgressDialog();
		showDialog(ALERT_BUY_FAILE, getString(R.string.shop_detail_alert_buy_04));
	}// -----------------------------onFaile() end //

	@Override
	 public void onSuccess(String data) { // 인앱빌링 결제 성공 콜백.
		 // The billing result becomes the receipt for SHOP0005, which sends it together with
		 // mOrderNumber.
		 mReceiptData = data;
		 performSHOP0005();
	}// -----------------------------onSuccess() end //

	@Override
	public void onSelect(IKScrollView tab) {

		// A tab change resets the search text, paging and rows, and hides every panel before
		// showing the one for the new tab. A category tab loads its sort codes into the spinner,
		// and the spinner's selection callback then fetches the list. The cash tab, one index past
		// the last category, clears its buttons and asks for the cash products.
		hideDetailView(); // 디테일뷰 숨김.
		if (tab.selection == 0) {
			mIsShowNoList = true;
		} else {
			mIsShowNoList = false;
		}
		findViewById(R.id.shop_cash_scrollview).setVisibility(View.GONE);
		findViewById(R.id.shop_detailview_scrollview).setVisibility(View.GONE);
		findViewById(R.id.shop_listview).setVisibility(View.GONE);

		mEditText.setText(""); // 검색어 초기화.
		mNext = ""; // 넥스트 값 리셋.

		mArray.removeAllElements();	
		mShopActivityAdapter.setList(mArray);
		
		hideKeyPad(); // 키패드 숨김.

		if (tab.selection < mCornerList.size()) { // 스크롤탭이 캐쉬 아닐경우.
			final ShopCornerData cornerData = (ShopCornerData) mCornerList.get(tab.selection);

			makeToast(cornerData.name, Toast.LENGTH_SHORT);
			mCategory = cornerData.code;
			final Vector<SortCodeData> sortCodeArray = cornerData.sort_code_list;

			mSpinnerArray.removeAllElements(); // 이전 카테고리의 정렬 코드 삭제.
			final Vector<String> arrayList = new Vector<String>();
			for (int j = 0; j < sortCodeArray.size(); j++) {
				final SortCodeData sortCodeData = sortCodeArray.get(j);
				arrayList.add(sortCodeData.name);
				mSpinnerArray.add(sortCodeData.code);
			}
			final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, arrayList);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinner.setAdapter(spinnerArrayAdapter);

			findViewById(R.id.shop_listview).setVisibility(View.VISIBLE);

		} else { // 캐쉬일 경우.

			makeToast(getString(R.string.shop_button_tab_item_cash), Toast.LENGTH_SHORT);
			mCategory = "CASH";
			findViewById(R.id.shop_cash_scrollview).setVisibility(View.VISIBLE);
			final LinearLayout cashLayout = (LinearLayout) findViewById(R.id.shop_cash_linearlayout);
			cashLayout.removeAllViews();
			performSHOP0003();
		} // --------------------------------------------if() end //
	}// -----------------------------onSelect() end //
}
