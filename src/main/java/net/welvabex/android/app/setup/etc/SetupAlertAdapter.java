/*
 * Feeds a list view with selectable sound rows, each showing a title, a check mark and a grouped
 * background. setList replaces the backing vector and setCheck(int) records a chosen position;
 * both ask the list to redraw. getView inflates or reuses a row, then applies the title, the check
 * state and the background in that order. Until setCheck is given an index other than -1, the
 * checked row is found by comparing each row's title with the sound title held by AlertInfo.
 */
package net.welvabex.android.app.setup.etc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import net.welvabex.android.app.R;
import net.welvabex.android.info.AlertInfo;
import net.welvabex.android.info.AlertInfo.Sound;

public class SetupAlertAdapter extends BaseAdapter{
	
	private Context mContext;
	private Vector<Sound> mDatas = new Vector<Sound>();
	
	/**
	 * -1 means no position has been chosen, so the row check falls back to matching the stored
	 * sound's title.
	 */
	private int mCheckIndex = -1;
	
	public SetupAlertAdapter( Context context ){
		mContext = context;
	}
	
	public void setList( Vector<Sound> list ){
		// The vector is kept by reference, and the list redraws from it at once.
		mDatas = list;
		notifyDataSetChanged();
	}
	
	public void setCheck( int index ){
		mCheckIndex = index;
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// Both branches yield the size, so an empty vector simply gives zero rows.
		return ( mDatas.size() == 0 ? 0 : mDatas.size() );
	}

	@Override
	public Object getItem(int position) {
		return mDatas.elementAt( position );
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		
		if( view == null ){
			// The context must be an Activity, because the cast is what reaches its layout
			// inflater; any other Context makes this line throw ClassCastException.
			view = ( (Activity) mContext ).getLayoutInflater().inflate( R.layout.cell_alert_list , null );
		}
		
		Sound data = mDatas.elementAt( position );
		
		/* text */
		setTitle( view, data.title );
		
		/* checked */
		setCheck( view, position );
		
		/* background */
		setBackground( view, position );
		
		return view;
	}
	
	private void setTitle( View view , String title ){
		TextView s_title = ( TextView ) view.findViewById( R.id.setup_alert_text );
		s_title.setText( title );
	}
	
	private void setCheck( View view , int position ){
		TextView s_title = ( TextView ) view.findViewById( R.id.setup_alert_text );
		ImageView s_check = ( ImageView ) view.findViewById( R.id.setup_alert_image );
		
		// Title matching runs independently for each row, so several rows with the same title as
		// the stored sound would all show as checked.
		if( mCheckIndex == - 1 ){
			final String checked_title = AlertInfo.getInstance( mContext ).getSound().title;
			final String list_title = mDatas.elementAt( position ).title;
			
			if( list_title.equals( checked_title ) ){
				s_check.setImageResource( R.drawable.common_image_check_on );
				s_title.setTextColor( Color.rgb( 0x82 , 0x69 , 0xAE ) );
			}else{
				// The check image and color are cleared explicitly because rows are recycled, and
				// a reused view would otherwise keep the mark from an earlier position.
				s_check.setImageBitmap( null );
				s_title.setTextColor( Color.BLACK );
			}
		}else{
			if( position == mCheckIndex ){
				s_check.setImageResource( R.drawable.common_image_check_on );
				s_title.setTextColor( Color.rgb( 0x82 , 0x69 , 0xAE ) );
			}else{
				s_check.setImageBitmap( null );
				s_title.setTextColor( Color.BLACK );
			}
		}
	}
	
	private void setBackground( View view , int position ){
		View line = view.findViewById( R.id.setup_alert_line );
		
		// The one-row case is tested first so that a single row is not treated as a top row. After
		// that, position 0 gets the top background with a divider, the last row gets the bottom
		// background without one, and every other row gets the center background with a divider.
		// For example, with 3 rows, positions 0, 1 and 2 get top, center and bottom.
		if( getCount() == 1 ){
			view.setBackgroundResource( R.drawable.common_image_group_white_selector );
			line.setVisibility( View.GONE );
		}else if( position == 0 ){
			view.setBackgroundResource( R.drawable.common_image_group_white_top_selector );
			line.setVisibility( View.VISIBLE );
		}else if( position == getCount()-1 ){
			view.setBackgroundResource( R.drawable.common_image_group_white_bottom_selector );
			line.setVisibility( View.GONE );
		}else{
			view.setBackgroundResource( R.drawable.common_image_group_white_center_selector );
			line.setVisibility( View.VISIBLE );
		}
	}

}
