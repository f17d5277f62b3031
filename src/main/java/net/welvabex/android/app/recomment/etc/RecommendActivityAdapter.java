/*
 * Draws the list Vector that setList hands in as a list of rows. Row 0 is the signed-in user,
 * under a header showing ink and cash. Row 1 starts a second header titled with the recommendation
 * count, and every later row is a recommendation. mEnable (edit mode) and mDelete (the one row
 * whose block button is open, -1 for none) decide which controls each recommendation row shows.
 * Button taps go through three shared click listeners to the OnDeleteListener, using the row
 * position stored in each button's tag.
 */
package net.welvabex.android.app.recomment.etc;

import android.app.Activity;
import android.content.Context;
import android.view.View;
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
import net.welvabex.android.util.DataUtil;
import net.welvabex.android.util.StringUtil;

public class RecommendActivityAdapter extends BaseAdapter
{
    private Context mContext;
    /**
     * The caller's Vector itself, not a copy. It stays null until setList is called, and getCount
     * treats that as empty.
     */
    private Vector<Object> mUnOriginalData;
    private boolean mEnable;
    /**
     * Row whose block button is shown; -1 means none. setDeletePosition refuses row 0, so it is
     * never stored here.
     */
    private int mDelete = -1;

    private OnDeleteListener mListener;

    public RecommendActivityAdapter(Context context)
    {
        mContext = context;
    }

    public void setList(Vector<Object> list)
    {
        mUnOriginalData = list;
    }

    public void setEditEnable(boolean enable)
    {
        mEnable = enable;
        // Switching edit mode either way also closes any open block button.
        mDelete = -1;

        notifyDataSetChanged();
    }

    public boolean getEditEnable()
    {
        return mEnable;
    }

    public void setDeletePosition(int position)
    {
        // position 0 is my info and can not be deleted
        if(position == 0)
            return;

        mDelete = position;
        notifyDataSetChanged();
    }

    public int getDeletePosition()
    {
        return mDelete;
    }

    @Override
    public int getCount()
    {
        // Null before setList, which makes the list empty rather than failing.
        return mUnOriginalData == null ? 0 : mUnOriginalData.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mUnOriginalData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id; rows have no stable id here.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        DataUtil.FriendData object = (DataUtil.FriendData)mUnOriginalData.get(position);

        // Recycled views keep what was set for their previous row, so every header, text and
        // visibility below is set again on each call.
        if(view == null)
            view = ((Activity)mContext).getLayoutInflater().inflate(R.layout.cell_recommend_list, null);

        // header
        ListHeader header = (ListHeader)view.findViewById(R.id.cel_recommend_list_header);

        // Headers appear only on the first two rows. They are hidden elsewhere so a recycled
        // header row does not keep its header.
        if(position == 0)
        {
            header.setVisibility(View.VISIBLE);
            setMyInfoHeader(header, object);
        }
        else if(position == 1)
        {
            header.setVisibility(View.VISIBLE);
            setTokenHeader(header, object);
        }
        else
        {
            header.setVisibility(View.GONE);
        }

        // body
        setBody(view, object, position);

        return view;
    }

    // setMyInfoHeader
    private void setMyInfoHeader(View view, DataUtil.FriendData object)
    {
        // Only the user's row has ink and cash filled in by the activity, and only row 0 reaches
        // this method.
        String ink = StringUtil.makeStringWithComma(object.ink);
        String cash = StringUtil.makeStringWithComma(object.cash);

        ListHeader header = (ListHeader)view;

        header.setTitle(mContext.getString(R.string.recommendfriend_header_00));
        header.setInk(ink);
        header.setCash(cash);
    }

    // setTokenHeader
    private void setTokenHeader(View view, DataUtil.FriendData object)
    {
        ListHeader header = (ListHeader)view;

        String title = mContext.getString(R.string.recommendfriend_header_01);
        // The count excludes the user's row: with 5 rows in the list, the title ends in (4).
        String first = title + "(" + (mUnOriginalData.size() - 1) + ")";
        header.setTitle(first);

        // Cleared because this header shows no balance, and a recycled header may still hold one.
        header.setInk("");
        header.setCash("");
    }

