/*
 * Backs the invite list with the activity's display Vector, whose first mRegisteredFriendsCount
 * rows are friends already in the talk. Those rows share one header, show no check icon and cannot
 * be toggled. The remaining rows get an initial-sound header whenever the group changes, plus a
 * check icon reflecting each friend's flag. The activity sets the list and count before calling
 * notifyDataSetChanged.
 */
package net.welvabex.android.app.invite.etc;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.ElementView;
import net.welvabex.android.app.widget.ListHeader;
import net.welvabex.android.util.DataUtil;
import net.welvabex.android.util.SoundSearcher;

public class InviteActivityAdapter extends BaseAdapter {
	private Context mContext; 
	private Vector<Object> mUnOriginalData;
	
	/**
	 * Number of leading rows that are current members; positions below it are shown as
	 * unselectable.
	 */
	private int mRegisteredFriendsCount;
	
	public InviteActivityAdapter(Context context) {
		mContext = context;
	}
	
	public void setList(Vector<Object> list) {
		mUnOriginalData = list;
	}
	
	public void setregisteredFriendsCound(int count){
		mRegisteredFriendsCount = count;
	}
	
	@Override
	public int getCount() {
		// Stays zero until setList has been called.
		return (mUnOriginalData == null) ? 0 : mUnOriginalData.size();
	}
	
	public void setCheckPosition(int position){
		// Only rows at or after the member count toggle. With 2 members, positions 0 and 1 are
		// ignored and position 2 flips. The flag sits on the friend object, which is shared with
		// the activity's lists.
		if(position > mRegisteredFriendsCount-1){
			DataUtil.FriendData object = (DataUtil.FriendData)mUnOriginalData.get(position);
			object.check = !object.check;
			mUnOriginalData.setElementAt(object, position);
			
			notifyDataSetChanged();
		}
	}

	public Object getItem(int position) {
		return mUnOriginalData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {		
		View view  = convertView;
		DataUtil.FriendData object  = (DataUtil.FriendData) mUnOriginalData.get(position);
        
		// Recycled rows keep their earlier visibility, so every branch below sets header and icon
		// visibility again.
		if (view == null) {
            LayoutInflater vi = ((Activity)mContext).getLayoutInflater();
            view = vi.inflate(R.layout.cell_invite_list, null);
        }
		
		ListHeader  listHeader = (ListHeader)view.findViewById(R.id.cel_invite_list_header);
		ImageView    addCheck  = (ImageView)view.findViewById(R.id.cell_invite_add_icon); 
		ElementView  picView   = (ElementView)view.findViewById(R.id.cel_invite_list_body_item);
		TextView     nameView  = (TextView)view.findViewById(R.id.cel_invite_list_body_name);
		TextView     memoView  = (TextView)view.findViewById(R.id.cel_invite_list_body_memo);
		
		// 상단 인덱스 셋팅
		
		if(position <= mRegisteredFriendsCount-1){
			if(position == 0){
				listHeader.setVisibility(View.VISIBLE);
				setMyInfoHeader(listHeader, object);
			}else{
				listHeader.setVisibility(View.GONE);
			}
			
			addCheck.setVisibility(View.INVISIBLE);//체크숨김	
		}else if(position == mRegisteredFriendsCount){
			listHeader.setVisibility(View.VISIBLE);
			setTokenHeader(listHeader, object);
			addCheck.setVisibility(View.VISIBLE);
		}else{
			// Here position-1 is itself a selectable row, so groups are compared only between
			// selectable names.
			boolean newTitleState = isNewGroupTitle(position);
			if (newTitleState) {
				listHeader.setVisibility(View.VISIBLE);
				setTokenHeader(listHeader, object);
			} else {
				listHeader.setVisibility(View.GONE);
			}
			
			addCheck.setVisibility(View.VISIBLE);
		}
		
		final String name              = object.name;  		         
		final String memo              = object.memo;         		 
		final String expression_id     = object.expression_id;        
		final String expression_url    = object.expression_url;   
		final boolean checkState       = object.check;     

		//체크 아이콘 상태 변경
		if(checkState){
			addCheck.setBackgroundResource(R.drawable.common_image_button_add_on);
		}else{
			addCheck.setBackgroundResource(R.drawable.common_image_button_add_off_selector);
		}
		
		picView.setKey(expression_id,expression_url); 
		nameView.setText(name);
		
		// The memo line is hidden when the memo is null or empty.
		if(memo != null && !memo.equals("")){
			memoView.setText(memo);
			memoView.setVisibility(View.VISIBLE);
		}else{
			memoView.setVisibility(View.GONE);
		}
		
		return view;
	}
	

	
	private boolean isNewGroupTitle(int position) {
		// Names are upper-cased before taking the initial sound, so letter case does not split a
		// group.
		String cur = SoundSearcher.getInitialSound(((DataUtil.FriendData) mUnOriginalData.get(position)).name.toUpperCase());
		String bef = SoundSearcher.getInitialSound(((DataUtil.FriendData) mUnOriginalData.get(position-1)).name.toUpperCase());
		
		return !cur.equals(bef);
	}
	
	private void setMyInfoHeader(View v, DataUtil.FriendData object) {
		ListHeader h = (ListHeader)v;
	    // The member header shows a fixed title and clears the ink and cash text.
	    String title  = mContext.getString(R.string.invite_hearder_title);
		
		h.setTitle(title); 
		h.setInk("");
		h.setCash("");
	}

	private void setTokenHeader(View v, DataUtil.FriendData object) {
		//초성뽑아내기
		ListHeader h = (ListHeader)v;
				
		// The group title is the initial sound of this friend's name.
		String title = SoundSearcher.getInitialSound(object.name); 
				
		h.setTitle(title);
		h.setInk("");
		h.setCash("");
	}
	
	
}
