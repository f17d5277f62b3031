/*
 * Background picker shown as one tab of InputCountrol: a grid of background resources beside a
 * preview of the chosen one, with a clear button. setDatas flattens every item's resource_list
 * into mListDatas, and ItemAdapter draws those entries. The selection is kept twice: mSelectId
 * (resource id) drives the preview and check marks, and mSelectPos (grid position) detects re-taps
 * and scrolls the grid. setOwer must be called before grid taps, because a re-tap uses the owner
 * to hide the panel and reach its input field.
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

public class InputItemBackgroundView extends LinearLayout{

	private	GridView			mItemList;
	private	ElementView			mItemView;
	private	ImageView			mDummyView;
	private	ImageButton			mClearBtn;
	/**
	 * Flattened resource entries, one per grid cell, rebuilt on each setDatas call.
	 */
	private	Vector<Object>		mListDatas	= new Vector<Object>();
	/**
	 * Item list last passed to setDatas, kept as the caller's Vector.
	 */
	private	Vector<Object>		mDatas;
	private	ItemAdapter			mAdapter;
	private	InputCountrol		mControl;
	/**
	 * Resource id of the chosen background, empty when none is chosen. getItemId returns it, and
	 * the adapter checks every cell whose resource_id matches it.
	 */
	private	String				mSelectId	= "";
	/**
	 * Grid position of the chosen cell, -1 when none is chosen.
	 */
	private	int					mSelectPos	= -1;
	
	public InputItemBackgroundView(Context context) {
		this(context, null);
	}

	public InputItemBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
		setUpView();
	}

	private void init() {
		((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_input_background_view, this, true);
	}
	
	private void setUpView(){
		mItemView		= (ElementView) findViewById(R.id.input_control_background_item);
		
		mDummyView		= (ImageView) findViewById(R.id.input_control_background_viewer_dummy);
		mDummyView.setBackgroundResource(R.drawable.inputcontrol_image_effect_default_dot);
		mClearBtn		= (ImageButton) findViewById(R.id.input_control_background_viewer_close_btn);
		mClearBtn.setOnClickListener(mClickListener);
		
		mAdapter		= new ItemAdapter();
		mItemList		= (GridView) findViewById(R.id.input_control_background_item_list);
		mItemList.setAdapter(mAdapter);
		mItemList.setOnItemClickListener(mItemClickListener);
		
		
	}
	
	public void setOwer(InputCountrol control){
		mControl = control;
	}
	
	/**
	 * Each item must hold a resource_list array; a missing array throws and ends the loop. Cells
	 * added before the error stay in the grid, and the reset and refresh after the catch still
	 * run.
	 */
	public void setDatas(Vector<Object> list){
		try{
			mDatas = list;
			mListDatas.removeAllElements();

			int count = mDatas.size();
			for(int i=0; i<count; i++){
				JSONObject data	= (JSONObject) mDatas.get(i);
				JSONUtil.getSafeString(data, "equip_resource_id");
				
				// flatten each item's resource_list into the grid data
				JSONArray resList = data.getJSONArray("resource_list");
				int size = resList.length();
				for(int t=0; t<size; t++){
					JSONObject resData = (JSONObject) resList.get(t);
					mListDatas.add(resData);
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		// Keeps the previous selected id but re-keys the preview with an empty download URL.
		// mSelectPos is reset, since the old position may point at a different cell.
		mSelectPos = -1;
		setViewer(mSelectId, "");
		mAdapter.notifyDataSetChanged();
	}
	
	public String getItemId(){
		return mSelectId;
	}
	
	/**
	 * Empties the selection and preview, then refreshes the grid so no cell shows a check mark.
	 */
	public void clearData(){
		setViewer("", "");
		mSelectPos = -1;
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Always records resource_id as the selection. An empty id shows the placeholder dot and hides
	 * the clear button. Otherwise the preview is cleared and re-keyed before it is shown.
	 */
	private void setViewer(String resource_id, String download_url){
		mSelectId = resource_id;
		if(resource_id.length() <= 0){
			mClearBtn.setVisibility(GONE);
			mItemView.setVisibility(GONE);
			mDummyView.setVisibility(VISIBLE);
		}
		else{
			mClearBtn.setVisibility(VISIBLE);
			mItemView.setVisibility(VISIBLE);
			mDummyView.setVisibility(GONE);
			mItemView.clear();
			mItemView.setKey(resource_id, download_url);
		}
	}
	
	/**
	 * Portrait gives a 120dp preview and 2 grid columns; landscape gives 180dp and 3 columns. The
	 * item box is 100 by 60dp in both. The grid first scrolls to mSelectPos.
	 */
	public void resize(boolean isPortrait){
		RelativeLayout viewer = (RelativeLayout) findViewById(R.id.input_control_background_viewer_layout);
		RelativeLayout itemLayout = (RelativeLayout) findViewById(R.id.input_control_background_item_layout);
		
		// LayoutParams here is LinearLayout.LayoutParams, inherited by this class, so the viewer's
		// parent must be a LinearLayout for this cast to hold.
		LayoutParams viewerParam = (LayoutParams) viewer.getLayoutParams(); 
		RelativeLayout.LayoutParams itemParam = (RelativeLayout.LayoutParams) itemLayout.getLayoutParams(); 
		
		GridView itemList = mItemList;
		itemList.setSelection(mSelectPos);
		
		if(isPortrait){
			viewerParam.width	= GraphicsUtil.makeDipToPixel(getContext(), 120);
			itemParam.width		= GraphicsUtil.makeDipToPixel(getContext(), 100);
			itemParam.height	= GraphicsUtil.makeDipToPixel(getContext(), 60);
			
			viewer.setLayoutParams(viewerParam);
			itemLayout.setLayoutParams(itemParam);
			itemList.setVerticalSpacing(GraphicsUtil.makeDipToPixel(getContext(), 8));
			itemList.setHorizontalSpacing(GraphicsUtil.makeDipToPixel(getContext(), 8));
			itemList.setNumColumns(2);
		}
		else{
			viewerParam.width		= GraphicsUtil.makeDipToPixel(getContext(), 180);
			itemParam.width		= GraphicsUtil.makeDipToPixel(getContext(), 100);
			itemParam.height	= GraphicsUtil.makeDipToPixel(getContext(), 60);
			
			viewer.setLayoutParams(viewerParam);
			itemLayout.setLayoutParams(itemParam);
			itemList.setVerticalSpacing(GraphicsUtil.makeDipToPixel(getContext(), 8));
			itemList.setHorizontalSpacing(GraphicsUtil.makeDipToPixel(getContext(), 8));
			itemList.setNumColumns(3);
		}
	}
	
	/**
	 * Draws mListDatas as grid cells, reusing the balloon cell layout, and reuses convertView when
	 * the grid supplies one.
	 */
	private class ItemAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return mListDatas == null ? 0 : mListDatas.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ((Activity) getContext()).getLayoutInflater().inflate( R.layout.widget_cell_input_buble_item, null);
			}

			ElementView	item	= (ElementView) convertView.findViewById(R.id.input_control_buble_cell_item_view);
			ImageView	check	= (ImageView) convertView.findViewById(R.id.input_control_buble_cell_check_view);
			
			JSONObject data		= (JSONObject) mListDatas.get(position);
			String resource_id	= JSONUtil.getSafeString(data, "resource_id");
			String download_url	= JSONUtil.getSafeString(data, "download_url");
			
			// Cleared before re-keying because a reused cell may still show another position's
			// item.
			item.clear();
			item.setKey(resource_id, download_url);
			if(resource_id.equals(mSelectId)) check.setVisibility(VISIBLE);
			else						check.setVisibility(GONE);
			
			resize(convertView);
			
			return convertView;
		}
		
		/**
		 * Every cell is fixed at 80 by 40dp, whatever the orientation.
		 */
		private void resize(View convertView){
			int width = GraphicsUtil.makeDipToPixel(getContext(), 80);
			int height = GraphicsUtil.makeDipToPixel(getContext(), 40);
			convertView.setLayoutParams(new AbsListView.LayoutParams(width, height));
		}
	}
	
	/**
	 * Tapping the current position hides the control and asks for the keyboard on the owner's
	 * input, which needs setInputView to have been called. The cell is then selected again either
	 * way, so the preview and check mark stay on it.
	 */
	private AdapterView.OnItemClickListener	mItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> adap, View view, int position, long id) {
			
			// tapping the selected item again closes the control and brings back the keyboard
			if(mSelectPos == position){
				mControl.hide();
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mControl.input.edit, 0);
			}
			
			mSelectPos = position;
			JSONObject data		= (JSONObject) mListDatas.get(position);
			String resource_id	= JSONUtil.getSafeString(data, "resource_id");
			String download_url	= JSONUtil.getSafeString(data, "download_url");
			setViewer(resource_id, download_url);
			mAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Clear button: drops both selection fields, so later setDatas or resize calls no longer refer
	 * to the old choice.
	 */
	private View.OnClickListener	mClickListener	= new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			setViewer("", "");
			mSelectPos	= -1;
			mSelectId	= "";
			mAdapter.notifyDataSetChanged();
		}
	};
}
