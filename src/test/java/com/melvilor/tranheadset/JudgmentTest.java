package com.melvilor.tranheadset;

import static org.junit.Assert.assertEquals;

import com.melvilor.tranheadset.webrtc.Judgment;
import com.melvilor.tranheadset.webrtc.WebRtcManager;
import com.melvilor.tranheadset.weigth.TranConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Auto mode's choice of the speaking ear. */
@RunWith(RobolectricTestRunner.class)
public class JudgmentTest {
    @Before
    public void setUp() {
        TestSupport.reset(); // Judgment logs from its own thread, after the app's settings exist
    }

    /** An 80 ms block at the given level in dB; 0 is silence. */
    private static WebRtcManager.ElementArray block(int strength) {
        WebRtcManager.ElementArray block = new WebRtcManager.ElementArray();
        block.setState(strength == 0 ? WebRtcManager.VadState.Null : WebRtcManager.VadState.Full);
        block.setStrengthAll(strength * 8);
        block.setStrengthMax(strength);
        block.setArray(new byte[1280]);
        return block;
    }

    /** Feeds pairs of 80 ms blocks and returns what Judgment reported, as "side:type" for each chunk. */
    private static List<String> judge(int[] left, int[] right) throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        Judgment judgment = new Judgment();
        judgment.setOnJudgmentEvent(new Judgment.JudgmentEvent() {
            @Override
            public void onDataLeft(byte[] data, long tagDate, int type) {
                events.add("L:" + type);
            }

            @Override
            public void onDataRight(byte[] data, long tagDate, int type) {
                events.add("R:" + type);
            }

            @Override
            public void onVad(TranConstants.TALK_BLE_SIDE side) {
            }
        });
        for (int i = 0; i < left.length; i++) {
            judgment.addLeft(block(left[i]));
            judgment.addRight(block(right[i]));
            Thread.sleep(5);
        }
        judgment.getExecutor().shutdown();
        judgment.getExecutor().awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);
        return events;
    }

    @Test
    public void louderEarWinsAndSilenceEndsTheUtterance() throws Exception {
        int[] left = {-20, -20, -20, -20, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] right = {-40, -40, -40, -40, 0, 0, 0, 0, 0, 0, 0, 0};
        // the speech goes out with each silent block until the sixth ends the utterance
        assertEquals(Arrays.asList("L:1", "L:1", "L:1", "L:1", "L:1", "L:0"), judge(left, right));
        assertEquals(Arrays.asList("R:2", "R:2", "R:2", "R:2", "R:2", "R:0"), judge(right, left));
    }

    @Test
    public void earsTooCloseToCallSendNothing() throws Exception {
        int[] left = {-20, -40, -20, -40, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] right = {-40, -20, -40, -20, 0, 0, 0, 0, 0, 0, 0, 0};
        assertEquals(Collections.emptyList(), judge(left, right));
    }
}
