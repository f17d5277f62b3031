/*
 * Modal progress dialog that fills the screen with a transparent window and an almost transparent
 * layout background, and cannot be cancelled by the user.
 */
package net.welvabex.android.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import net.welvabex.android.app.R;

/**
 * 프로그래스바 커스텀 다이얼로그 
 */
public class ProgressDialog extends Dialog {
	private View view;
	
	public ProgressDialog(Context context) {
		super(context, R.style.Dialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		view = getLayoutInflater().inflate(R.layout.widget_progress_dialog, null);
		// An alpha of 3 out of 255 leaves the layout background almost fully transparent.
		view.getBackground().setAlpha(3);
		setContentView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
		
		// Back and outside taps do not dismiss it, so the caller has to dismiss it.
		setCancelable(false);
	}

	public void setMessage(String msg){
		TextView textView = (TextView)view.findViewById(R.id.dialog_text);
		textView.setText(msg);
	}
}
