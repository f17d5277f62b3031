/*
 * Binds a vector of FriendData rows to cell_friend_list cells. Row 0 shows the user's own entry
 * under a header with the ink and cash values. Later rows get a group header whenever
 * SoundSearcher.getInitialSound of the uppercased name differs from the previous row's.
 * setEditEnable and setDeletePosition control which delete and block controls each row shows.
 * Button clicks pass the row position, read from the button tag, to OnDeleteListener. Each
 * FriendData carries its own ElementView, which setItemView moves into whichever recycled cell is
 * showing that row.
 */
package net.welvabex.android.app.friend.etc;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.ElementView;
import net.welvabex.android.app.widget.ListHeader;
import net.welvabex.android.util.DataUtil.FriendData;
import net.welvabex.android.util.SoundSearcher;
import net.welvabex.android.util.StringUtil;

public class FriendActivityAdapter extends BaseAdapter {
    /**
     * Rows backing the list; every index is cast to FriendData. It stays null until setList is
     * called, and getCount reports 0 in that case.
     */
    private Vector<Object> mUnOriginalData;
    private Context mContext;
    
    /**
     * Edit mode flag; when true, every row except 0 shows the delete layout instead of the memo.
     */
    private boolean mEnable;
    /**
     * Position of the row whose block button is visible; -1 matches no row, and setEditEnable
     * resets it to that.
     */
    private int mDelete = -1;
    
    private OnDeleteListener mListener;
    
