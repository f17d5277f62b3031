/*
 * Shows a grid of selectable items built from JSON groups, plus a larger preview of the chosen
 * item. The starting selection comes from the expression id stored through IStatus, or from
 * equip_resource_id when none is stored. setDatas flattens each group's resource_list into
 * mListDatas for ItemAdapter and records the flat position of the selected id. Tapping a cell runs
 * setViewer, which stores the id back through IStatus, reloads the preview and reads a balloon id
 * from the loaded element's status. The adapter marks the cell whose id equals mSelectId, so every
 * selection change is followed by notifyDataSetChanged. Tapping the selected cell again hides the
 * owning InputCountrol and shows the soft keyboard.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Vector;

import net.fenvedex.android.util.JSONUtil;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.ElementView;
import net.welvabex.android.info.IStatus;
import net.welvabex.android.util.GraphicsUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputItemCharView extends LinearLayout {
	private Context mContext;
	private Vector<Object> mDatas;
	private Vector<Object> mListDatas = new Vector<Object>();
	private InputCountrol mControl;
	
	private ElementView mItemView;
	private GridView mItemList;
	private ItemAdapter mAdapter;
	
	private String mSelectId = "";
	/**
	 * Value of "balloon" in the previewed element's status, or "" when no element or status is
	 * available.
	 */
	private String mBalloonId = "";
	private int mSelectPos = -1;
	
	/**
	 * Flat position modulo 12. For example, position 14 gives 2, and -1 means no selection.
	 */
	private int mChacterSelectIndex = -1;
	
	public InputItemCharView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
		setUpView();
	}

	public InputItemCharView(Context context) {
		this(context, null);
	}
	
	private void init() {
		LayoutInflater.from(mContext).inflate(R.layout.widget_input_char_view, this, true); 
	}
	
	private void setUpView() {
		mItemView = (ElementView)findViewById(R.id.input_control_char_item);
		
		mAdapter = new ItemAdapter();
		mItemList = (GridView)findViewById(R.id.input_control_char_item_list);
		mItemList.setAdapter(mAdapter);
		mItemList.setOnItemClickListener(mItemClickListener);
	}
	
	public void setOwer(InputCountrol control) {
		mControl = control;
	}
	
	/**
	 * Positions are counted across all groups by cnt. For example, if the first group has 5
	 * entries, the third entry of the second group gets position 7 and index 7.
	 */
	public void setDatas(Vector<Object> datas) {
		try {
			mDatas = datas;
			mListDatas.removeAllElements();
			mSelectPos = -1;
			mChacterSelectIndex = -1;
			
			int length = mDatas.size();
			
			int i, j;
			int cnt = 0;
			
			for(i=0; i<length; i++){
				JSONObject obj = (JSONObject)mDatas.get(i);
				String resourceId = JSONUtil.getSafeString(obj, "equip_resource_id");
				
				IStatus istatus = new IStatus(getContext());
				// A stored expression id takes priority over the equipped id. When neither is
				// present, mSelectId keeps its previous value.
				if(istatus.getExpressionId().length() <= 0){
					if(resourceId != null){
						mSelectId = resourceId; //equip id
					}
				} else {
					mSelectId = istatus.getExpressionId(); //select item id
				}

				JSONArray lists = obj.getJSONArray("resource_list");
				int size = lists.length();
				for(j=0; j<size; j++){
					JSONObject list = (JSONObject)lists.get(j);
					
					String itemId = JSONUtil.getSafeString(list, "resource_id");
					// If the selected id is missing from every list, mSelectPos and the index stay
					// -1.
					if(mSelectId.equals(itemId)){
						mSelectPos = cnt;
						mChacterSelectIndex = mSelectPos % 12;
					}
					mListDatas.add(list);
					cnt++;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mAdapter.notifyDataSetChanged();
		// setSelection is posted to the grid's message queue so that it runs after the data change
		// has been handled, which scrolls the selected cell into view.
		mItemList.post(new Runnable() {
			@Override
			public void run() {
				mItemList.setSelection(mSelectPos);
			}
		});
	}
	
	public String getItemId() {
		return mSelectId;
	}
	
	public String getBalloonId() {
		return mBalloonId;
	}
	
	public int getChacterSelectIndex() {
		return mChacterSelectIndex;
	}
	
	public void clearData() {

	}
	
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A repeat tap confirms the choice: the panel is hidden and the keyboard is shown for
			// the owner's edit field. The selection is still applied again below.
			if(mSelectPos == position){
				mControl.hide();
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mControl.input.edit, 0);
			}
			
			JSONObject obj = (JSONObject)mListDatas.get(position);
			String resourceId = JSONUtil.getSafeString(obj, "resource_id");
			String download_url = JSONUtil.getSafeString(obj, "download_url");
			setViewer(resourceId, download_url, position);
			mAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * The order of steps matters: the balloon is read from the element that setKey has just
	 * loaded. If getString throws because "balloon" is absent, the exception is caught and
	 * mBalloonId stays "", while mSelectId and the stored expression id are already updated.
	 */
	private void setViewer(String resourceId, String download_url, int position) {
		try {
			mSelectPos = position;
			mChacterSelectIndex = mSelectPos % 12;
			
			IStatus istatus = new IStatus(getContext());
			istatus.setExpressionId(resourceId);
			
			mItemView.clear();
			mItemView.setKey(resourceId, download_url);
			
			mSelectId = resourceId;
			
			mBalloonId = "";
			if(mItemView.getElement() == null || mItemView.getElement().getStatus() == null){
				mBalloonId = "";
			} else {
				mBalloonId = mItemView.getElement().getStatus().getString("balloon");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Portrait gives a 120dp-wide viewer and a 4-column grid. Landscape gives 180dp and 6 columns.
	 * The preview stays 90x90dp and spacing stays 8dp in both.
	 */
	public void resize(boolean isPortrait) {
		RelativeLayout viewer = (RelativeLayout)findViewById(R.id.input_control_char_viewer_layout);
		LinearLayout.LayoutParams viewerParam = (LinearLayout.LayoutParams)viewer.getLayoutParams();
		RelativeLayout.LayoutParams itemParam = (RelativeLayout.LayoutParams)mItemView.getLayoutParams();
		GridView list = mItemList;
		list.setSelection(mSelectPos);
		
		if (isPortrait) {
			viewerParam.width = GraphicsUtil.makeDipToPixel(mContext, 120);
			itemParam.width = GraphicsUtil.makeDipToPixel(mContext, 90);
			itemParam.height = GraphicsUtil.makeDipToPixel(mContext, 90);
			viewer.setLayoutParams(viewerParam);
			mItemView.setLayoutParams(itemParam);
			
			list.setVerticalSpacing(GraphicsUtil.makeDipToPixel(mContext, 8));
			list.setHorizontalSpacing(GraphicsUtil.makeDipToPixel(mContext, 8));
			list.setNumColumns(4);
		} else {
			viewerParam.width = GraphicsUtil.makeDipToPixel(mContext, 180);
			itemParam.width = GraphicsUtil.makeDipToPixel(mContext, 90);
			itemParam.height = GraphicsUtil.makeDipToPixel(mContext, 90);
			viewer.setLayoutParams(viewerParam);
			mItemView.setLayoutParams(itemParam);
			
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
				// mContext must be an Activity for this cast. Cells are sized afterwards by
				// resize(View).
				view = ((Activity)mContext).getLayoutInflater().inflate(R.layout.widget_cell_input_char_item, null);
			}
			
			ElementView itemView = (ElementView)view.findViewById(R.id.input_control_char_cell_item_view);
			ImageView checkView = (ImageView)view.findViewById(R.id.input_control_char_cell_check_view);
			
			JSONObject obj = (JSONObject)mListDatas.get(position);
			String resourceId = JSONUtil.getSafeString(obj, "resource_id");
			String download_url = JSONUtil.getSafeString(obj, "download_url");
			itemView.clear();
			itemView.setKey(resourceId, download_url);	
			
			// The check mark follows mSelectId rather than mSelectPos, so it is correct after
			// setDatas before any tap.
			if(resourceId.equals(mSelectId)){
				checkView.setVisibility(View.VISIBLE);				
			} else {
				checkView.setVisibility(View.GONE);
			}
			
			resize(view);
			return view;
		}
		
		private void resize(View view) {
			// Every cell is forced to 40x40dp, smaller than the 50dp cells of the bubble grid.
			int w = GraphicsUtil.makeDipToPixel(mContext, 40);
			int h = GraphicsUtil.makeDipToPixel(mContext, 40);
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(w, h);
			view.setLayoutParams(param);
		}
	}
	
}
