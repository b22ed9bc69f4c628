/*
 * Opens the main screen, switches to the settings tab and clicks its rows. tap clicks a row, runs
 * the main looper and takes the next started activity, so each check sees the intent of that one
 * click. The second test turns the test preference on with long clicks. It then checks that
 * clearing the cache resets the preference, deletes a file under the app's file directory and
 * empties the saved talk rows.
 */
package com.melvilor.tranheadset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.blankj.utilcode.util.SPUtils;
import com.melvilor.tranheadset.greendao.GreenDaoManager;
import com.melvilor.tranheadset.ui.MainActivity;
import com.melvilor.tranheadset.ui.SetUpAct;
import com.melvilor.tranheadset.ui.WebViewAct;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings tab: version, rate, about, share, debug mode; clear cache. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity main;

    @Before
    public void setUp() {
        main = TestSupport.mainScreen();
        main.findViewById(R.id.mBoxSet).performClick();
        TestSupport.idle();
        // Drops intents started while the screen and tab came up, so the first tap returns its own
        // intent.
        shadowOf(main).clearNextStartedActivities();
    }

    private Intent tap(int id) {
        main.findViewById(id).performClick();
        TestSupport.idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void rateAboutAndShare() {
        assertEquals(Uri.parse("market://details?id=com.melvilor.tranheadset"), tap(R.id.mTvStar4).getData());

        Intent about = tap(R.id.mLLAbout5);
        // The about row's intent is given to a real WebViewAct to see which page it loads.
        WebViewAct web = Robolectric.buildActivity(WebViewAct.class, about).setup().get();
        assertEquals("http://app.speech.example/aboutUs.html", shadowOf((WebView) web.findViewById(R.id.mWebView)).getLastLoadedUrl());

        // The share row starts a chooser, so the ACTION_SEND intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = tap(R.id.mLLShare6).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void debugModeThenClearCache() throws Exception {
        // The test checks only this order of long clicks, mLLUpdate7 then mLLUp1, for turning the
        // preference on.
        main.findViewById(R.id.mLLUpdate7).performLongClick();
        main.findViewById(R.id.mLLUp1).performLongClick();
        assertTrue(SPUtils.getInstance().getBoolean("test"));
        assertEquals(SetUpAct.class.getName(), tap(R.id.mLLUp1).getComponent().getClassName());

        HistoryTest.row(1000, true, "你好");
        File debugAudio = new File(BaseApplication.getFileDir(), "session1/AHL.pcm");
        debugAudio.getParentFile().mkdirs();
        // Asserting the create proves the file exists before the clear, so the later check shows
        // that the clear removed it.
        assertTrue(debugAudio.createNewFile());
        tap(R.id.mLLClear3);
        assertFalse(SPUtils.getInstance().getBoolean("test"));
        assertFalse(debugAudio.exists());
        assertTrue(GreenDaoManager.getAllTalkTag(main).isEmpty());
    }
}