    /**
     * Block button handler: the tag holds the row position, which is rewritten on each bind
     * because cells are recycled, so it always matches the row currently shown before it goes to
     * onDelete.
     */
    private OnClickListener mBlockClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                int position = (Integer)v.getTag();
                mListener.onDelete(position);
            }
        }
    };
    
    /**
     * Delete button handler; it forwards the tagged row position to onVisibleDelete.
     */
    private OnClickListener mDeleteVisibleClickLister = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                int position = (Integer)v.getTag();
                mListener.onVisibleDelete(position);
            }
        }
    };
    
    /**
     * The context must be an Activity, because getView casts it to get a layout inflater.
     */
    public FriendActivityAdapter(Context context) {
        mContext = context;
    }
    
    /**
     * The vector is kept by reference, so later changes to it show only after another
     * notifyDataSetChanged.
     */
    public void setList(Vector<Object> list) {
        mUnOriginalData = list;
        notifyDataSetChanged();
    }
    
    /**
     * Switching mode in either direction clears the marked row, so no block button carries over
     * into the new mode.
     */
    public void setEditEnable(boolean enable) {
        mEnable = enable;
        mDelete = -1;
        notifyDataSetChanged();
    }
    
    public boolean getEditEnable() {
        return mEnable;
    }

    /**
     * Row 0 is the user's own entry and never shows delete controls, so a request for it is
     * ignored and the current mark is kept.
     */
    public void setDeletePosition(int position) {
        if (position != 0) {
            mDelete = position;
            notifyDataSetChanged();
        }
    }
    
    public int getDeletePosition() {
        return mDelete;
    }

    @Override
    public int getCount() {
        return mUnOriginalData == null ? 0 : mUnOriginalData.size();
    }

    @Override
    public Object getItem(int position) {
        return mUnOriginalData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            v = ((Activity)mContext).getLayoutInflater().inflate(R.layout.cell_friend_list, null);    
        }
        
        FriendData object = (FriendData)mUnOriginalData.elementAt(position);

        {
            ListHeader header = (ListHeader)v.findViewById(R.id.cel_friend_list_header);
            
            if (position == 0) {
                header.setVisibility(View.VISIBLE);
                setMyInfoHeader(header, object);
            }
            else if (position == 1) {
                header.setVisibility(View.VISIBLE);
                setTokenHeader(header, object);
            }
            else {
                boolean newGroup = isNewGroupTitle(position);
                if (newGroup) {
                    header.setVisibility(View.VISIBLE);
                    setTokenHeader(header, object);
                }
                else {
                    header.setVisibility(View.GONE);
                }
            }
            
        }
        
        {
            setBody(v, object, position);
        }
        
        return v;
    }
    
    /**
     * Needs position >= 1 because it reads the previous row; getView only calls it from row 2 on.
     */
    private boolean isNewGroupTitle(int position) {
        String current = SoundSearcher.getInitialSound(((FriendData)mUnOriginalData.get(position)).name.toUpperCase());
        String befor = SoundSearcher.getInitialSound(((FriendData)mUnOriginalData.get(position - 1)).name.toUpperCase());
        
        return !current.equals(befor);
    }

    /**
     * Formats ink and cash with makeStringWithComma and sets them on the header, with the my-title
     * string as the title.
     */
    private void setMyInfoHeader(View v, FriendData object) {
        String ink = object.ink;
        String cash = object.cash;
        
        ink = StringUtil.makeStringWithComma(ink);
        cash = StringUtil.makeStringWithComma(cash);
        
        {
            ListHeader header = (ListHeader)v;
            header.setTitle(mContext.getString(R.string.friend_list_my_title));
            header.setInk(ink);
            header.setCash(cash);
        }
    }
    
    /**
     * The title comes from the initial of the name as stored, without uppercasing. Ink and cash
     * are set to empty strings so values from a recycled my-info header do not remain.
     */
    private void setTokenHeader(View v, FriendData object) {
        {
            ListHeader header = (ListHeader)v;
            
            String title = SoundSearcher.getInitialSound(object.name);
            
            header.setTitle(title);
            header.setInk("");
            header.setCash("");
        }
    }

    /**
     * Tags and listeners are reassigned on every bind so a recycled cell reports its current
     * position.
     */
    private void setBody(View v, FriendData object, int position) {
        String expression_id = object.expression_id;
        String expression_url = object.expression_url;
        String name = object.name;
        String memo = object.memo;

        TextView nameTv = (TextView)v.findViewById(R.id.cel_friend_list_body_name);
        TextView memoTv = (TextView)v.findViewById(R.id.cel_friend_list_body_memo);
        
        RelativeLayout deleteLayout = (RelativeLayout)v.findViewById(R.id.cel_friend_list_delete_layout);
        Button deleteButton = (Button)v.findViewById(R.id.cel_friend_list_delete_btn);
        ImageView deleteImage = (ImageView)v.findViewById(R.id.cel_friend_list_delete_image);
        Button blockButton = (Button)v.findViewById(R.id.cel_friend_list_block_btn);
        
        deleteButton.setTag(position);
        blockButton.setTag(position);
        
        deleteButton.setOnClickListener(mDeleteVisibleClickLister);
        blockButton.setOnClickListener(mBlockClickListener);
        
        setItemView(v, position, expression_id, expression_url);
        nameTv.setText(name);
        
        // The own row never shows delete or block controls, and its memo is shown only when
        // non-null and non-empty.
        if (position == 0) {
            deleteLayout.setVisibility(View.GONE);
            blockButton.setVisibility(View.GONE);
            
            memoTv.setVisibility(View.VISIBLE);
            memoTv.setText(memo);    
            
            if (memo != null && memo.length() > 0) {
                memoTv.setVisibility(View.VISIBLE);
            }
            else {
                memoTv.setVisibility(View.GONE);
            }
            
        }
        else {
            // In edit mode the delete layout replaces the memo; otherwise the memo follows the
            // same non-empty rule as row 0.
            if (mEnable) {
                deleteLayout.setVisibility(View.VISIBLE);
                memoTv.setVisibility(View.GONE);
            }
            else {
                deleteLayout.setVisibility(View.GONE);
                memoTv.setVisibility(View.VISIBLE);
                memoTv.setText(memo);
                
                if (memo != null && memo.length() > 0) {
                    memoTv.setVisibility(View.VISIBLE);
                }
                else {
                    memoTv.setVisibility(View.GONE);
                }
            }
            
            // Only the marked row shows the block button and the "on" delete image. Every other
            // row is reset to "off", since a recycled cell may have been the marked one.
            if (position == mDelete) {
                blockButton.setVisibility(View.VISIBLE);
                deleteImage.setBackgroundResource(R.drawable.common_image_button_delete_on);
            }
            else {
                blockButton.setVisibility(View.GONE);
                deleteImage.setBackgroundResource(R.drawable.common_image_button_delete_off);
            }
        }
    }
    
    /**
     * Removes whatever view currently holds the item id in the item layout, then attaches this
     * row's own ElementView in its place.
     */
    private void setItemView(View v, int position, String expression_id, String expression_url) {
    	FriendData object = (FriendData)mUnOriginalData.elementAt(position);
    	
    	ViewGroup root = (ViewGroup)v.findViewById(R.id.cel_friend_list_body_item_layout);
    	ElementView tagetView = (ElementView)v.findViewById(R.id.cel_friend_list_body_item);
    	root.removeView(tagetView);
    	
    	ElementView imageView = (ElementView)object.view;
    	
    	// the element view is shared per item, so detach it from any previous cell first
    	if (imageView.getParent() != null) {
    		((ViewGroup)imageView.getParent()).removeView(imageView);
    	}

    	// Giving the attached view the item id lets the next bind of this cell find it with
    	// findViewById and remove it.
    	imageView.setId(R.id.cel_friend_list_body_item);
    	// The element fills the item layout in both directions.
    	root.addView(imageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    
    public void setOnDeleteListener(OnDeleteListener l) {
        mListener = l;
    }
    
    /**
     * onVisibleDelete is fired by the delete button and onDelete by the block button, each with
     * the row position.
     */
    public interface OnDeleteListener {
        public void onVisibleDelete(int position);
        public void onDelete(int position);
    }
}
