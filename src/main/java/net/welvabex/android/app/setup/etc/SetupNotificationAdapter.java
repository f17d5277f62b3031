/*
 * Backs an expandable list of notices, each row a NotificationCell built in code. For each record,
 * setNotice tags the cell's header with the position and the cell and routes header taps to the
 * registered OnHeaderClickListener. It also sets the notice text, shows a new icon when the notice
 * date is later than SetupNotificationActivity.sPrevNoticeDate, and applies the record's "expand"
 * flag, so each redraw shows whatever expansion that flag holds.
 */
package net.welvabex.android.app.setup.etc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Vector;

import net.welvabex.android.app.setup.SetupNotificationActivity;
import net.welvabex.android.app.widget.NotificationCell;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupNotificationAdapter extends BaseAdapter{
	
	private Context mContext;
	private Vector<Object> mDatas = new Vector<Object>();
	
	/**
	 * Receives the tapped row's cell and its list position.
	 */
	public interface OnHeaderClickListener{
		void onHeaderClick( View view , int position );
	}
	
	private OnHeaderClickListener mListener;
	
	public SetupNotificationAdapter( Context context ){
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
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because this adapter only ever creates NotificationCell rows for the list
		// to recycle.
		NotificationCell view = (NotificationCell) convertView;
		
		if( view == null ){
			view = new NotificationCell( mContext );
		}
		
		setNotice( view , position );
		
		return view;
	}
	
	/**
	 * A single listener serves every header and tells rows apart by the tag map set in setNotice.
	 * Taps do nothing while no listener is registered.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick( View v ) {
			if( mListener != null ){
				HashMap<String , Object> tag = (HashMap<String, Object>) v.getTag();
				mListener.onHeaderClick( (View)tag.get("view")  , (Integer)tag.get("position") );
			}
			
		}
	};
	
	private void setNotice( View view , int position ){
		try {
			// A fresh tag is built on each bind so that a recycled cell reports its current
			// position, not the one it was first created for.
			HashMap<String , Object> tag = new HashMap<String, Object>();
			tag.put("position", position);
			tag.put("view", view);
			
			NotificationCell notice = (NotificationCell) view;
			
			final LinearLayout header = notice.getHeader(); 
			header.setTag( tag );
			header.setOnClickListener( mClickListener );
			
			final JSONObject data = ( JSONObject ) mDatas.elementAt( position );
			
			final String notice_id = data.getString( "notice_id" );
			final String title = data.getString( "title" );
			final String date = data.getString( "date" );
			
			notice.setNotice( notice_id , title , date );
			
			setNewIcon( notice , date );
			
			// getBoolean throws when "expand" is missing. The catch then leaves the previous
			// expansion state, even though the title and the new icon were already updated.
			final boolean expand = data.getBoolean( "expand" );
			
			notice.setExpand( expand );
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void setNewIcon( NotificationCell view , String date ){
		// Both values are parsed as longs, and non-numeric text throws NumberFormatException,
		// which is not caught here.
		final long prev_date = Long.valueOf( SetupNotificationActivity.sPrevNoticeDate );
		final long date_ = Long.valueOf( date );
		
		// A notice counts as new only when its date is strictly later than the stored date. For
		// example, with a stored value of 100, a notice dated 100 shows no icon and one dated 101
		// shows it.
		if( prev_date >= date_ ){
			view.setNewIcon( false );
		}else{
			view.setNewIcon( true );
		}
	}
	
	/**
	 * The listener may be replaced at any time, and passing null turns off header callbacks.
	 */
	public void setOnHeaderClickListener( OnHeaderClickListener listener ){
		mListener = listener;
	}
}
