/*
 * Holds a shared list of popup notices parsed from a JSON array and shows them as a tabbed panel,
 * with one tab button and one content view per notice. setNotificationList fills the static
 * sNoticeList and skips any notice whose popup_id is already stored in the
 * "Preferences_notification" preferences. show then builds the tabs and views from that list in
 * the same order, so a tab index, a view index and a list index all refer to the same notice.
 * Selecting a tab makes only its view visible. Closing removes notices from the list and, when the
 * check view is ticked, stores their popup_id so later loads leave them out.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Vector;

import net.welvabex.android.app.NoticeActivity;
import net.welvabex.android.app.R;
import net.welvabex.android.util.GraphicsUtil;
import net.welvabex.android.util.PreferenceUtil;
import net.welvabex.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 팝업 공지
 */
public class PopupNotice extends LinearLayout implements IKScrollView.OnSelectListener, IKCheckView.OnCheckListener, View.OnClickListener {
	
	//
	// public
	//
	public static class Data {
		/**
		 * Key of the preference entry that keeps this notice out of later loads once it is stored.
		 */
		public String popup_id;
		/**
		 * Used as the text of this notice's tab button.
		 */
		public String popup_type;
		/**
		 * Chooses the content view: TEXT, HTML or URL, matched ignoring case; any other value is
		 * shown as plain text.
		 */
		public String contents_type;
		public String contents;
		/**
		 * Flipped by onCheck; saveClose decides what to store from the check view, not from this
		 * field.
		 */
		public boolean isCheck;
	}
	
	//
	// private
	//
	private IKScrollTabHeader mHeaderView;
	private RelativeLayout mContentsView;
	private IKCheckView mCheckView;
	
	/**
	 * Content views in tab order; element i belongs to tab i and to sNoticeList element i.
	 */
	private Vector<View> mViews = new Vector<View>();
	
	/**
	 * Static, so the list filled by setNotificationList is shared by every instance of this view.
	 */
	public static Vector<Data> sNoticeList = new Vector<Data>();
	
	//
	// ---------------------------------------------------------------------
	// constructor
	// ---------------------------------------------------------------------
	//
	public PopupNotice(Context context, AttributeSet attrs) {
		// init must run before setUpView, because setUpView looks up children of the layout that
		// init inflates.
		super(context, attrs);
		init();
		setUpView();
	}
	
	public PopupNotice(Context context) {
		this(context, null);
	}
	
	private void init() {
    	LayoutInflater inflater = LayoutInflater.from(getContext());
    	// Passing true attaches the layout's children directly to this view.
    	inflater.inflate(R.layout.widget_popup_notice, this, true);
    	
    	setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
	}
	
	private void setUpView() {
		mHeaderView = (IKScrollTabHeader) findViewById(R.id.popup_notice_tab_header);
		mHeaderView.setBackgroundColor(Color.BLACK);
		
		mContentsView = (RelativeLayout) findViewById(R.id.popup_notice_contents_layout);
		
		mCheckView = (IKCheckView) findViewById(R.id.popup_notice_check);
		mCheckView.setClickEnable(true);
		
		findViewById(R.id.popup_notice_close_btn).setOnClickListener(this);
		findViewById(R.id.popup_notice_close_all_btn).setOnClickListener(this);
		
		mHeaderView.layer.setSpace(GraphicsUtil.makeDipToPixel(getContext(), 4));
		mHeaderView.layer.setOnSelectListener(this);
		mCheckView.setOnCheckListener(this);
	}
	
	//
	// ---------------------------------------------------------------------
	// static function
	// ---------------------------------------------------------------------
	//
	public static void setNotificationList(Context context, JSONArray list) {
		
		// Clearing first makes each call replace the list; a null array leaves it empty.
		sNoticeList.clear();
		
		if (list != null) {
			int count = list.length();
			
			for (int i = 0; i < count; ++i) {
				// A malformed element is skipped and the loop goes on with the next one.
				try {
					JSONObject object = list.getJSONObject(i);
					insertData(context, object);
				} catch (JSONException e) {
				}
			}
			
			removePreference(context, list);
		}
	}
	
