/*
 * Shows the identity-verification notice with a verify button. What the button does depends on the
 * static mType. In step-2 mode it replaces this screen with SingupStep3Activity. In phone-verify
 * mode it returns RESULT_OK to the caller. The back button finishes without setting a result.
 */
package net.welvabex.android.app.intro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.TitleBar;

public class VerifyActivity extends Base {

    private static final int ALERT_ID_RESET = 12288;

    public static final int VERIFY_TYPE_STEP2 = 0x4000;
    public static final int VERIFY_TYPE_PHONEVERIFY = 0x4000 + 1;

    /**
     * This field is static, so one value is shared by every instance and is not read from the
     * intent. A caller must set it before starting this screen. The value stays until it is
     * changed again, and it starts as VERIFY_TYPE_STEP2.
     */
    public static int mType = VERIFY_TYPE_STEP2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        setUpView();
    }

    private void setUpView() {
        TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
        titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
        titlebar.setTitle(getString(R.string.identify_title), -1);
        titlebar.setOnTitleClickListener(mTitleClickListener);

        TextView noti = (TextView) findViewById(R.id.verify_contents_text);
        noti.setText(getString(R.string.identify_contents0));

        String version = getVersionName();
        String copyright = getString(R.string.toontalk_copyright) + version;
        TextView copyright_text = (TextView) findViewById(R.id.copyright_text);
        copyright_text.setText(copyright);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        // The message is a placeholder, because onPrepareDialog sets the real text from the
        // MESSAGE argument on each show.
        builder.setMessage(" ");
        switch (id) {
        case ALERT_ID_RESET:
            builder.setPositiveButton(getString(R.string.alert_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                        }
                    });
            break;
        }

        return builder.create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // The args Bundle is expected to contain MESSAGE, which showDialog(int, String) always
        // puts there.
        String message = args.getString("MESSAGE");
        ((CustomDialog) dialog).setMessage(message);
        super.onPrepareDialog(id, dialog, args);
    }

    private void showDialog(int id, String message) {
        Bundle arg = new Bundle();
        arg.putString("MESSAGE", message);
        showDialog(id, arg);
    }

    private void onVerifi() {
            // In step-2 mode this screen is finished after SingupStep3Activity starts, so back
            // from step 3 skips it. In phone-verify mode setResult comes before finish so that the
            // caller receives RESULT_OK. Any other mType value does nothing.
            if (mType == VERIFY_TYPE_STEP2) {
                Intent intent = new Intent(this, SingupStep3Activity.class);
                startActivity(intent);
                finish();
            } else if (mType == VERIFY_TYPE_PHONEVERIFY) {
        setResult(RESULT_OK);
                finish();
        }
    }

    private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
        public void onTitleClick(View v, int viewType, int type) {
            switch (viewType) {
            case TitleBar.TITLE_BAR_LEFT:
                // Finishing here without setResult leaves Android's default result,
                // RESULT_CANCELED, for a caller that waits for one.
                finish();
                break;
            }
        }
    };

    public void onButtonClick(View v) {
        // Only verify_btn is handled. Clicks from other views with this handler are ignored.
        int buttonID = v.getId();

        switch (buttonID) {
        case R.id.verify_btn:
            onVerifi();
            break;
        }
    }

}