    // set body
    private void setBody(View view, DataUtil.FriendData object, int position)
    {
        String name = object.name;
        String memo = object.memo;
        String expression_id = object.expression_id;
        String expression_url = object.expression_url;

        // view
        ElementView itemView = (ElementView)view.findViewById(R.id.cel_recommend_list_body_item);

        TextView nameView = (TextView)view.findViewById(R.id.cel_recommend_list_body_name);
        TextView memoView = (TextView)view.findViewById(R.id.cel_recommend_list_body_memo);

        RelativeLayout deleteLayout = (RelativeLayout)view.findViewById(R.id.cel_recommend_list_delete_layout);
        Button delete = (Button)view.findViewById(R.id.cel_recommend_list_delete_btn);
        ImageView deleteImage = (ImageView)view.findViewById(R.id.cel_recommend_list_delete_image);
        Button add = (Button)view.findViewById(R.id.cel_recommend_list_add_btn);
        Button block = (Button)view.findViewById(R.id.cel_recommend_list_block_btn);

        // tag
        delete.setTag(position);
        add.setTag(position);
        block.setTag(position);

        // listener
        delete.setOnClickListener(mDeleteVisibleClickLister);
        add.setOnClickListener(mAddClickListener);
        block.setOnClickListener(mBlockClickListener);

        // set
        itemView.setKey(expression_id, expression_url);
        nameView.setText(name);

        // my info row
        if(position == 0)
        {
            deleteLayout.setVisibility(View.GONE);
            add.setVisibility(View.GONE);
            block.setVisibility(View.GONE);

            if(!memo.equals(""))
            {
                memoView.setVisibility(View.VISIBLE);
                memoView.setText(memo);
            }
            else
            {
                memoView.setVisibility(View.GONE);
            }
        }
        else
        {
            // Edit mode swaps the memo and add button for the delete control; outside edit mode,
            // recommendation rows show the add button.
            if(mEnable)
            {
                deleteLayout.setVisibility(View.VISIBLE);
                memoView.setVisibility(View.GONE);
                add.setVisibility(View.GONE);
            }
            else
            {
                deleteLayout.setVisibility(View.GONE);
                if(position == 0)
                {
                    memoView.setVisibility(View.VISIBLE);
                    memoView.setText(memo);
                }
                else
                {
                    add.setVisibility(View.VISIBLE);
                    memoView.setVisibility(View.GONE);
                }
            }

            // Only the row at mDelete shows the block button and the "on" delete image; with
            // mDelete at -1, no row does.
            if(position == mDelete)
            {
                block.setVisibility(View.VISIBLE);
                deleteImage.setBackgroundResource(R.drawable.common_image_button_delete_on);
            }
            else
            {
                block.setVisibility(View.GONE);
                deleteImage.setBackgroundResource(R.drawable.common_image_button_delete_off);
            }
        }
    }

    private View.OnClickListener mDeleteVisibleClickLister = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(mListener != null)
            {
                // The tag was set in setBody. With no listener set, the tap does nothing.
                int position = (Integer)v.getTag();
                mListener.onVisibleDelete(position);
            }
        }
    };

    private View.OnClickListener mBlockClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(mListener != null)
            {
                int position = (Integer)v.getTag();
                // The block button reports through onDelete, which the activity sends as FRND0004.
                mListener.onDelete(position);
            }
        }
    };

    private View.OnClickListener mAddClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(mListener != null)
            {
                int position = (Integer)v.getTag();
                // The add button reports through onAdd, which the activity sends as FRND0003.
                mListener.onAdd(position);
            }
        }
    };

    public void setOnDeleteListener(OnDeleteListener listener)
    {
        mListener = listener;
    }

    /**
     * Every callback gets a list position counted with the user's row at 0: onDelete for the block
     * button, onAdd for the add button, and onVisibleDelete for the delete control.
     */
    public interface OnDeleteListener
    {
        public void onDelete(int position);
        public void onAdd(int position);
        public void onVisibleDelete(int position);
    }
}
