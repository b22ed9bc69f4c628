// Stand-in for the yzq zxing scanner (com.yzq.zxinglibrary), which no registry serves. The camera
// is the device that can't be had: the picture it would see is the image file named by the system
// property "standin.camera.image". The QR code in it is decoded with zxing core and, as the real
// scanner does, returned as the String extra "codedContent" with RESULT_OK; no code, RESULT_CANCELED.
package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class CaptureActivity extends Activity {
    public static final String CAMERA_IMAGE = "standin.camera.image";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            BufferedImage image = ImageIO.read(new File(System.getProperty(CAMERA_IMAGE, "")));
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
            setResult(RESULT_OK, new Intent().putExtra("codedContent", text));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
