/*
 * Binds a vector of HashMap rows holding "name" and "phone_number" strings to invite cells,
 * formatting the number with PhoneNumberUtils.formatNumber. setCheckPosition marks a single row.
 * Only that row gets the "add on" icon, and every other row gets the off selector. The starting
 * value of -1 marks no row.
 */
package net.welvabex.android.app.friend.etc;

import android.app.Activity;
import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Vector;

import net.welvabex.android.app.R;

public class FriendInviteAdapter extends BaseAdapter
{
	private Context mContext;
	private Vector<Object> mData;
	private int mCheckPos = -1;
	
	/**
	 * The context must be an Activity, because getView casts it to inflate cells.
	 */
	public FriendInviteAdapter ( Context context )
	{
		mContext = context;
	}
	
	public void setList ( Vector<Object> data )
	{
		mData = data;
		notifyDataSetChanged();
	}
	
	public void setCheckPosition ( int pos )
	{
		mCheckPos = pos;
		notifyDataSetChanged();
	}
	
	public int getCheckPosition ()
	{
		return mCheckPos;
	}
	
	@Override
	public int getCount ()
	{
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem ( int position )
	{
		return mData.get( position );
	}

	@Override
	public long getItemId ( int position )
	{
		return position;
	}

	@Override
	@SuppressWarnings("unchecked")
	public View getView ( int position, View view, ViewGroup parent )
	{
		if ( null == view )
			view = ( (Activity)mContext ).getLayoutInflater().inflate( R.layout.cell_friend_invite_list, null );
		
		// The unchecked cast requires every element to be a HashMap; any other type throws
		// ClassCastException here.
		HashMap<String, Object>object = (HashMap<String, Object>)mData.elementAt( position );
		String name = (String)object.get( "name" );
		String phone_number = (String)object.get( "phone_number" );
		
		ImageView checkMark = (ImageView)view.findViewById( R.id.cell_friend_invite_add_icon );
		TextView nameText = (TextView)view.findViewById( R.id.cell_friend_invite_name_text );
		TextView phoneText = (TextView)view.findViewById( R.id.cell_friend_invite_phonenumber_text );
		
		// Both branches set the icon, so a recycled cell never keeps a stale check mark.
		if ( position == mCheckPos )
			checkMark.setBackgroundResource( R.drawable.common_image_button_add_on );
		else 
			checkMark.setBackgroundResource( R.drawable.common_image_button_add_off_selector );
		
		nameText.setText( name );
		//PhoneNumberUtils.formatNumber(number) 전화번호 세팅을 위한 method 
		phoneText.setText( PhoneNumberUtils.formatNumber( phone_number ) );
		
		return view;
	}

}
