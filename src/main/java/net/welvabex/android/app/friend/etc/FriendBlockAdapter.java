/*
 * Binds a vector of JSONObject rows to cell_friend_block cells. Each cell shows a row's name and
 * the ElementView stored under its "view" key. Each cell's button reports the row position to
 * OnBlockClearListener. A JSONException from a missing key is printed and the cell is returned
 * only partly bound.
 */
package net.welvabex.android.app.friend.etc;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.ElementView;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendBlockAdapter extends BaseAdapter {
    private Vector<Object> mData;
    private Context mContext;
    
    private OnBlockClearListener mListener;
    /**
     * The tag is the row position set in getView; it is forwarded to onBlockClear only when a
     * listener is set.
     */
    private OnClickListener mButtonClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                int position = (Integer)v.getTag();
                mListener.onBlockClear(position);
            }
        }
    };
    
    /**
     * The context must be an Activity, because getView casts it to inflate cells.
     */
    public FriendBlockAdapter(Context context) {
        mContext = context;
    }
    
    public void setList(Vector<Object> list) {
        mData = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            v = ((Activity)mContext).getLayoutInflater().inflate(R.layout.cell_friend_block, null);    
        }
        
        // getString throws if name, expression_id or expression_url is missing, which skips the
        // rest of the bind. A recycled cell can then keep the previous row's name and button tag.
        try {
            JSONObject object = (JSONObject)mData.elementAt(position);

            String name = object.getString("name");
            String expression_id = object.getString("expression_id");
            String expression_url = object.getString("expression_url");
            
            TextView nameTv = (TextView)v.findViewById(R.id.cel_friend_block_name);
            Button button = (Button)v.findViewById(R.id.cel_friend_block_btn);
            button.setTag(position);
            button.setOnClickListener(mButtonClickListener);

            setItemView(v, position);
            nameTv.setText(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return v;
    }
    
    /**
     * Swaps in the row's ElementView the same way as the friend list. object.get("view") throws
     * JSONException when the key is absent, leaving the cell without an item view.
     */
    private void setItemView(View view, int position) {
        try {
            JSONObject object = (JSONObject)mData.elementAt(position);
    		ViewGroup root = (ViewGroup)view.findViewById(R.id.cel_friend_block_item_layout);
	    	ElementView tagetView = (ElementView)view.findViewById(R.id.cel_friend_block_item);
	    	root.removeView(tagetView);
	    	
	    	ElementView imageView = (ElementView)object.get("view");
	    	
	    	// the element view is shared per item, so detach it from any previous cell first
	    	if (imageView.getParent() != null) {
	    		((ViewGroup)imageView.getParent()).removeView(imageView);
	    	}
	
	    	// The id lets the next bind of this cell find and remove this view.
	    	imageView.setId(R.id.cel_friend_block_item);
	    	root.addView(imageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public void setOnBlockClearListener(OnBlockClearListener l) {
        mListener = l;
    }
    
    public interface OnBlockClearListener {
        public void onBlockClear(int position);
    }
}
