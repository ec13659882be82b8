/*
 * Pass-through start page: on creation it cancels any login still in progress, opens MainActivity
 * tagged with the start_page source, and finishes itself.
 */
package com.alnolia.xijing.start.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.main.view.MainActivity;
import com.alnolia.xijing.statistics.StatConstants;

public class StartPageActivity extends KankanBaseStartupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_start_page);

        // Calling finish() inside openMainAndFinish does not end onCreate, so initStartLayout
        // still runs afterwards; it is empty, so nothing is built on the layout set above.
        openMainAndFinish();
        initStartLayout();
    }

    private void openMainAndFinish() {
        // 如果正在登录中，放弃登录
        if (UserSessionManager.getInstance().isLoginInProgress()) {
            UserSessionManager.getInstance().cancelLogin();
        }
        final Intent intent = new Intent(this, MainActivity.class);
        // Tags this launch as start_page, whereas the deep-link routes in MWActivity tag theirs as
        // share.
        intent.putExtra("statistics_from", StatConstants.PageName.START_PAGE);
        startActivity(intent);
        finish();
    }

    private void initStartLayout() {
    }

}
