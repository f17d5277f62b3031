package net.welvabex.android.app.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;

public class StartActivity extends Base {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        setUpView();
    }

    private void setUpView() {
        String version = getVersionName();
        String copyright = getString(R.string.toontalk_copyright) + version;
        TextView copyright_text = (TextView) findViewById(R.id.copyright_text);
        copyright_text.setText(copyright);
    }

    public void onButtonClick(View v) {
        // Dispatches on the clicked view's id. Ids other than the two buttons do nothing.
        int buttonID = v.getId();

        switch (buttonID) {
        // start_question_btn leads to login, and start_new_btn leads to the first signup step.
        case R.id.start_question_btn:
            onMoveLogin();
            break;
        case R.id.start_new_btn:
            onMoveJoin();
            break;
        }
    }

    private void onMoveLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // LoginActivity receives LOGIN_TYPE_BEFORE from this screen. This screen stays open, so back
        // returns here from either path.
        intent.putExtra("LOGIN_TYPE", LoginActivity.LOGIN_TYPE_BEFORE);
        startActivity(intent);
    }

    private void onMoveJoin() {
        Intent intent = new Intent(this, SingupStep1Activity.class);
        startActivity(intent);
    }
}
