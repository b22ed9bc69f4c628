package com.melvilor.tranheadset;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.SPUtils;
import com.clj.fastble.BleManager;
import com.melvilor.tranheadset.greendao.GreenDaoManager;
import com.melvilor.tranheadset.ui.MainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Earbud;
import standin.WebServices;

/** Helpers the job tests share: permissions, the main looper and waiting on the stand-in services. */
final class TestSupport {
    /**
     * Must hold every runtime permission the app asks for; StartTest expects eight in one request.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    private TestSupport() {
    }

    /** The app's singletons outlive a test's Application here: start each test from a clean state. */
    static void reset() {
        SPUtils.getInstance().clear();
        // Cancels the scan and disconnects before idle() so their posted callbacks run now, not
        // inside the next test.
        BleManager.getInstance().cancelScan();
        BleManager.getInstance().disconnectAllDevice();
        idle();
        // Switches the adapter back on in case the previous test left it off.
        BluetoothAdapter.getDefaultAdapter().enable();
        Earbud.clear();
        GreenDaoManager.clearAll(app());
    }

    /** A clean start with every permission granted, on the main screen. */
    static MainActivity mainScreen() {
        reset();
        grantAll();
        // Permissions are already granted, so the permission dialog is skipped and the first-run
        // dialog shows.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantAll() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper, 50 ms of app time a step, until the condition holds (the stand-in services answer on their own threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock limit of 20 s. Each turn advances looper time by 50 ms, then sleeps 20 ms so
        // other threads can answer.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            idleFor(50);
            Thread.sleep(20);
        }
    }

    /** The text of the latest toast (the app's toasts carry it in their own view). */
    static String lastToast() {
        idle();
        Toast toast = ShadowToast.getLatestToast();
        // Null if no toast was shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    static void startWebServices() throws Exception {
        WebServices.start();
    }
}
