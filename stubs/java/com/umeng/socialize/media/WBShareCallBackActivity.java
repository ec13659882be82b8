// Stand-in for the Umeng social share/login SDK (com.umeng.socialize), which can't be had here.
// Base of the app's Weibo share callback screen (com.alnolia.xijing.WBShareActivity).
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

/**
 * Screen the Weibo client returns a share result to. No Weibo client or share service is
 * reachable here, so there is never a result to hand on: the screen closes at once.
 */
public class WBShareCallBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
