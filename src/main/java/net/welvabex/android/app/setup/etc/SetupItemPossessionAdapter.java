/*
 * Shows owned items as rows with a thumbnail view, a name, a description and an artist, and marks
 * the equipped item. Each record is a JSONObject that carries a prebuilt RemoteImageBgView under
 * "view". getView reads the required string fields, swaps that view into the row through
 * setItemView, and then sets the texts. setList replaces the list and redraws.
 */
package net.welvabex.android.app.setup.etc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.RemoteImageBgView;
import net.welvabex.android.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupItemPossessionAdapter extends BaseAdapter{
	
	private Context mContext;
	private Vector<Object> mDatas = new Vector<Object>();
	
	public SetupItemPossessionAdapter( Context context ){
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
	public View getView( int position, View convertView, ViewGroup parent ) {
		View view = convertView;
		
		if( view == null ){
			view = ( ( Activity )mContext ).getLayoutInflater().inflate( R.layout.cell_setup_item_possession , null );
		}
		
		// Every field is read with getString, which throws JSONException when a key is missing. In
		// that case the catch leaves the row with its previous texts and item view, and on a
		// recycled row those may belong to another record.
		try {
			final JSONObject data = ( JSONObject ) mDatas.elementAt( position );
			
			final TextView name = ( TextView ) view.findViewById( R.id.cell_item_possession_name );
			final TextView description = ( TextView ) view.findViewById( R.id.cell_item_possession_description );
			final TextView artist = ( TextView ) view.findViewById( R.id.cell_item_possession_artist );
			
			final String url = data.getString( "thumbnail_url" );
			final String equip = data.getString( "equip" );
			final String name_ = data.getString( "name" );
			final String description_ = data.getString( "description" );
			final String artist_ = data.getString( "artist" );
			
			setItemView( view , position , url , equip );
			
			name.setText( name_ );
			// Literal backslash-n sequences in the description become line breaks.
			description.setText( StringUtil.replace( description_ , "\\n" , "\n" ) );
			artist.setText( artist_ );
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return view;
	}
	
	@SuppressLint("NewApi")
	private void setItemView( View view , int position , String url , String equip ){
		try {
			final JSONObject obj = ( JSONObject )mDatas.get( position );
			
			final ViewGroup grp = ( ViewGroup ) view.findViewById( R.id.cell_item_possession_item_layout );
			final RemoteImageBgView exp_item = ( RemoteImageBgView ) view.findViewById( R.id.cell_item_possession_item );
			
			// The slot's current child, the placeholder or the previous record's view, is dropped
			// so that only one item view remains.
			grp.removeView( exp_item );
			
			final RemoteImageBgView item = ( RemoteImageBgView ) obj.get( "view" );
			// The record's view is detached from any earlier row before it is added, since a view
			// cannot have two parents.
			if( item.getParent() != null ){
				( ( ViewGroup ) item.getParent() ).removeView( item );
			}
			// The view reuses the placeholder id so that the next bind of this row can find it and
			// remove it.
			item.setId( R.id.cell_item_possession_item );
			grp.addView( item , new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT ) );
			
			// Only "1" counts as equipped: it gets a black outline and a gray bottom bar labeled
			// with the current-use text in yellow. Every other value resets both the outline and
			// the bar, which is needed because the same view object keeps its state across
			// rebinds.
			if( equip.equals( "1" ) ){
				item.setLineType( RemoteImageBgView.REMOTE_BG_VIEW_LINE_TYPE_BLACK );
				item.setBottom( true, RemoteImageBgView.REMOTE_BG_VIEW_BOTTOM_TYPE_GRAY, mContext.getString( R.string.setup_item_current_use ), Color.YELLOW );
			}else{
				item.setLineType( RemoteImageBgView.REMOTE_BG_VIEW_LINE_TYPE_DEFAULT );
				item.setBottom( false, RemoteImageBgView.REMOTE_BG_VIEW_BOTTOM_TYPE_GRAY, null, 0 );
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
