/*
 * Starts MainActivity from a clean state in two ways. Without permissions, a CommDialog comes
 * first and its confirm button asks for them. Through TestSupport.mainScreen with all permissions
 * granted, the first-run AutoSetDialog appears, the frist preference turns false, and the tabs
 * swap the fragment in mFrameContent.
 */
package com.melvilor.tranheadset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.melvilor.basemodel.dialog.AutoSetDialog;
import com.melvilor.basemodel.dialog.CommDialog;
import com.melvilor.tranheadset.ui.MainActivity;
import com.melvilor.tranheadset.ui.frag.MainListFrag;
import com.melvilor.tranheadset.ui.frag.MainSetFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main screen, its two tabs, the permission dialog and the first-run pairing dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void missingPermissionAsksFirst() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CommDialog);
        assertEquals("权限申请", ((CommDialog) dialog).getMTvTitle().getText().toString());
        ((CommDialog) dialog).getMTvSure().performClick();
        // Eight is the length of TestSupport.PERMISSIONS.
        assertEquals(8, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
        // The default true also covers a missing key, so this only shows that frist was not set
        // false while permissions were pending.
        assertTrue(SPUtils.getInstance().getBoolean("frist", true));
    }

    @Test
    public void tabsAndFirstRunDialog() {
        MainActivity main = TestSupport.mainScreen();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AutoSetDialog);
        // The default here is true, so false means the screen wrote frist as false.
        assertFalse(SPUtils.getInstance().getBoolean("frist", true));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mFrameContent) instanceof MainListFrag);

        main.findViewById(R.id.mBoxSet).performClick();
        // Runs the fragment transaction the tab click queued, before findFragmentById looks.
        TestSupport.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mFrameContent) instanceof MainSetFragment);
        assertEquals("1.3.8", ((TextView) main.findViewById(R.id.mTvVersion)).getText().toString());
    }
}
