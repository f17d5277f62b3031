/*
 * Lists purchased items. Each row shows the record's prebuilt RemoteImageBgView, the item name, a
 * labeled purchase date and a price with a currency icon. getView reads the record, swaps its view
 * into the row through setItemView, and then fills the name and date and calls setPrice. setList
 * replaces the list and redraws.
 */
package net.welvabex.android.app.setup.etc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

import net.fenvedex.android.util.JSONUtil;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.RemoteImageBgView;
import net.welvabex.android.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupItemPurchaseAdapter extends BaseAdapter{
	
	private Context mContext;
	private Vector<Object> mDatas = new Vector<Object>();
	
	public SetupItemPurchaseAdapter( Context context ){
		mContext = context;
	}
	
	public void setList( Vector<Object> list ){
		mDatas = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return ( mDatas.size() == 0 ? 0 : mDatas.size() );
	}

	@Override
	public Object getItem(int position) {
		return mDatas.elementAt( position );
	}

	@Override
	public long getItemId( int position ) {
		return position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if( view == null ){
			view = ( ( Activity ) mContext ).getLayoutInflater().inflate( R.layout.cell_setup_item_purchase , null );
		}
		
		// A missing "thumbnail_url" or "name" throws JSONException before anything is bound, so
		// the row keeps whatever it showed before.
		try {
			final JSONObject data = ( JSONObject ) mDatas.elementAt( position );
			
			final TextView name = ( TextView ) view.findViewById( R.id.cell_item_purchase_name );
			final TextView date = ( TextView ) view.findViewById( R.id.cell_item_purchase_date );
			final TextView price = ( TextView ) view.findViewById( R.id.cell_item_purchase_price );
			
			final String url = data.getString( "thumbnail_url" );
			final String name_ = data.getString( "name" );
			// The date text is the localized label followed by the timestamp formatted as
			// year.month.day. Long.valueOf throws NumberFormatException, not JSONException, on a
			// non-numeric date, so that failure escapes the catch below.
			final String date_ = mContext.getString( R.string.setup_item_purchase_date )
					+ StringUtil.makeDate( Long.valueOf( JSONUtil.getSafeString( data , "date" ) ) , "yyyy.MM.dd" );
			
			setItemView( view , position , url );
			
			name.setText( name_ );
			date.setText( date_ );
			setPrice( price , data );
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return view;
	}
	
	private void setItemView( View view , int position , String url ){
		try {
			final JSONObject obj = ( JSONObject )mDatas.get( position );
			
			final ViewGroup grp = ( ViewGroup ) view.findViewById( R.id.cell_item_purchase_item_layout );
			final RemoteImageBgView item = ( RemoteImageBgView ) view.findViewById( R.id.cell_item_purchase_item );
			
			// The slot's existing child, the placeholder or the previous record's view, is removed
			// so that only one item view stays in the group.
			grp.removeView( item );
			
			final RemoteImageBgView cur_item = ( RemoteImageBgView ) obj.get( "view" );
			// The record's view is detached from any earlier parent first, because addView rejects
			// a view that already has one.
			if( cur_item.getParent() != null ){
				( ( ViewGroup ) cur_item.getParent() ).removeView( cur_item );
			}
			// The placeholder's id is carried over so that the next rebind of this row finds and
			// removes this view.
			cur_item.setId( R.id.cell_item_purchase_item );
			grp.addView( cur_item , new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT ) );	
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void setPrice( View view , JSONObject obj ){
		final String unit = JSONUtil.getSafeString( obj , "unit" );
		final String price = JSONUtil.getSafeString( obj , "price" );
		
		int resId;
		int color;
		
		// Only the exact unit "INK" selects the ink icon and its color; any other unit falls back
		// to the cash icon and color. Both colors have alpha 100 out of 255, so the price text is
		// partly transparent.
		if( "INK".equals( unit ) ){
			resId = R.drawable.common_image_icon_ink;
			color = Color.argb( 100 , 23 , 97 , 157 );
		}else{
			resId = R.drawable.common_image_icon_cash;
			color = Color.argb( 100 , 184 , 104 , 0 );
		}
		
		// The price goes through the comma formatter. The chosen icon is then drawn left of the
		// text at its intrinsic size, and the zeros leave the other three sides empty.
		final String priceStr = StringUtil.makeStringWithComma( price );
		
		( ( TextView )view ).setText( priceStr );
		( ( TextView )view ).setTextColor( color );
		( ( TextView )view ).setCompoundDrawablesWithIntrinsicBounds( resId , 0 , 0 , 0 );
		
	}
}
