/*
 * Builds a styled modal dialog from one inflated layout. A Builder collects the title, message,
 * optional custom content and up to two buttons, and writes title and message text straight into
 * the layout as it goes. create() then wraps that layout in a new CustomDialog and binds the
 * button listeners. The dialog keeps its builder so later setMessage calls edit the same layout,
 * and the builder keeps the last created dialog for show and setCancelable. create must therefore
 * run before either of those is called.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.welvabex.android.app.R;

public class CustomDialog extends Dialog{
	/**
	 * Builder whose layout this dialog shows. Only the three-argument constructor sets it; the
	 * one-argument constructor leaves it null.
	 */
	public CustomDialog.Builder builder;
	
	public CustomDialog(Context context) {
		super(context);
	}
	
	/**
	 * The title feature is requested here, before the builder attaches its layout in create,
	 * because window features must be set before any content is added.
	 */
	public CustomDialog(Context context, int style, CustomDialog.Builder builder){
		super(context,style);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.builder = builder;
		
		// A fully transparent window background lets the layout's own shapes and corners show
		// instead of the theme's frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}
	
	/**
	 * Changes the message on an already created dialog by writing into the builder's shared
	 * layout. An empty string hides the message row.
	 */
	public void setMessage(String message){
		builder.setMessage(message);
	}
	
	/**
	 * Collects dialog settings in fields. Title and message are also applied to the layout
	 * immediately, then applied again by create.
	 */
	public static class Builder{
		private Context mContext;
		private String mTitle;
		private String mMessage;
		private String mPositiveButtonText;
		private DialogInterface.OnClickListener mPositiveButtonClickListener;
		private String mNegativeButtonText;
		private DialogInterface.OnClickListener mNegativeButtonClickListener;
		private View mContentView;
		/**
		 * Single layout shared by every dialog this builder creates. It is inflated once with no
		 * parent so that create can attach it.
		 */
		private View mRoot;
		
		public Builder(Context context){
			mContext = context;
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mRoot = inflater.inflate(R.layout.widget_custom_dialog, null);
		}
		
		/**
		 * Stores the text and shows or hides the message view at once. An empty string hides it,
		 * and the value must not be null because its length is read.
		 */
		public Builder setMessage(String message){
			mMessage = message;
    		TextView tv = (TextView)mRoot.findViewById(R.id.message);
    		if(mMessage.length() <= 0){
    			tv.setVisibility(View.GONE);
    		}else{
    			tv.setVisibility(View.VISIBLE);
    			tv.setText(message);
    		}	
            return this;
		}
		
		/**
		 * Resource form of setMessage. The text is resolved once for the empty check and stored,
		 * while the view is given the resource id to load.
		 */
		public Builder setMessage(int message){
			mMessage = (String) mContext.getText(message);
    		TextView tv = (TextView)mRoot.findViewById(R.id.message);
    		if(mMessage.length() <= 0){
    			tv.setVisibility(View.GONE);
    		}else{
    			tv.setVisibility(View.VISIBLE);
    			tv.setText(message);
    		}
            return this;
		}
		
		public Builder setTitle(int title){
			mTitle = (String) mContext.getText(title);
    		TextView tv = (TextView)mRoot.findViewById(R.id.title);
    		if(mTitle.length() <= 0){
    			tv.setVisibility(View.GONE);
    		}else{
    			tv.setVisibility(View.VISIBLE);
    			tv.setText(title);
    		}	
            return this;
		}
		
		/**
		 * Follows the same visibility rule as setMessage: an empty title hides the view, otherwise
		 * the text is shown. Null is not accepted, since its length is read.
		 */
		public Builder setTitle(String title){
			mTitle = title;
	    	TextView tv = (TextView)mRoot.findViewById(R.id.title);
	    	if(mTitle.length() <= 0){
    			tv.setVisibility(View.GONE);
    		}else{
    			tv.setVisibility(View.VISIBLE);
    			tv.setText(title);
    		}		
	        return this;
		}
		
        /**
         * Custom body view. create uses it only when no message has been set, because a message
         * takes precedence.
         */
        public Builder setContentView(View v) {
            mContentView = v;
            return this;
        }
		
        /**
         * The resource form resolves the label now and stores the listener. Nothing touches the
         * layout until create.
         */
        public Builder setPositiveButton(int positiveButtonText,
                DialogInterface.OnClickListener listener) {
        	mPositiveButtonText = (String) mContext
                    .getText(positiveButtonText);
        	mPositiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText,
                                         DialogInterface.OnClickListener listener) {
        	mPositiveButtonText = positiveButtonText;
        	mPositiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText,
                                         DialogInterface.OnClickListener listener) {
        	mNegativeButtonText = (String) mContext
                    .getText(negativeButtonText);
        	mNegativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText,
                                         DialogInterface.OnClickListener listener) {
        	mNegativeButtonText = negativeButtonText;
        	mNegativeButtonClickListener = listener;
            return this;
        }
		
        /**
         * Most recent dialog from create. The click handlers, show and setCancelable all act on
         * this one.
         */
        private CustomDialog dialog;
        
		/**
		 * Builds a new dialog around the shared layout, applies the stored title, message and
		 * buttons, and returns it. A second call makes another dialog that takes over the same
		 * layout.
		 */
		public CustomDialog create(){
			dialog = new CustomDialog(mContext, R.style.Dialog, this);
			// The layout may still be attached to a dialog from an earlier create call. It must be
			// detached first, because a view can have only one parent.
			if (mRoot.getParent() != null) {
				((ViewGroup) mRoot.getParent()).removeView(mRoot);
			}
			
			dialog.addContentView(mRoot, new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
                    WindowManager.LayoutParams.FILL_PARENT));
			
    		// The title is shown only when it is non-null and non-empty, so a title that was never
    		// set also ends up hidden.
    		if((mTitle != null) && (mTitle.length() > 0)){
    			TextView tv = (TextView)mRoot.findViewById(R.id.title);
    			tv.setVisibility(View.VISIBLE);
    			tv.setText(mTitle);
    		}else{
    			((TextView)mRoot.findViewById(R.id.title)).setVisibility(View.GONE);
    		}
    		if((mMessage != null) && (mMessage.length() > 0)){
    			TextView tv = (TextView)mRoot.findViewById(R.id.message);
    			tv.setVisibility(View.VISIBLE);
    			tv.setText(mMessage);
    		}
    		else{
    			((TextView)mRoot.findViewById(R.id.message)).setVisibility(View.GONE);
    		}
            // A button without text is hidden. A button with text but no listener stays visible,
            // and no click handler is set here.
            if (mPositiveButtonText != null) {
            	((Button) mRoot.findViewById(R.id.positiveButton)).setText(mPositiveButtonText);
                if (mPositiveButtonClickListener != null) {
                    ((Button) mRoot.findViewById(R.id.positiveButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                	mPositiveButtonClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                	// After the caller's listener runs, the dialog is hidden
                                	// rather than dismissed, so it can be shown again with the
                                	// same state.
                                	dialog.hide();
                                }
                            });
                }
                
            } else {
                // if no confirm button just set the visibility to GONE
            	mRoot.findViewById(R.id.positiveButton).setVisibility(
                        View.GONE);
                
            }
            // set the cancel button
            if (mNegativeButtonText != null) {
                ((Button) mRoot.findViewById(R.id.negativeButton)).setText(mNegativeButtonText);
                if (mNegativeButtonClickListener != null) {
                    ((Button) mRoot.findViewById(R.id.negativeButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                	mNegativeButtonClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                	dialog.hide();
                                }
                            });
                }
               
            } else {
                // if no cancel button just set the visibility to GONE
            	mRoot.findViewById(R.id.negativeButton).setVisibility(
                        View.GONE);
                
            }
            // set the content message
            if (mMessage != null) {
                ((TextView) mRoot.findViewById(R.id.message)).setText(mMessage);
            } else if (mContentView != null) {
                // if no message set
                // add the contentView to the dialog body
                ((LinearLayout) mRoot.findViewById(R.id.content)).removeAllViews();
                ((LinearLayout) mRoot.findViewById(R.id.content)).addView(mContentView,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                    
            }
            
            // Installs the configured layout as the window content once every child view has been
            // set up.
            dialog.setContentView(mRoot);
			return dialog;
		}
		
		/**
		 * Shows the dialog from the latest create. Calling it before create fails because no
		 * dialog exists yet.
		 */
		public void show(){
			dialog.show();
		}
		
		/**
		 * Applies only to the latest created dialog, so call it after create.
		 */
		public void setCancelable(boolean cancelable){
			dialog.setCancelable(cancelable);
		}
	}
}
