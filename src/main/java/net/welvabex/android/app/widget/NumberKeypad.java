/*
 * A table-based keypad that inflates its button layout into itself and reports presses to one
 * listener. setUpView attaches a single shared click listener to each of the eleven buttons. That
 * listener forwards the pressed view together with its tag as a string. Presses are ignored until
 * setOnKeypadListener is called, and again after it is passed null.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import net.welvabex.android.app.R;

public class NumberKeypad extends TableLayout{

    private Context mContext;

    private OnKeypadListener mListener;

    public NumberKeypad(Context context) {
        this(context, null);
    }

    public NumberKeypad(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        init();
        setUpView();
    }

    private void init(){
        LayoutInflater.from(mContext).inflate(
                R.layout.widget_number_keypad, this, true);

        // Together these make columns expand to fill the table width and shrink to fit within it.
        setStretchAllColumns(true);
        setShrinkAllColumns(true);
        setBackgroundResource(R.drawable.common_image_list_header_bg);
    }

    private void setUpView(){

        // Every key, the z key included, uses the same listener. The value comes from each
        // button's tag, so the listener needs no per-button case.
        Button number_0 = (Button) findViewById(R.id.input_number_0);
        number_0.setOnClickListener(mNumberClickListener);
        Button number_1 = (Button) findViewById(R.id.input_number_1);
        number_1.setOnClickListener(mNumberClickListener);
        Button number_2 = (Button) findViewById(R.id.input_number_2);
        number_2.setOnClickListener(mNumberClickListener);
        Button number_3 = (Button) findViewById(R.id.input_number_3);
        number_3.setOnClickListener(mNumberClickListener);
        Button number_4 = (Button) findViewById(R.id.input_number_4);
        number_4.setOnClickListener(mNumberClickListener);
        Button number_5 = (Button) findViewById(R.id.input_number_5);
        number_5.setOnClickListener(mNumberClickListener);
        Button number_6 = (Button) findViewById(R.id.input_number_6);
        number_6.setOnClickListener(mNumberClickListener);
        Button number_7 = (Button) findViewById(R.id.input_number_7);
        number_7.setOnClickListener(mNumberClickListener);
        Button number_8 = (Button) findViewById(R.id.input_number_8);
        number_8.setOnClickListener(mNumberClickListener);
        Button number_9 = (Button) findViewById(R.id.input_number_9);
        number_9.setOnClickListener(mNumberClickListener);
        Button number_z = (Button) findViewById(R.id.input_number_z);
        number_z.setOnClickListener(mNumberClickListener);

    }

    /**
     * Only one listener is held, so a new call replaces the previous one.
     */
    public void setOnKeypadListener(OnKeypadListener listener){
        mListener = listener;
    }

    // Each key carries its value in the view tag
    private OnClickListener mNumberClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if( mListener!=null ){
                // The tag is cast to String, so each button's tag in the layout must be a string
                // or absent; any other type fails the cast.
                mListener.onKeypadClick(v, (String)v.getTag());
            }
        }
    };

    /**
     * This receives the pressed button and its tag string, which is null when the layout sets no
     * tag.
     */
    public interface OnKeypadListener{
        public void onKeypadClick(View v, String value);
    }


}
