/*
 * Tests Judgment, which takes paired 80 ms blocks from the left and right ears and reports on its
 * own executor which ear spoke. It sends the speech in chunks, each measured in blocks. judge
 * feeds both ears' blocks in step, then shuts the executor down and waits for it, so every event
 * is recorded before the list is returned. A last test checks that WebRtcManager gives a block
 * ending in digital silence a negative total strength.
 */
package com.melvilor.tranheadset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvilor.tranheadset.webrtc.Judgment;
import com.melvilor.tranheadset.webrtc.WebRtcManager;
import com.melvilor.tranheadset.weigth.TranConstants;
import com.melvilor.tranheadset.weigth.ValueUtils;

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
        // A level of -20 gives a strengthAll of -160 and a strengthMax of -20; 0 gives 0 and the
        // Null state.
        block.setStrengthAll(strength * 8);
        block.setStrengthMax(strength);
        // 1280 bytes per block, which is the divisor judge uses to turn chunk lengths back into
        // block counts.
        block.setArray(new byte[1280]);
        return block;
    }

    /** Feeds pairs of 80 ms blocks and returns what Judgment reported, as "side:type:blocks" for each chunk. */
    private static List<String> judge(int[] left, int[] right) throws Exception {
        // Synchronized because the callbacks run on Judgment's executor thread, not on the test
        // thread.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        Judgment judgment = new Judgment();
        judgment.setOnJudgmentEvent(new Judgment.JudgmentEvent() {
            @Override
            public void onDataLeft(byte[] data, long tagDate, int type) {
                // For example, a five-block chunk from the left with type 1 becomes "L:1:5".
                events.add("L:" + type + ":" + data.length / 1280);
            }

            @Override
            public void onDataRight(byte[] data, long tagDate, int type) {
                events.add("R:" + type + ":" + data.length / 1280);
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
        // shutdown still runs the tasks already queued; awaitTermination waits up to 5 s for them
        // before the list is read.
        judgment.getExecutor().shutdown();
        judgment.getExecutor().awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);
        return events;
    }

    @Test
    public void louderEarWinsAndSilenceEndsTheUtterance() throws Exception {
        // The left ear is 20 dB louder for four blocks, then both go silent for eight, so ten
        // blocks are reported: five, four single ones, and one that ends the utterance.
        int[] left = {-20, -20, -20, -20, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] right = {-40, -40, -40, -40, 0, 0, 0, 0, 0, 0, 0, 0};
        // the speech goes out with each silent block until the sixth ends the utterance
        assertEquals(Arrays.asList("L:1:5", "L:1:1", "L:1:1", "L:1:1", "L:1:1", "L:0:1"), judge(left, right));
        // Swapping the arrays makes the right ear louder, so its chunks carry type 2 instead of 1,
        // while the ending chunk keeps type 0.
        assertEquals(Arrays.asList("R:2:5", "R:2:1", "R:2:1", "R:2:1", "R:2:1", "R:0:1"), judge(right, left));
    }

    @Test
    public void earsTooCloseToCallSendNothingAndAreForgotten() throws Exception {
        // The louder ear changes on every block, so neither ear stays ahead and nothing is sent.
        int[] left = {-20, -40, -20, -40, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] right = {-40, -20, -40, -20, 0, 0, 0, 0, 0, 0, 0, 0};
        assertEquals(Collections.emptyList(), judge(left, right));
        // The same undecided start, then a clearly louder left utterance: its chunk holds only its
        // own five blocks, with none of the undecided ones.
        int[] thenLeft = {-20, -40, -20, -40, 0, 0, 0, 0, 0, 0, 0, 0, -20, -20, -20, -20, 0};
        int[] thenRight = {-40, -20, -40, -20, 0, 0, 0, 0, 0, 0, 0, 0, -40, -40, -40, -40, 0};
        // the next utterance goes out alone: its four blocks and one of silence
        assertEquals(Arrays.asList("L:1:5"), judge(thenLeft, thenRight));
    }

    @Test
    public void aSilentFrameMeasuresBelowSpeech() {
        List<WebRtcManager.ElementArray> blocks = new ArrayList<>();
        WebRtcManager rtc = new WebRtcManager("");
        rtc.initWebRtc();
        rtc.setOnWebRtcListener(new WebRtcManager.WebRtcListener() {
            @Override
            public void onNF(byte[] data) {
            }

            @Override
            public void onNF2(byte[] data) {
            }

            @Override
            public void onNF3(byte[] data) {
            }

            @Override
            public void onVadCheck(WebRtcManager.ElementArray data) {
                blocks.add(data);
            }
        });
        // Seven 10 ms tone chunks and one 10 ms silent chunk make 80 ms, exactly one block, hence
        // one callback.
        for (int i = 0; i < 7; i++) {
            rtc.addData(ValueUtils.toByteArray(TalkTest.tone(10, 8000)), 40);
        }
        rtc.addData(new byte[320], 40); // 10 ms of digital silence
        assertEquals(1, blocks.size());
        assertTrue(blocks.get(0).getStrengthAll() < 0);
    }
}
