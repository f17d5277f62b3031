/*
 * A horizontal header bar that inflates its layout into itself and offers setters for a title, an
 * ink figure and a cash figure. Both constructors go through the two-argument one, where init must
 * inflate the layout before setUpView looks up the three text views.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.welvabex.android.app.R;

public class ListHeader extends LinearLayout{

    private Context mContext;
    private TextView mTitleView;
    private TextView mInkView;
    private TextView mCashView;

    public ListHeader(Context context) {
        this(context, null);
    }

    public ListHeader(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        init();
        setUpView();
    }

    private void init(){
        LayoutInflater.from(mContext).inflate(
                R.layout.widget_list_header, this, true);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.common_image_list_header_bg);
    }

    private void setUpView(){

        mTitleView = (TextView) findViewById(R.id.list_header_title);
        mInkView = (TextView) findViewById(R.id.list_header_ink_contents_text);
        mCashView = (TextView) findViewById(R.id.list_header_cash_contents_text);

    }

    public void setTitle(String title){
        mTitleView.setText(title);
    }

    public void setInk(String ink) {
        // isEmpty is true when ink differs from "", so an empty string hides the view and any
        // other value, null included, shows it.
        boolean isEmpty = "".equals(ink)?false:true;
        mInkView.setVisibility(isEmpty?VISIBLE:GONE);
        mInkView.setText(ink);
    }

    public void setCash(String cash){
        // This applies the same visibility rule as setInk before the override below.
        boolean isEmpty = "".equals(cash)?false:true;
        mCashView.setVisibility(isEmpty?VISIBLE:GONE);
        mCashView.setText(cash);

        // The cash view is always hidden
        mCashView.setVisibility(GONE);
    }
}
