/*
 * An expandable row for one notice. Its header shows a title, a short date, an unread icon and one
 * of three accessories, and its body shows the notice as plain text, a loaded URL or inline HTML.
 * setNotice must be called first, because it stores the date string and creates the DownloadNotice
 * that showBody reads. setExpand drives the rest. Expanding asks the downloader for the notice; if
 * there is none yet, the cell shows a progress accessory, registers itself with acquire and stays
 * collapsed until onDownload fills the body and re-applies the stored expand state. Collapsing
 * only hides the body and restores the header styling.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

import net.welvabex.android.app.R;
import net.welvabex.android.network.DownloadNotice;
import net.welvabex.android.util.StringUtil;

public class NotificationCell extends LinearLayout implements DownloadNotice.DownloadListener{

    private Context mContext;
    private LinearLayout mHeader;
    private ImageView mHeaderRightAccessory;
    private ImageView mHeaderBottomAccessory;
    private ProgressBar mHeaderProgress;
    private TextView mHeaderTitle;
    private TextView mHeaderDate;
    private ImageView mNewIcon;
    private LinearLayout mBody;
    private TextView mBodyDate;
    private TextView mBodyTextContents;
    private WebView mBodyWebUrlContents;
    private WebView mBodyWebHTTPContents;
    private View mline;

    private String mDate;
    /**
     * This remembers the last requested state, so onDownload can re-apply it once a fetch
     * completes.
     */
    private boolean mExpand = false;
    private DownloadNotice mDownload;

    /**
     * These accessory types are passed to setHeaderType, where any unknown value falls through to
     * the right-accessory layout.
     */
    public static final int NOTIFICATION_HEADER_RIGHT_ACCESSORY_TYPE = 0x5000;
    public static final int NOTIFICATION_HEADER_BOTTOM_ACCESSORY_TYPE = 0x5001;
    public static final int NOTIFICATION_HEADER_PROGRESS_TYPE = 0x5002;

    /**
     * These are matched against the notice's contents_type in setBody. Any other value leaves all
     * three content views hidden, but the date is still set.
     */
    public static final String NOTIFICATION_BODY_TEXT_TYPE = "TEXT";
    public static final String NOTIFICATION_BODY_URL_TYPE = "URL";
    public static final String NOTIFICATION_BODY_HTTP_TYPE = "HTML";

    public NotificationCell(Context context) {
        this(context, null);
    }

    public NotificationCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        init();
        setUpView();
    }

    private void init(){
        LayoutInflater.from(mContext).inflate(
                R.layout.widget_notification_cell, this, true);
        setOrientation(VERTICAL);
    }

    private void setUpView(){
        mHeader =(LinearLayout) findViewById(R.id.notification_cell_header_layout);
        mHeaderRightAccessory = (ImageView) findViewById(R.id.notification_cell_header_right_accessory_image);
        mHeaderBottomAccessory = (ImageView) findViewById(R.id.notification_cell_header_bottom_accessory_image);
        mHeaderProgress = (ProgressBar) findViewById(R.id.notification_cell_header_progress);
        mHeaderTitle = (TextView) findViewById(R.id.notification_cell_header_title_text);
        mHeaderDate = (TextView) findViewById(R.id.notification_cell_header_date_text);
        mNewIcon = (ImageView) findViewById(R.id.notification_cell_header_new_icon_image);

        mBody = (LinearLayout) findViewById(R.id.notification_cell_body_layout);
        mBodyTextContents = (TextView) findViewById(R.id.notification_cell_body_contents_text);
        mBodyWebUrlContents = (WebView) findViewById(R.id.notification_cell_body_contents_url_webview);
        mBodyWebHTTPContents = (WebView) findViewById(R.id.notification_cell_body_contents_http_webview);
        mBodyDate = (TextView) findViewById(R.id.notification_cell_body_date_text);
        mline = findViewById(R.id.notification_cell_line);
        // Overview mode fits each page to the view's width. Setting a plain WebViewClient keeps
        // link navigation inside the WebView instead of handing it to another app.
        mBodyWebUrlContents.getSettings().setLoadWithOverviewMode(true);
        mBodyWebUrlContents.setWebViewClient(new WebViewClient());
        mBodyWebHTTPContents.getSettings().setLoadWithOverviewMode(true);
        mBodyWebHTTPContents.setWebViewClient(new WebViewClient());
    }

    public void setNewIcon(boolean isNotReaded){
        if(isNotReaded){
            mNewIcon.setVisibility(View.VISIBLE);
        }else{
            mNewIcon.setVisibility(View.GONE);
        }
    }

    /**
     * This sets mDate and mDownload, which setHeader, setBody and showBody all use, so calling
     * those first would hit null.
     */
    public void setNotice(String notice_id, String title, String date){
        mDate = date;
        mDownload = new DownloadNotice(mContext, notice_id);
        setHeader(title);
    }

    // mDate is expected as yyyyMMdd...
    private void setHeader(String title){
        // This joins characters 4–5 and 6–7 with a dot, so "ABCDEFGH" gives "EF.GH". A string
        // shorter than eight characters makes substring throw.
        String date = mDate.substring(4, 6) + "." + mDate.substring(6,8);
        mHeaderDate.setText(date);
        mHeaderTitle.setText(title);
    }

    public LinearLayout getHeader(){
        return mHeader;
    }

    public void setExpand(boolean expand){
        mExpand = expand;
        // The header type is set before showBody so that showBody can replace it with the progress
        // accessory when the notice has not been fetched.
        if(expand) {
            setHeaderType(NOTIFICATION_HEADER_BOTTOM_ACCESSORY_TYPE);
            showBody();
        }else{
            setHeaderType(NOTIFICATION_HEADER_RIGHT_ACCESSORY_TYPE);
            hideBody();
        }
    }

    private void setBody(String contents_type, String contents){
        // All three content views are hidden first, so switching types never leaves a previous one
        // visible.
        mBodyTextContents.setVisibility(View.GONE);
        mBodyWebUrlContents.setVisibility(View.GONE);
        mBodyWebHTTPContents.setVisibility(View.GONE);
        if(NOTIFICATION_BODY_TEXT_TYPE.equals(contents_type)) {
            mBodyTextContents.setVisibility(View.VISIBLE);
            // Literal backslash-n sequences in text contents become real line breaks.
            mBodyTextContents.setText(StringUtil.replace(contents, "\\n", "\n"));
        }else if(NOTIFICATION_BODY_URL_TYPE.equals(contents_type)){
            mBodyWebUrlContents.setVisibility(View.VISIBLE);
            mBodyWebUrlContents.loadUrl(contents);
        }else if(NOTIFICATION_BODY_HTTP_TYPE.equals(contents_type)) {
            mBodyWebHTTPContents.setVisibility(View.VISIBLE);
            // The HTML string is loaded inline as UTF-8, with no base URL and no history URL.
            mBodyWebHTTPContents.loadDataWithBaseURL(null,contents,"text/html","UTF-8",null);
        }
        // The full date keeps all eight leading characters, so "ABCDEFGH" gives "ABCD.EF.GH".
        String date = mDate.substring(0, 4)+"."+mDate.substring(4, 6)+"."+mDate.substring(6,8);
        mBodyDate.setText(date);
    }

    private void setLine(boolean isBig){
        if(isBig) {
            mline.setBackgroundResource(R.drawable.drawable_defalut_purple_line);
        }else{
            mline.setBackgroundResource(R.drawable.drawable_defalut_line);
        }

    }

    /**
     * Everything is hidden first, so exactly one accessory is visible afterwards. The bottom
     * accessory pairs with the purple background, and the other two pair with the selector.
     */
    private void setHeaderType(int accessoryType){
        mHeaderRightAccessory.setVisibility(View.GONE);
        mHeaderBottomAccessory.setVisibility(View.GONE);
        mHeaderProgress.setVisibility(View.GONE);
        switch(accessoryType){
            case NOTIFICATION_HEADER_BOTTOM_ACCESSORY_TYPE:
                mHeaderBottomAccessory.setVisibility(View.VISIBLE);
                mHeader.setBackgroundResource(R.drawable.drawable_defalut_purple_bg);
                break;
            case NOTIFICATION_HEADER_PROGRESS_TYPE:
                mHeaderProgress.setVisibility(View.VISIBLE);
                mHeader.setBackgroundResource(R.drawable.common_image_purple_selector);
                break;
            case NOTIFICATION_HEADER_RIGHT_ACCESSORY_TYPE:
            default:
                mHeaderRightAccessory.setVisibility(View.VISIBLE);
                mHeader.setBackgroundResource(R.drawable.common_image_purple_selector);
                break;
        }
    }

    public void showBody(){
        // A null result means nothing is available yet, which starts the progress-and-wait path.
        HashMap<String, Object> body = (HashMap<String, Object>) mDownload.getNotice();
        if(body == null){
            // Not downloaded yet: show progress and wait for onDownload
            setHeaderType(NOTIFICATION_HEADER_PROGRESS_TYPE);
            // acquire takes this cell as the listener, so onDownload later runs setBody and
            // setExpand on it.
            mDownload.acquire(this);
            hideBody();
        }else{
            String contents_type = (String) body.get("contents_type");
            String contents = (String) body.get("contents");
            setBody(contents_type, contents);

            // In the expanded styling the title text turns white and the short header date is
            // hidden, since the body shows the full date; the line switches to purple.
            mBody.setVisibility(View.VISIBLE);
            mHeaderTitle.setTextColor(0xFFFFFFFF);
            mHeaderDate.setVisibility(View.GONE);
            setLine(true);
        }
    }

    /**
     * This reverses showBody's styling but leaves the content views and any loaded page in place.
     */
    public void hideBody(){
        mBody.setVisibility(View.GONE);
        mHeaderTitle.setTextColor(0xFF000000);
        mHeaderDate.setVisibility(View.VISIBLE);
        setLine(false);
    }

    @Override
    public void onDownload(DownloadNotice download) {
        HashMap<String, Object> body = (HashMap<String, Object>) download.getNotice();
        String contents_type = (String) body.get("contents_type");
        String contents = (String) body.get("contents");
        setBody(contents_type, contents);
        setExpand(mExpand);
    }
}
