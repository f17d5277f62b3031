/*
 * Displays the gift-recipient list the activity hands over, which is its filtered list of
 * GiftData. A row shows a group header where the name's initial sound changes, an add button
 * reflecting the check flag, and a dim overlay stating how many of the product's items the friend
 * already owns. setCheckPosition toggles the flag, but only for friends who do not own every item.
 * The GiftData objects are shared with the activity, so toggles are visible to its getCheckData.
 */
package net.welvabex.android.app.shop.etc;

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

public class ShopGiftListActivityAdapter extends BaseAdapter {

    private Vector<Object> mUnOriginalData;
    private Context mContext;

    public ShopGiftListActivityAdapter(Context c) {
	mContext = c;
    }

    /**
     * Stores the reference only, without notifying; the caller must call notifyDataSetChanged, as
     * the activity's refresh does.
     */
    public void setList(Vector<Object> data) {
	mUnOriginalData = data;
    }

    @Override
    public int getCount() {
	return mUnOriginalData == null ? 0 : mUnOriginalData.size();
    }

    /**
     * position indexes the current list. possess_count "2" with product_item_count "3" toggles the
     * flag, while "3" of "3" leaves it unchanged. Non-numeric counts make parseInt throw.
     */
    public void setCheckPosition(int position) {
	DataUtil.GiftData data = (DataUtil.GiftData)mUnOriginalData.get(position);

	int possess_count = Integer.parseInt(data.possess_count);
	int product_item_count = Integer.parseInt(data.product_item_count);
	
	// friends who already own every item cannot be selected
	if(possess_count != product_item_count){
		boolean check = data.check;
	    data.check = !check;
	    // Writes the same object back; the toggle is already visible through the shared reference.
	    mUnOriginalData.setElementAt(data, position);
	    notifyDataSetChanged();
	}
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
    public View getView(int position, View convertView, ViewGroup parent) {

	View view = convertView;
	DataUtil.GiftData data = (DataUtil.GiftData)mUnOriginalData.get(position);

	if (view == null) {
	    LayoutInflater li = ((Activity)mContext).getLayoutInflater();
	    view = li.inflate(R.layout.cell_shop_gift_list, null);
	}

	ListHeader mListHeader = (ListHeader)view.findViewById(R.id.cel_shop_gift_list_header);
	ImageView mImageView = (ImageView)view.findViewById(R.id.cell_shop_gift_add_icon);
	ElementView mElementView = (ElementView)view.findViewById(R.id.cel_shop_gift_list_body_item);
	TextView mName = (TextView)view.findViewById(R.id.cel_shop_gift_list_body_name);
	TextView mMemo = (TextView)view.findViewById(R.id.cel_shop_gift_list_body_memo);
	View mView = view.findViewById(R.id.cel_shop_gift_list_dim);
	TextView mTextView = (TextView)view.findViewById(R.id.cel_shop_gift_list_textview);
	// Alpha 100 out of 255 makes the dim overlay partly see-through.
	mView.getBackground().setAlpha(100);

	// Row 0 always gets a header. Later rows get one only when their initial sound differs from
	// the row above, which relies on the list being sorted by name.
	if (position == 0) {
	    mListHeader.setVisibility(View.VISIBLE);
	    setTokenHeader(mListHeader, data);
	} else {
	    boolean isNewGroupTitle = isNewGroupTitle(position);

	    if (isNewGroupTitle) {
		mListHeader.setVisibility(View.VISIBLE);
		setTokenHeader(mListHeader, data);
	    } else {
		mListHeader.setVisibility(View.GONE);
	    }
	    // The add icon is set visible only in this branch; row 0 keeps whatever visibility its
	    // layout or reused view already has.
	    mImageView.setVisibility(View.VISIBLE);
	}

	String name = data.name;
	String memo = data.memo;
	String icon = data.expression_id;
	String url = data.expression_url;
	boolean check = data.check;

	if (check) {
	    mImageView.setBackgroundResource(R.drawable.common_image_button_add_on);
	} else {
	    mImageView.setBackgroundResource(R.drawable.common_image_button_add_off_selector);
	}

	mName.setText(name);
	mElementView.setKey(icon, url);

	// A null or empty memo hides the memo line.
	if (memo == null || memo.equals("")) {
	    mMemo.setVisibility(View.GONE);
	} else {
	    mMemo.setText(memo);
	    mMemo.setVisibility(View.VISIBLE);
	}
	
	// There are three cases. Owning all items shows the overlay with the possessor label. Owning
	// none hides it. Partial ownership, for example possess_count "1" of "3", shows "1/3 "
	// followed by the label.
	if(Integer.parseInt(data.possess_count) == Integer.parseInt(data.product_item_count)){
		mView.setVisibility(View.VISIBLE);
		mTextView.setVisibility(View.VISIBLE);
		mTextView.setText(R.string.invite_shop_possessor);
	}else{
		if(Integer.parseInt(data.possess_count) == 0){
			mView.setVisibility(View.GONE);
			mTextView.setVisibility(View.GONE);
		}else{
			mView.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.VISIBLE);
			mTextView.setText(data.possess_count + "/" + data.product_item_count + " " + mContext.getString(R.string.invite_shop_possessor));
		}
	}

	return view;
    }

    /**
     * Compares the initial sounds of the upper-cased names at position and position - 1; it needs
     * position ≥ 1, which getView ensures by handling row 0 separately.
     */
    private boolean isNewGroupTitle(int position) {
	String current = SoundSearcher.getInitialSound(((DataUtil.GiftData)mUnOriginalData.get(position)).name.toUpperCase());
	String befor = SoundSearcher.getInitialSound(((DataUtil.GiftData)mUnOriginalData.get(position - 1)).name.toUpperCase());

	return !current.equals(befor);
    }

    private void setTokenHeader(View view, DataUtil.GiftData token) {
	ListHeader header = (ListHeader)view;
	// The title is the initial sound of the name as stored, without upper-casing; the ink and cash
	// fields are blanked.
	String title = SoundSearcher.getInitialSound(token.name);
	header.setTitle(title);
	header.setInk("");
	header.setCash("");
    }
}
