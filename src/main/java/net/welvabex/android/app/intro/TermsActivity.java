/*
 * Displays a title and a body text taken from the "title" and "contents" intent extras. The left
 * title-bar button closes the screen.
 */
package net.welvabex.android.app.intro;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.TitleBar;

public class TermsActivity extends Base {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        setUpView();
    }

    private void setUpView() {
        Bundle extras = getIntent().getExtras();
        // Empty strings are used only when there are no extras at all. If extras exist but a key
        // is missing, Bundle.getString returns null, and that null goes to the views.
        String title = "";
        String contents = "";
        if (extras != null) {
            title = extras.getString("title");
            contents = extras.getString("contents");
        }

        TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
        titlebar.setTitle(title, -1);
        titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
        titlebar.setOnTitleClickListener(mTitleClickListener);

        TextView contentText = (TextView) findViewById(R.id.terms_contents_text);
        // The whole text is set in one call, and there is no paging or formatting.
        contentText.setText(contents);

        String version = getVersionName();
        String copyright = getString(R.string.toontalk_copyright) + version;
        TextView copyright_text = (TextView) findViewById(R.id.copyright_text);
        copyright_text.setText(copyright);

    }

    /**
     * Only the left (back) button is handled, and it finishes this activity. Clicks on other parts
     * of the title bar are ignored.
     */
    private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
        public void onTitleClick(View v, int viewType, int type) {
            switch (viewType) {
            case TitleBar.TITLE_BAR_LEFT:
                finish();
                break;
            }
        }
    };

}
