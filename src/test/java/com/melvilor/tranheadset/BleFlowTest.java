/*
 * Checks that BleModel keeps queued 240-byte audio groups back while the left earbud reports too
 * few free playback slots, and delivers all of them once the slots are free. setUp resets the
 * shared test state and pairs two simulated earbuds. It then connects the left address through
 * BleManager and stores the connected device on an EquipBean set to the left side. The test drives
 * delivery by letting the Robolectric loopers run for fixed times. OpusFrames builds the payload
 * by encoding silence with the app's Opus encoder.
 */
package com.melvilor.tranheadset;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.melvilor.tranheadset.bean.EquipBean;
import com.melvilor.tranheadset.ble.BleModel;
import com.melvilor.tranheadset.weigth.TranConstants;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Earbud;

/** Flow control of the translation queue: speech goes to an earbud only as fast as it has playback slots. */
@RunWith(RobolectricTestRunner.class)
public class BleFlowTest {
    private Earbud earbud;
    private EquipBean equip;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Keeps the first earbud of the pair, the one made for LEFT, which is the address
        // connected below.
        earbud = Earbud.pair(ConversationTest.LEFT, ConversationTest.RIGHT)[0];
        equip = new EquipBean();
        equip.setTranSide(TranConstants.TALK_BLE_SIDE.LEFT);
        BleManager.getInstance().connect(ConversationTest.LEFT, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // The equip only gets its device in this callback, so the idle at the end of setUp
                // must run first.
                equip.setDevice(bleDevice);
            }

            @Override
            public void onDisConnected(boolean isActive, BleDevice device, BluetoothGatt gatt, int status) {
            }
        });
        // Runs the pending connect work so that equip holds a device before any test uses it.
        TestSupport.idle();
    }

    @Test
    public void groupsWaitForFreeSlots() {
        // Arrays.copyOf pads the six encoded frames with zeros up to 240 bytes, or cuts them to
        // that length.
        byte[] group = Arrays.copyOf(OpusFrames.silence(6), 240);
        earbud.freeSlots = 4; // fewer than the 6 frames of a group
        // Two groups of 6 frames each come to the 12 played frames expected once the slots are
        // free.
        new BleModel().sendAudio2Ble(equip, new ArrayList<>(Arrays.asList(group, group)));
        TestSupport.idleFor(500);
        // With 4 slots free, not even one 6-frame group is sent, so nothing plays and both groups
        // stay queued.
        assertEquals(0, earbud.playedFrames);
        assertEquals(2, equip.getQueue().getSize());

        // Restoring the full slot count is the only change, so the queue draining afterwards shows
        // that the waiting came from the slots.
        earbud.freeSlots = Earbud.SLOTS;
        TestSupport.idleFor(500);
        assertEquals(12, earbud.playedFrames);
        assertEquals(0, equip.getQueue().getSize());
    }

    /** Opus frames of silence, as the app's encoder makes them. */
    static final class OpusFrames {
        static byte[] silence(int frames) {
            // Grows the result by copying it into a new array one frame longer each pass; zero
            // frames returns an empty array.
            byte[] out = new byte[0];
            for (int i = 0; i < frames; i++) {
                // Each frame is 320 zero samples, which is silence, run through the shared encoder
                // instance.
                byte[] frame = com.melvilor.tranheadset.webrtc.OpusJni2.INSTANCE.opusEncoder(new short[320], 320);
                byte[] joined = Arrays.copyOf(out, out.length + frame.length);
                System.arraycopy(frame, 0, joined, out.length, frame.length);
                out = joined;
            }
            return out;
        }
    }
}
