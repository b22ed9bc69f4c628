/*
 * Tests how the two earbud addresses are entered and stored under auto_1 and auto_2. They can come
 * from a QR code read by CaptureActivity, or be typed into the AutoSetDialog the main screen
 * shows. showCamera draws a QR image into a temporary PNG and points CaptureActivity at it through
 * a system property. scan builds the CaptureActivity the dialog started and hands its result back
 * to MainActivity. A last test checks that NewConversationAct.getMac4Content puts colons into a
 * bare 12-character address.
 */
package com.melvilor.tranheadset;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.blankj.utilcode.util.SPUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melvilor.basemodel.dialog.AutoSetDialog;
import com.melvilor.tranheadset.ui.MainActivity;
import com.melvilor.tranheadset.ui.NewConversationAct;
import com.yzq.zxinglibrary.android.CaptureActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The earbud pair from a scanned QR code or typed in the dialog, saved as auto_1/auto_2. */
@RunWith(RobolectricTestRunner.class)
public class PairTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity main;

    @Before
    public void setUp() {
        main = TestSupport.mainScreen();
    }

    /** The camera stand-in sees this picture: a QR code of the text. */
    private void showCamera(String text) throws Exception {
        // Each set module becomes a black pixel (0) and every other pixel white, in a 200 by 200
        // image.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
            }
        }
        File file = folder.newFile();
        ImageIO.write(image, "png", file);
        // The property is the only link between the test and CaptureActivity, so each test sets or
        // clears it before scanning.
        System.setProperty(CaptureActivity.CAMERA_IMAGE, file.getPath());
    }

    /** Runs the scanner the dialog started and hands its result back to the main screen. */
    private void scan() {
        // Taking the intent consumes it, so each scan handles exactly one press of the sure
        // button.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Only create runs; the result code and intent are read right after it.
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, scan).create();
        // receiveResult delivers the scanner's result to MainActivity as an activity result.
        shadowOf(main).receiveResult(scan, shadowOf(capture.get()).getResultCode(), shadowOf(capture.get()).getResultIntent());
    }

    @Test
    public void scannedPairIsSaved() throws Exception {
        AutoSetDialog dialog = (AutoSetDialog) ShadowDialog.getLatestDialog();
        showCamera("AA:BB:CC:DD:EE:01"); // a code with no "/" is not a pair
        dialog.getMTvSure().performClick();
        scan();
        // The text without "/" left auto_1 empty.
        assertEquals("", SPUtils.getInstance().getString("auto_1"));
        showCamera("AA:BB:CC:DD:EE:01/AA:BB:CC:DD:EE:02");
        dialog.getMTvSure().performClick();
        scan();
        // The text is split at "/": the part before goes to auto_1 and the part after to auto_2.
        assertEquals("AA:BB:CC:DD:EE:01", SPUtils.getInstance().getString("auto_1"));
        assertEquals("AA:BB:CC:DD:EE:02", SPUtils.getInstance().getString("auto_2"));
    }

    @Test
    public void typedPairIsSavedAndNoCodeKeepsIt() throws Exception {
        // With no camera image the scan returns no code, so the typed pair must survive it.
        System.clearProperty(CaptureActivity.CAMERA_IMAGE);
        AutoSetDialog dialog = (AutoSetDialog) ShadowDialog.getLatestDialog();
        // The typed addresses have no colons and are stored exactly as typed.
        dialog.getMTvContent2().setText("112233445566/112233445577");
        dialog.getMTvSure().performClick();
        scan();
        assertEquals("112233445566", SPUtils.getInstance().getString("auto_1"));
        assertEquals("112233445577", SPUtils.getInstance().getString("auto_2"));
    }

    @Test
    public void bareMacsGetColonsWhenConnecting() {
        NewConversationAct conversation = Robolectric.buildActivity(NewConversationAct.class).setup().get();
        // Twelve hex characters get a colon after every pair: C01122334401 becomes
        // C0:11:22:33:44:01.
        assertEquals("C0:11:22:33:44:01", conversation.getMac4Content("C01122334401"));
        // Text that already has colons, here with "/x" after it, is returned unchanged.
        assertEquals("C0:11:22:33:44:02/x", conversation.getMac4Content("C0:11:22:33:44:02/x"));
    }
}
