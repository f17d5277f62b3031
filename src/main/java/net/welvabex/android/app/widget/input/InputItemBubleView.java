/*
 * Shows a grid of selectable items built from JSON groups, plus a larger preview of the chosen
 * item with a clear button. setDatas flattens each group's resource_list into one list that feeds
 * ItemAdapter, and it takes equip_resource_id as the starting selection. setViewer switches
 * between the preview and a placeholder dot. mSelectId is the shared selection state: setViewer
 * writes it and the adapter reads it to draw the check mark, so every change is followed by
 * notifyDataSetChanged. Tapping the already selected cell hides the owning InputCountrol and
 * brings up the soft keyboard, so setOwer must be called before a cell can be tapped twice.
 */
package net.welvabex.android.app.widget.input;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Vector;

import net.fenvedex.android.util.JSONUtil;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.ElementView;
import net.welvabex.android.util.GraphicsUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputItemBubleView extends LinearLayout {
	private Context mContext;
	private Vector<Object> mDatas;
	/**
	 * Flat list of every group's resource_list entries, in group order; grid positions index into
	 * it.
	 */
	private Vector<Object> mListDatas = new Vector<Object>();
	private InputCountrol mControl;
	
	private ImageButton mClearBtn;
	private ElementView mItemView;
	private ImageView mDummyView;
	private GridView mItemList;
	private ItemAdapter mAdapter;
	
	/**
	 * Resource id of the current selection; an empty string means nothing is selected and the
	 * placeholder is shown.
	 */
	private String mSelectId = "";
	/**
	 * Grid position of the last tapped cell, or -1; it is compared with the next tap to detect a
	 * repeat tap.
	 */
	private int mSelectPos = -1;
	
	public InputItemBubleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
		setUpView();
	}

	public InputItemBubleView(Context context) {
		this(context, null);
	}
	
	private void init() {
		LayoutInflater.from(mContext).inflate(R.layout.widget_input_buble_view, this, true); 
	}
	
	private void setUpView() {
		mItemView = (ElementView)findViewById(R.id.input_control_buble_item);
		
		mDummyView = (ImageView)findViewById(R.id.input_control_buble_viewer_dummy);
		mDummyView.setBackgroundResource(R.drawable.inputcontrol_image_balloon_default_dot);
		
		mClearBtn = (ImageButton)findViewById(R.id.input_control_buble_viewer_close_btn);
		mClearBtn.setOnClickListener(mClickListener);
		
		mAdapter = new ItemAdapter();
		mItemList = (GridView)findViewById(R.id.input_control_buble_item_list);
		mItemList.setAdapter(mAdapter);
		mItemList.setOnItemClickListener(mItemClickListener);
	}
	
	public void setOwer(InputCountrol control) {
		mControl = control;
	}
	
	/**
	 * If more than one group has a non-null equip_resource_id, the last one wins. A JSONException
	 * stops the flattening partway, but the viewer and grid are still refreshed with what was
	 * collected.
	 */
	public void setDatas(Vector<Object> datas) {
		try {
			mDatas = datas;
			mListDatas.removeAllElements();
			mSelectPos = -1;
			
			int length = mDatas.size();
			for(int i=0; i<length; i++){
				JSONObject obj = (JSONObject)mDatas.get(i);
				String resourceId = JSONUtil.getSafeString(obj, "equip_resource_id");
				if(resourceId != null){
					mSelectId = resourceId;
				}
				
				JSONArray lists = obj.getJSONArray("resource_list");
				int size = lists.length();
				for(int j=0; j<size; j++){
					JSONObject list = (JSONObject)lists.get(j);
					mListDatas.add(list);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Restores the preview for the equipped id with an empty download url, so only the id is
		// handed to ElementView.setKey.
		setViewer(mSelectId, "");
		mAdapter.notifyDataSetChanged();		
	}
	
	public String getItemId() {
		return mSelectId;
	}
	
	public void clearData() {
		mSelectPos = -1;
		// setViewer also resets mSelectId to "", so the check mark disappears after the refresh.
		setViewer("", "");
		mAdapter.notifyDataSetChanged();
	}
	
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A second tap on the same cell confirms the choice: the panel is hidden and the
			// keyboard is shown for the owner's edit field. The selection is still re-applied
			// below.
			if(mSelectPos == position){
				mControl.hide();
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mControl.input.edit, 0);
			}
			
			mSelectPos = position;
			
			JSONObject obj = (JSONObject)mListDatas.get(position);
			String resourceId = JSONUtil.getSafeString(obj, "resource_id");
			String download_url = JSONUtil.getSafeString(obj, "download_url");
			setViewer(resourceId, download_url);
			mAdapter.notifyDataSetChanged();
		}
	};
	
	private OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setViewer("", "");
			mSelectPos = -1;
			mSelectId = "";
			mAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * resourceId must be non-null, because length() is called on it. For an empty id, the clear
	 * button and preview are hidden and the dot is shown; otherwise the preview is cleared before
	 * the new key is loaded.
	 */
	private void setViewer(String resourceId, String download_url) {
		mSelectId = resourceId;
		if (resourceId.length() <= 0) {
			mClearBtn.setVisibility(View.GONE);
			mItemView.setVisibility(View.GONE);
			mDummyView.setVisibility(View.VISIBLE);
		} else {
			mClearBtn.setVisibility(View.VISIBLE);
			mItemView.setVisibility(View.VISIBLE);
			mDummyView.setVisibility(View.GONE);

			mItemView.clear();
			mItemView.setKey(resourceId, download_url);
		}

	}
	
	/**
	 * Portrait gives a 120dp-wide viewer and a 3-column grid. Landscape gives 180dp and 6 columns.
	 * The preview stays 90x90dp and spacing stays 8dp in both. setSelection scrolls the grid
	 * toward mSelectPos first.
	 */
	public void resize(boolean isPortrait) {
		RelativeLayout viewer = (RelativeLayout)findViewById(R.id.input_control_buble_viewer_layout);
		RelativeLayout item = (RelativeLayout)findViewById(R.id.input_control_buble_item_layout);
		LinearLayout.LayoutParams viewerParam = (LinearLayout.LayoutParams)viewer.getLayoutParams();
		RelativeLayout.LayoutParams itemParam = (RelativeLayout.LayoutParams)item.getLayoutParams();
		GridView list = mItemList;
		list.setSelection(mSelectPos);
		
		if (isPortrait) {
			viewerParam.width = GraphicsUtil.makeDipToPixel(mContext, 120);
			itemParam.width = GraphicsUtil.makeDipToPixel(mContext, 90);
			itemParam.height = GraphicsUtil.makeDipToPixel(mContext, 90);
			viewer.setLayoutParams(viewerParam);
			item.setLayoutParams(itemParam);
			
			list.setVerticalSpacing(GraphicsUtil.makeDipToPixel(mContext, 8));
			list.setHorizontalSpacing(GraphicsUtil.makeDipToPixel(mContext, 8));
			list.setNumColumns(3);
		} else {
			viewerParam.width = GraphicsUtil.makeDipToPixel(mContext, 180);
			itemParam.width = GraphicsUtil.makeDipToPixel(mContext, 90);
			itemParam.height = GraphicsUtil.makeDipToPixel(mContext, 90);
			viewer.setLayoutParams(viewerParam);
			item.setLayoutParams(itemParam);
			
			list.setVerticalSpacing(GraphicsUtil.makeDipToPixel(mContext, 8));
			list.setHorizontalSpacing(GraphicsUtil.makeDipToPixel(mContext, 8));
			list.setNumColumns(6);
		}
		
	}
	
	private class ItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mListDatas == null? 0 : mListDatas.size();
		}
		@Override
		public Object getItem(int position) {
			return mListDatas.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View view = v;
			if(view == null){
				// mContext must be an Activity for this cast. Cells are inflated without a parent,
				// and their layout params are set in resize(View).
				view = ((Activity)mContext).getLayoutInflater().inflate(R.layout.widget_cell_input_buble_item, null);
			}
			
			ElementView itemView = (ElementView)view.findViewById(R.id.input_control_buble_cell_item_view);
			ImageView checkView = (ImageView)view.findViewById(R.id.input_control_buble_cell_check_view);
			
			JSONObject obj = (JSONObject)mListDatas.get(position);
			String resourceId = JSONUtil.getSafeString(obj, "resource_id");
			String download_url = JSONUtil.getSafeString(obj, "download_url");
			itemView.clear();
			itemView.setKey(resourceId, download_url);
			
			// A cell is checked by id, not by position, so a selection restored from setDatas is
			// marked even though mSelectPos is still -1.
			if(resourceId.equals(mSelectId)){
				checkView.setVisibility(View.VISIBLE);				
			} else {
				checkView.setVisibility(View.GONE);
			}
			
			resize(view);
			return view;
		}
		
		private void resize(View view) {
			// Every cell is forced to 50x50dp, replacing whatever params the inflated layout had.
			int w = GraphicsUtil.makeDipToPixel(mContext, 50);
			int h = GraphicsUtil.makeDipToPixel(mContext, 50);
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(w, h);
			view.setLayoutParams(param);
		}
	}
	
}
