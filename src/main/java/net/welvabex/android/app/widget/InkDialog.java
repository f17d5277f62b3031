/*
 * A dialog that lists the alert strings held in RewardInfo.getAlertDatas() and empties that list
 * when it closes. Each constructor runs init, which inflates and installs the content view and
 * registers the dialog as its own dismiss listener, and then setUpView, which attaches the inner
 * adapter to the list. The adapter reads the shared vector on every call and keeps no copy. That
 * is why show() only has to notify it before displaying. Any tap on the content dismisses the
 * dialog, and dismissing clears the vector, so the next showing lists only alerts added
 * afterwards.
 */
package net.welvabex.android.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.welvabex.android.app.R;
import net.welvabex.android.info.RewardInfo;

public class InkDialog extends Dialog implements DialogInterface.OnDismissListener{

	private LayoutInflater mInflater;
	private InkDialogAdapter mAdapter;

	public InkDialog(Context context) {
		super(context);
		init();
		setUpView();
	}

	protected InkDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init();
		setUpView();
	}

	public InkDialog(Context context, int theme) {
		super(context, theme);
		init();
		setUpView();
	}

	private void init(){
		mInflater = (LayoutInflater) getContext().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);

		View view =mInflater.inflate(R.layout.widget_ink_dialog, null);
		// This must come before setContentView below, because Android rejects a window feature
		// request once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(view);

		setOnDismissListener(this);

		// Tapping anywhere on the content closes the dialog
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * This depends on init having set the content view first, since findViewById searches that
	 * view.
	 */
	private void setUpView(){
		mAdapter = new InkDialogAdapter();
		ListView listview = (ListView)findViewById(R.id.ink_dialog_list);
		listview.setAdapter(mAdapter);
	}

	@Override
	public void show() {
		// Refreshing first picks up alerts added since the last showing, because the adapter reads
		// the shared vector directly.
		mAdapter.notifyDataSetChanged();
		super.show();
	}


	private class InkDialogAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null vector counts as zero rows, so the list is simply empty.
			return RewardInfo.getAlertDatas()==null?0:RewardInfo.getAlertDatas().size();
		}

		@Override
		public Object getItem(int position) {
			return RewardInfo.getAlertDatas().elementAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if( view==null ){
				view = mInflater.inflate(R.layout.cell_ink_dialog, null);
			}

			TextView text = (TextView) view.findViewById(R.id.cel_ink_dialog_text);
			View line = view.findViewById(R.id.cel_ink_dialog_line);

			String textString = RewardInfo.getAlertDatas().elementAt(position);
			text.setText(textString);
			// The last row has no separator line
			if(position==getCount()-1){
				line.setVisibility(View.GONE);
			}else{
				line.setVisibility(View.VISIBLE);
			}
			return view;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clearing here means each alert appears in one showing only.
		RewardInfo.getAlertDatas().removeAllElements();
	}

}
