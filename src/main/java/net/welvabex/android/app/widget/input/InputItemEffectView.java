/*
 * Shows a grid of selectable effect resources and a preview slot for the one currently chosen.
 * setDatas flattens each group's resource_list into mListDatas and takes the group's
 * equip_resource_id as the preselected id. setViewer switches between the placeholder dot and the
 * ElementView preview, and the adapter marks the grid cell whose resource_id matches mSelectId. A
 * grid tap selects and previews an entry and, when the owning input has an effect listener,
 * reports the click and then resets the selection. setOwer must be called before any grid tap,
 * since the tap handler reads the owner's input.
 */
package net.welvabex.android.app.widget.input;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class InputItemEffectView extends LinearLayout {

	private Context mContext;
	/**
	 * Raw group objects from the last setDatas call; only read during that call.
	 */
	private Vector<Object> mDatas;
	/**
	 * Flattened resource entries from every group, in group order then list order; this is the
	 * grid's backing list, so grid positions index into it.
	 */
	private Vector<Object> mListDatas = new Vector<Object>();
	/**
	 * Resource id shown in the preview and checked in the grid; an empty string means nothing is
	 * selected.
	 */
	private String mSelectId = "";
	/**
	 * Grid position of the last tap, or -1 after a reset; resize scrolls the grid to it.
	 */
	private int mSelectPos = -1;

	private ImageView mDummyView;
	private ElementView mItemView;
	private GridView mItemList;
	private ImageButton mClearBtn;

	public InputItemEffectView(Context context) {
		this(context, null);
	}

	public InputItemEffectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
		setUpView();
	}

	private void init() {
		LayoutInflater.from(mContext).inflate(R.layout.widget_input_effect_view, this, true);
	}
	
	private void setUpView() {

		mItemView = (ElementView) findViewById(R.id.input_control_effect_item);
		
		mDummyView = (ImageView) findViewById(R.id.input_control_effect_viewer_dummy);
		mDummyView.setBackgroundResource(R.drawable.inputcontrol_image_effect_default_dot);
		
		mClearBtn = (ImageButton) findViewById(R.id.input_control_effect_viewer_close_btn);
		mClearBtn.setOnClickListener(mClickListener);
		
		// Must be assigned before setDatas, clearData or any click calls notifyDataSetChanged on
		// it.
		mAdapter = new ItemAdapter();
		mItemList = (GridView) findViewById(R.id.input_control_effect_item_list);
		mItemList.setAdapter(mAdapter);
		mItemList.setOnItemClickListener(mItemClickListener);
	}
	
	private InputCountrol mControl;
	
	public void setOwer(InputCountrol control){
		mControl = control;
	}
	
	/**
	 * Rebuilds the grid from groups that each need a resource_list array. When several groups
	 * carry equip_resource_id, the last one wins; with none, the previous mSelectId stays. A
	 * JSONException ends the loop but keeps the entries added so far, and the view is still
	 * refreshed.
	 */
	public void setDatas(Vector<Object> datas) {
		try {
			mDatas = datas;

			// Cleared first so repeated calls replace entries rather than append to them.
			mListDatas.removeAllElements();
			int size = mDatas.size();
			for (int i = 0; i < size; i++) {
				JSONObject object = (JSONObject) mDatas.get(i);
				String id = JSONUtil.getSafeString(object, "equip_resource_id");
				if (id != null) {
					mSelectId = id;
				}
				JSONArray listArray = object.getJSONArray("resource_list");
				int count = listArray.length();
				for (int j = 0; j < count; j++) {
					JSONObject o = (JSONObject) listArray.get(j);
					mListDatas.add(o);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The preselected id is previewed with an empty download URL.
		setViewer(mSelectId, "");
		mAdapter.notifyDataSetChanged();
	}
	
	public String getItemId() {
		return mSelectId;
	}
	
	/**
	 * Returns to the placeholder with no selection; setViewer empties mSelectId, so getItemId
	 * returns an empty string afterwards.
	 */
	public void clearData(){
		mSelectPos = -1;
		setViewer("","");
		mAdapter.notifyDataSetChanged();
	}

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mSelectPos = position;
			JSONObject object = (JSONObject) mListDatas.get(position);
			String resourceId = JSONUtil.getSafeString(object, "resource_id");
			String downLoadUrl = JSONUtil.getSafeString(object, "download_url");
			setViewer(resourceId, downLoadUrl);
			// The refresh moves the check mark to the tapped cell.
			mAdapter.notifyDataSetChanged();

			// With a listener, the selection is reported and then cleared at once, so the preview
			// and check mark last only until the callback returns; without one, the selection
			// stays for getItemId.
			if (mControl.input.effectListener != null) {
				mControl.input.effectListener.onEffectClick(mControl.input);
				clearData();
			}
		}
	};

	/**
	 * Setting mSelectId here keeps the preview and the grid check mark on the same id. An empty id
	 * shows only the placeholder and hides the close button; any other id shows the preview,
	 * cleared and then keyed to the new resource.
	 */
	private void setViewer(String resourceId,String downLoadUrl) {
		mSelectId = resourceId;

		if (resourceId.length() <= 0) {
			mClearBtn.setVisibility(View.GONE);
			mItemView.setVisibility(View.GONE);
			mDummyView.setVisibility(View.VISIBLE);
		}else{
			mClearBtn.setVisibility(View.VISIBLE);
			mItemView.setVisibility(View.VISIBLE);
			mDummyView.setVisibility(View.GONE);
			
			mItemView.clear();
			mItemView.setKey(resourceId,downLoadUrl);
		}
	}
	
	/**
	 * The close button performs the same reset as clearData.
	 */
	private OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			setViewer("","");
			mSelectPos = -1;
			mSelectId ="";
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Passing true gives a 120dp viewer and 2 grid columns, false a 180dp viewer and 3 columns;
	 * the 100x60dp item box and 8dp spacing are the same in both. The grid is first scrolled to
	 * mSelectPos, which is -1 after a reset.
	 */
	public void resize(boolean orientation) {

		RelativeLayout viewerLayout = (RelativeLayout) findViewById(R.id.input_control_effect_viewer_layout);
		RelativeLayout itemLayout = (RelativeLayout) findViewById(R.id.input_control_effect_item_layout);

		// The viewer's params are cast to LinearLayout.LayoutParams, so that layout must sit
		// directly in a LinearLayout; the item layout's parent must be a RelativeLayout.
		LayoutParams viewerParam = (LayoutParams) viewerLayout.getLayoutParams();
		RelativeLayout.LayoutParams itemParam = (RelativeLayout.LayoutParams) itemLayout.getLayoutParams();
		
		GridView gridView = mItemList;
		gridView.setSelection(mSelectPos);
		
		if (orientation) {
			viewerParam.width = GraphicsUtil.makeDipToPixel(mContext, 120);
			itemParam.width = GraphicsUtil.makeDipToPixel(mContext, 100);
			itemParam.height = GraphicsUtil.makeDipToPixel(mContext, 60);
			
			viewerLayout.setLayoutParams(viewerParam);
			itemLayout.setLayoutParams(itemParam);
			
			gridView.setVerticalSpacing(GraphicsUtil.makeDipToPixel(mContext, 8));
			gridView.setHorizontalSpacing(GraphicsUtil.makeDipToPixel(mContext, 8));
			
			gridView.setNumColumns(2);
		}else{
			viewerParam.width = GraphicsUtil.makeDipToPixel(mContext, 180);
			itemParam.width = GraphicsUtil.makeDipToPixel(mContext, 100);
			itemParam.height = GraphicsUtil.makeDipToPixel(mContext, 60);
			
			viewerLayout.setLayoutParams(viewerParam);
			itemLayout.setLayoutParams(itemParam);
			
			gridView.setVerticalSpacing(GraphicsUtil.makeDipToPixel(mContext, 8));
			gridView.setHorizontalSpacing(GraphicsUtil.makeDipToPixel(mContext, 8));
			
			gridView.setNumColumns(3);
		}
	}

	// Adapter

	private ItemAdapter mAdapter;

	/**
	 * Serves mListDatas to the grid; each item id is simply its position.
	 */
	private class ItemAdapter extends BaseAdapter {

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

		/**
		 * Reuses convertView when given. New cells inflate through the context cast to Activity,
		 * so this view needs an Activity context.
		 */
		@Override
		public View getView(int position, View convernView, ViewGroup parent) {
			View view = convernView;
			if (view == null) {
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
				view = inflater.inflate(R.layout.widget_cell_input_buble_item, null);
			}

			ElementView itemView = (ElementView) view.findViewById(R.id.input_control_buble_cell_item_view);
			ImageView chkView = (ImageView) view.findViewById(R.id.input_control_buble_cell_check_view);

			JSONObject object = (JSONObject) mListDatas.get(position);
			String resourceId = JSONUtil.getSafeString(object, "resource_id");
			String downLoadUrl = JSONUtil.getSafeString(object, "download_url");

			itemView.clear();
			itemView.setKey(resourceId, downLoadUrl);
			// The check goes on every cell matching mSelectId, so the same id listed in several
			// groups is checked in each place.
			if (resourceId.equals(mSelectId)) {
				chkView.setVisibility(View.VISIBLE);
			} else {
				chkView.setVisibility(View.GONE);
			}

			// Each cell gets fixed 80x40dp GridView params, replacing those from the inflated
			// layout.
			resize(view);

			return view;
		}

		private void resize(View view) {
			int width = GraphicsUtil.makeDipToPixel(mContext, 80);
			int height = GraphicsUtil.makeDipToPixel(mContext, 40);
			view.setLayoutParams(new GridView.LayoutParams(width, height));
		}
	}
}
