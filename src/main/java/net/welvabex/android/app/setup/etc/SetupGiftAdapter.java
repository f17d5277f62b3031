/*
 * Binds gift records, held as JSONObjects, to rows that show an item view, a title, a message, the
 * sender, a date and a use status. Each record must carry a ready-made ElementBgView under the
 * "view" key. getView swaps that view into the row's item slot and then fills the text fields from
 * the same record's string fields. setList replaces the whole list and triggers a redraw.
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
import net.welvabex.android.app.widget.ElementBgView;
import net.welvabex.android.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupGiftAdapter extends BaseAdapter{
	
	private Context mContext;
	/**
	 * Elements are cast to JSONObject in getView and in setItemView, so the vector must hold only
	 * JSONObjects.
	 */
	private Vector<Object> mDatas = new Vector<Object>();
	
	public SetupGiftAdapter( Context context ){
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
	public Object getItem( int position ) {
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
			view = ( ( Activity )mContext ).getLayoutInflater().inflate( R.layout.cell_setup_gift , null );
		}
		
		TextView gift_title = ( TextView ) view.findViewById( R.id.cell_gift_title_text );
		TextView gift_message = ( TextView ) view.findViewById( R.id.cell_gift_message_text );
		TextView gift_sender = ( TextView ) view.findViewById( R.id.cell_gift_sender_text );
		TextView gift_date = ( TextView ) view.findViewById( R.id.cell_gift_date_text );
		TextView gift_use = ( TextView ) view.findViewById( R.id.cell_gift_use_text );
		
		JSONObject data = ( JSONObject ) mDatas.elementAt( position );
		
		final String expression_id = JSONUtil.getSafeString( data , "sender_expression_id" );
		final String expression_url = JSONUtil.getSafeString( data , "sender_expression_url" );
		final String title = JSONUtil.getSafeString( data , "title" );
		final String message = JSONUtil.getSafeString( data , "message" );
		final String sender_name = JSONUtil.getSafeString( data , "sender_name" );
		final String date = JSONUtil.getSafeString( data , "date" );
		
		setItemView( view , position , expression_id , expression_url );
		
		gift_title.setText( title );
		// Two-character backslash-n sequences in the message are replaced with real line breaks
		// before display.
		gift_message.setText( StringUtil.replace( message , "\\n" , "\n" ) );
		// The sender line is the localized "from" string followed directly by the name, with no
		// separator added here.
		gift_sender.setText( mContext.getString( R.string.setup_gift_from ) + sender_name );
		// The date field must be a decimal number string. Long.parseLong throws
		// NumberFormatException on an empty or non-numeric value, and nothing in this method
		// catches it.
		gift_date.setText( StringUtil.makeDate( Long.parseLong( date ) , "yyyy-MM-dd, hh:mm:ss" ) );
		
		setUseView( gift_use , data );
		
		return view;
	}
	
	private void setItemView( View view , int position , String id , String url ){
		try {
			JSONObject obj = ( JSONObject ) mDatas.elementAt( position );
	
			final ViewGroup grp = ( ViewGroup ) view.findViewById( R.id.cell_gift_item_layout );
			final ElementBgView item = ( ElementBgView ) view.findViewById( R.id.cell_gift_item );
			
			// The slot's current child is removed first, whether it is the inflated placeholder or
			// the previous record's view on a recycled row. This keeps only one item view in the
			// group.
			grp.removeView( item );
			
			final ElementBgView cur_item =  ( ElementBgView ) obj.get( "view" );
			// A view can have only one parent, so the record's view is first detached from
			// whichever row last showed it; addView would otherwise throw IllegalStateException.
			if( cur_item.getParent() != null ){
				( ( ViewGroup ) cur_item.getParent() ).removeView( cur_item );
			}
			// The record's view takes the placeholder's id so that the next bind of this row finds
			// it by id and removes it.
			cur_item.setId( R.id.cell_gift_item );
			grp.addView( cur_item , new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT ) );
						
		} catch (JSONException e) {
			// If "view" is missing, obj.get throws after the old child was already removed, so the
			// row is left with an empty item slot.
			e.printStackTrace();
		}
	}
	
	private void setUseView( View view , JSONObject obj ){
		final String accpet_flags = JSONUtil.getSafeString( obj , "accept_flags" );
		
		String str = null;
		int color ;
		
		// Only the exact string "0" shows the use label in dark gray; any other value shows the
		// no-use label in red.
		if( "0".equals( accpet_flags ) ){
			str = mContext.getString( R.string.setup_gift_use );
			color = Color.DKGRAY;
		}else{
			str = mContext.getString( R.string.setup_gift_no_use );
			color = Color.RED;
		}
		
		( ( TextView )view ).setText( str );
		( ( TextView )view ).setTextColor( color );
	}
}
