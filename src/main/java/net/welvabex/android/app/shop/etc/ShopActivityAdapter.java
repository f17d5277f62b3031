/*
 * Backs a shop item list in which each row shows a ShopData's image, title icon, name, artist,
 * currency icon and price. setList swaps in a new Vector and refreshes. getView reuses or inflates
 * a cell_shop_item row, then replaces the row's image slot with the image view that the item
 * itself owns (info.remoteView). Title icons start hidden and are shown by the shared listener
 * once their download finishes.
 */
package net.welvabex.android.app.shop.etc;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.RemoteImageBgView;
import net.welvabex.android.app.widget.RemoteImageView;
import net.welvabex.android.util.DataUtil;
import net.welvabex.android.util.GraphicsUtil;

public class ShopActivityAdapter extends BaseAdapter{
	public Vector<Object> mListData = new Vector<Object>();
	private Context mContext;
	RemoteImageView.RemoteImageViewListener mRemoteListener = new RemoteImageView.RemoteImageViewListener() {
		@Override
		public void onFinished(RemoteImageView riv) {
			riv.setVisibility(View.VISIBLE);
		}
		@Override
		public void onFailed(RemoteImageView riv) {}
		@Override
		public void onCanceled(RemoteImageView riv) {}
	};

	/**
	 * The context must be an Activity, because getView casts it to get a layout inflater.
	 */
	public ShopActivityAdapter (Context c) { mContext = c; }

	public void setList(Vector<Object> v) {
		mListData = v;
		notifyDataSetChanged();
	}

	/**
	 * A null list counts as empty.
	 */
	@Override public int getCount() { return mListData == null ? 0 : mListData.size(); }
	@Override public Object getItem(int position) { return mListData.get(position); }
	@Override public long getItemId(int position) { return position; }

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		DataUtil.ShopData info = (DataUtil.ShopData)mListData.get(position);

		if (view == null) {
			LayoutInflater li = ((Activity)mContext).getLayoutInflater();
			view = li.inflate(R.layout.cell_shop_item, null);
		}

		RemoteImageBgView mImageView = (RemoteImageBgView)view.findViewById(R.id.cell_shop_item_image);
		RemoteImageView mTitleIcon = (RemoteImageView)view.findViewById(R.id.cell_shop_item_title);
		TextView mName = (TextView)view.findViewById(R.id.cell_shop_item_name);
		TextView mArtist = (TextView)view.findViewById(R.id.cell_shop_item_artist);
		ImageView mUnit = (ImageView)view.findViewById(R.id.cell_shop_item_price_title);
		TextView mPrice = (TextView)view.findViewById(R.id.cell_shop_item_price);
		LinearLayout mLayout = (LinearLayout)view.findViewById(R.id.cell_shop_item_layout);

		// Each ShopData owns its RemoteImageBgView. The view occupying this row's slot is removed,
		// and the item's view is detached from any row still holding it, since a View can have
		// only one parent.
		mLayout.removeView(mImageView);
		mImageView = info.remoteView;

		if(mImageView.getParent() instanceof LinearLayout)
			((LinearLayout)mImageView.getParent()).removeView(mImageView);

		mImageView = info.remoteView;
		// Giving the inserted view the layout's id lets findViewById find it the next time this
		// row is reused, so the removal above works again.
		mImageView.setId(R.id.cell_shop_item_image);
		mImageView.setTag(position);
		// 80dp square; setMargins takes pixels, so the margins are 4 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(GraphicsUtil.makeDipToPixel(mContext, 80),GraphicsUtil.makeDipToPixel(mContext, 80));
		params.setMargins(4, 4, 4, 4);
		// Index 0 puts the image first in the row layout.
		mLayout.addView(mImageView, 0, params);

		// Stays hidden until the download finishes; mRemoteListener shows it only on success.
		mTitleIcon.setVisibility(View.GONE);
		mTitleIcon.download(info.title_icon_url, mRemoteListener);
		mName.setText(info.name);
		mArtist.setText(info.artist);

		// Unit "INK" gets the ink icon and any other unit the cash icon; a null unit throws.
		if(info.unit.equals("INK")) mUnit.setImageResource(R.drawable.common_image_icon_ink);
		else mUnit.setImageResource(R.drawable.common_image_icon_cash);

		mPrice.setText(info.price);

		return view;
	}
}
