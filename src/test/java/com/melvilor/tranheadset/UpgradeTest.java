/*
 * Covers SetUpAct and AiUpAct with the Earbud pair in range and upgrade files written to external
 * storage before each screen opens. The firmware tests check the scan list, the scan that waits
 * for the location permission, and the intent that starts DfuService. The AI test presses
 * AiUpAct's buttons by label and checks the versions read from the file and from the earbud. Both
 * upgrade tests count registered receivers before opening a screen and again after destroying it.
 */
package com.melvilor.tranheadset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melvilor.tranheadset.dfu.DfuService;
import com.melvilor.tranheadset.ui.AiUpAct;
import com.melvilor.tranheadset.ui.SetUpAct;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Earbud;

/** The firmware upgrade over Nordic DFU, up to the DFU service start; the AI upgrade over ac60. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private Earbud earbud;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.grantAll();
        // Only the first earbud is kept, but both are created, which is why the firmware screen
        // lists two.
        earbud = Earbud.pair(ConversationTest.LEFT, ConversationTest.RIGHT)[0];
    }

    /**
     * Writes the bytes to a file of that name at the root of external storage, replacing any
     * earlier content, and returns the file.
     */
    private static File external(String name, byte[] data) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private static View row(Activity act, int list, int index) {
        RecyclerView recycler = act.findViewById(list);
        recycler.measure(0, 0);
        // Measure and layout create the row views; without them getChildAt(index) would be null.
        recycler.layout(0, 0, 1000, 2000);
        return recycler.getChildAt(index);
    }

    @Test
    public void firmwareUpgradeStartsTheDfuService() throws Exception {
        // Four bytes are enough here, because the test needs the file listed and its path handed
        // on, not a full archive.
        File zip = external("earbud-1.4.0.zip", new byte[]{'P', 'K', 3, 4});
        int receivers = receivers();
        ActivityController<SetUpAct> screen = Robolectric.buildActivity(SetUpAct.class).setup();
        SetUpAct act = screen.get();
        // Lets the screen's scan finish before the lists are read.
        TestSupport.idleFor(5000);
        assertEquals(2, act.getMDataBle().size());
        assertEquals(1, act.getMData().size());
        row(act, R.id.mRecyclerZip, 0).findViewById(R.id.mTvStart).performClick(); // no earbud yet: refused, the list stays usable
        row(act, R.id.mRecyclerBle, 0).findViewById(R.id.mSwithcView).performClick();
        TestSupport.idle();
        assertEquals(earbud.name, ((TextView) act.findViewById(R.id.mTvBleAdd)).getText().toString());

        row(act, R.id.mRecyclerZip, 0).findViewById(R.id.mTvStart).performClick();
        Intent dfu = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(zip.getPath(), dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH"));
        assertEquals(earbud.mac, dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        screen.pause().stop().destroy();
        assertEquals(receivers, receivers()); // the Bluetooth state receiver goes with the screen
    }

    private static int receivers() {
        return shadowOf(TestSupport.app()).getRegisteredReceivers().size();
    }

    @Test
    public void firmwareScreenScansOnceLocationIsGranted() {
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SetUpAct act = Robolectric.buildActivity(SetUpAct.class).setup().get();
        TestSupport.idleFor(5000);
        assertEquals(0, act.getMDataBle().size());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not answer permission requests, so the test grants the permission and
        // calls the callback itself with request code 2.
        act.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.idleFor(5000);
        assertEquals(2, act.getMDataBle().size());
    }

    /**
     * Walks the view tree from view and clicks every Button whose text equals text exactly. The
     * looper is idled at each visited view, so a click's work runs before the walk goes on.
     */
    private static void press(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                press(((ViewGroup) view).getChildAt(i), text);
            }
        }
        TestSupport.idle();
    }

    @Test
    public void aiUpgradeSendsTheFileBlockByBlock() throws Exception {
        byte[] image = new byte[9000];
        for (int i = 0; i < image.length; i++) {
            // Fills the image with 0 to 255 repeating, so each byte is its index modulo 256.
            image[i] = (byte) i;
        }
        byte[] version = {2, 3, 4, 5};
        // Puts 2, 3, 4, 5 at offset 8212 (256 * 32 + 20), inside the 9000-byte image; the screen
        // is expected to show them as 02030405.
        System.arraycopy(version, 0, image, 256 * 32 + 20, 4);
        external("debussy.bin", image);
        int receivers = receivers();
        ActivityController<AiUpAct> screen = Robolectric.buildActivity(AiUpAct.class).setup();
        AiUpAct act = screen.get();
        // The decor view holds the whole window, so press reaches every button on the screen.
        View root = act.getWindow().getDecorView();
        press(root, "搜索");
        TestSupport.idleFor(5000);
        row(act, R.id.mRecycler, 0).findViewById(R.id.mSwithcView).performClick();
        TestSupport.idle();
        press(root, "重连"); // reads the file
        assertEquals("当前蓝牙版本：02030405", ((TextView) act.findViewById(R.id.mTvFile)).getText().toString());
        press(root, "检查");
        assertEquals("耳机版本：01000000", ((TextView) act.findViewById(R.id.mTvBleMsg)).getText().toString());
        press(root, "开始");
        assertTrue(((TextView) act.findViewById(R.id.mTvProgress)).getText().toString().startsWith("升级成功"));
        // After the upgrade, the earbud's stored version equals the four bytes from the file.
        assertArrayEquals(version, earbud.version);
        screen.pause().stop().destroy();
        assertEquals(receivers, receivers());
    }
}