	private static void insertData(Context context, JSONObject object) {
		try {
			// If any of the four keys is missing, getString throws and this notice is dropped;
			// non-string values are turned into text.
			String popup_id = object.getString("popup_id");
			String popup_type = object.getString("popup_type");
			String contents_type = object.getString("contents_type");
			String contents = object.getString("contents");
			
			// A notice whose popup_id was stored by a checked close is not added, so it stays
			// hidden.
			if (isPreferenceContains(context, popup_id) == false) {
				Data data = new Data();
				data.popup_id = popup_id;
				data.popup_type = popup_type;
				data.contents_type = contents_type;
				data.contents   = contents;
				data.isCheck = false;
				sNoticeList.add(data);
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}
	
	// preference에 popup_id가 있는지 검사
	private static boolean isPreferenceContains(Context context, String key) {
		return PreferenceUtil.contains(context, "Preferences_notification", key);
	}
	
	private static void removePreference(Context context, JSONArray list) {
		try {
			String isRemove = null;
			int count = list.length();
			
			for (int i = 0; i < count; ++i) {
				String key = (String) list.getJSONObject(i).get("popup_id");
				if (PreferenceUtil.contains(context, "Preferences_notification", key)) {
					isRemove = key;
					break;
				}
			}
			
			if ("".equals(isRemove)) {
				PreferenceUtil.removeData(context, "Preferences_notification", isRemove);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//
	// ---------------------------------------------------------------------
	// public function
	// ---------------------------------------------------------------------
	//
	public void show() {
		int count = sNoticeList.size();
		// On an empty list nothing is rebuilt and any tabs already built stay as they are.
		if (count != 0) {
			makePopupNotice();
		}
	}
	
	public void hide() {
		((NoticeActivity) getContext()).hide();
	}
	
	private void makePopupNotice() {
		// Clears the tabs, views and content area so a rebuild after a close reflects only the
		// current list.
		mViews.removeAllElements();
		mHeaderView.layer.removeAllViews();
		mContentsView.removeAllViews();
		
		// notification count check
		int count = sNoticeList.size();
		for (int i = 0; i < count; ++i) {
			Data data = sNoticeList.elementAt(i);
			mHeaderView.layer.addView(makeTabButton(data.popup_type));
			View view = null;
			String type = data.contents_type;
			
			// TEXT and unknown types get a scrolling text view, HTML renders the contents string,
			// and URL loads the contents as an address.
			if (type.equalsIgnoreCase("TEXT"))
				view = makeScrollView(data.contents);
			else if (type.equalsIgnoreCase("HTML"))
				view = makeHTMLWebView(data.contents);
			else if (type.equalsIgnoreCase("URL"))
				view = makeUrlWebView(data.contents);
			else
				view = makeScrollView(data.contents);
			
			mViews.addElement(view);
			// Every view is added at full size into the same RelativeLayout, so they overlap;
			// setSelection keeps only one of them visible.
			mContentsView.addView(view, makeRelativeLayoutLayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}
		
		// The first notice is selected after every build.
		setSelection(0);
	}
	
	private void setSelection(int selection) {
		mHeaderView.setLeftAndRight(mHeaderView.layer);
		mHeaderView.layer.setSelection(selection);
		
		int count = mViews.size();
		// Shows the view at selection and sets all others to GONE; with 3 notices and selection 1,
		// views 0 and 2 are hidden.
		for (int i = 0; i < count; ++i) {
			View view = mViews.elementAt(i);
			if (i == selection) view.setVisibility(View.VISIBLE);
			else view.setVisibility(View.GONE);
		}
	}
	
	private Button makeTabButton(String text) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setBackgroundResource(R.drawable.shop_image_button_tab_bg_selector);
		
		return button;
	}
	
	private TextView makeTextView(String text) {
		TextView textView = new TextView(getContext());
		// Turns the two-character sequence backslash-n into real line breaks.
		text = StringUtil.replace(text, "\\n", "\n");
		textView.setText(text);
		textView.setTextColor(Color.BLACK);
		textView.setVerticalScrollBarEnabled(true);
		
		return textView;
	}

	private View makeScrollView(String text) {
		ScrollView scrollView = new ScrollView(getContext());
		// Lets the text fill the scroll area even when it is shorter than the view.
		scrollView.setFillViewport(true);
		
		TextView textView = new TextView(getContext());
		// Same backslash-n to line-break conversion as in makeTextView.
		text = StringUtil.replace(text, "\\n", "\n");
		textView.setText(text);
		textView.setTextColor(Color.BLACK);
		textView.setPadding(10, 10, 10, 10);
		// Converts 9 dip to pixels, so the text size follows screen density.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GraphicsUtil.makeDipToPixel(getContext(), 9));
		scrollView.addView(textView);
		
		return scrollView;
	}
	
	private WebView makeUrlWebView(String url) {
		WebView webView = new WebView(getContext());
		webView.getSettings().setLoadWithOverviewMode(true); 
		webView.loadUrl(url);
		// A plain WebViewClient keeps link navigation inside this WebView rather than handing it
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		
		return webView;
	}
	
	private WebView makeHTMLWebView(String source) {
		WebView webView = new WebView(getContext());
		webView.getSettings().setLoadWithOverviewMode(true); 
		// A null base URL with text/html and UTF-8 renders the source string itself as the page.
		webView.loadDataWithBaseURL(null, source, "text/html", "UTF-8", null);
		webView.setWebViewClient(new WebViewClient());
		
		return webView;
	}
	
	private RelativeLayout.LayoutParams makeRelativeLayoutLayoutParams(int width, int height) {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
		
		return param;
	}
	
	private void setTabCheck(int index, boolean isCheck) {
		Data data = sNoticeList.get(index);
		data.isCheck = isCheck;
		sNoticeList.set(index, data);
	}
	
	//
	// ---------------------------------------------------------------------
	// event
	// ---------------------------------------------------------------------
	//
	public void onSelect(IKScrollView scrollView) {
		setSelection(scrollView.selection);
	}

	public void onCheck(View v, boolean isCheck) {
		// The current tab index is also the list index of the notice on screen.
		int index = mHeaderView.layer.selection;
		
		Data data = sNoticeList.get(index);
		data.isCheck = !data.isCheck;
		setTabCheck(index, data.isCheck);
	}

	//
	// ---------------------------------------------------------------------
	// click event
	// ---------------------------------------------------------------------
	//
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.popup_notice_close_btn:
			// Close removes only the notice on screen; the panel is then rebuilt from the notices
			// that remain.
			saveClose(mHeaderView.layer.selection);
			// Once the last notice is gone, the view is hidden and the hosting NoticeActivity is
			// asked to hide.
			if (sNoticeList.size() == 0) {
				setVisibility(View.GONE);
				hide();
			}
			makePopupNotice();
			break;
			
		case R.id.popup_notice_close_all_btn:
			// Close-all closes every notice, storing each id if the check view is ticked, and then
			// hides the activity.
			saveCloseAll();
			hide();
			break;
		}
	}
	
	public void hideNotice() {
		setVisibility(View.GONE);
	}

	// preference에 popup_id 저장.
	private void saveClose(int current) {
		// Whether the id is stored depends on the single check view, which applies to whichever
		// notice is closed; the id is used as both key and value.
		Data data = sNoticeList.get(current);
		String popup_id = data.popup_id;
		
		if (mCheckView.isCheck()) {
			PreferenceUtil.putStringData(getContext(), "Preferences_notification", popup_id, popup_id);
		}
		// Removing shifts every later notice down by one index.
		sNoticeList.remove(current);
	}
	
	private void saveCloseAll() {
		int count = sNoticeList.size();
		// Walks from the end, so removals never shift the indices still to be visited; with 3
		// notices it closes 2, then 1, then 0.
		for (int i = count-1; i >= 0; --i) {
			saveClose(i);
		}
	}
}
