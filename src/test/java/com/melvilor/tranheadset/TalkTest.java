/*
 * Opens TalkConvsAct for a conversation intent from ConversationTest, with the Earbud pair
 * connected and both earbuds started. Speech is fed as PCM tones through Earbud.speak, either by
 * holding the left key or in automatic mode. Each of those tests waits for one saved talk row and
 * for fresh frames played on the right earbud, then checks the text and its translation. The other
 * tests cover the dialogs' mic, speaker and bypass values, and a ringing call.
 */
package com.melvilor.tranheadset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.blankj.utilcode.util.SPUtils;
import com.melvilor.tranheadset.greendao.GreenDaoManager;
import com.melvilor.tranheadset.greendao.TalkItemBean;
import com.melvilor.tranheadset.ui.TalkConvsAct;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Earbud;

/** A two-earbud conversation, by key press and by the automatic choice of the speaking ear. */
@RunWith(RobolectricTestRunner.class)
public class TalkTest {
    private Earbud left;
    private Earbud right;
    /**
     * Kept so a test can take the screen through pause, stop and destroy itself.
     */
    private ActivityController<TalkConvsAct> controller;
    private TalkConvsAct talk;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.grantAll();
        TestSupport.startWebServices();
        Earbud[] pair = Earbud.pair(ConversationTest.LEFT, ConversationTest.RIGHT);
        left = pair[0];
        right = pair[1];
        Intent intent = ConversationTest.startConversation(1, false);
        controller = Robolectric.buildActivity(TalkConvsAct.class, intent).setup();
        talk = controller.get();
        // setUp fails with TestSupport.await's AssertionError if both earbuds have not started
        // within 20 s.
        TestSupport.await(() -> left.started && right.started);
    }

    /** A tone of the given length and level, as an earbud's microphone would pick it up. */
    static short[] tone(int ms, int amplitude) {
        short[] pcm = new short[16 * ms];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000));
        }
        return pcm;
    }

    @Test
    public void keyPressIsRecognisedTranslatedSpokenAndSaved() throws Exception {
        Thread.sleep(1100); // presses closer than mIntervalTimePress to the screen's start are refused
        left.pressKey();
        TestSupport.idle();
        left.speak(tone(1000, 8000));
        TestSupport.idle();
        left.releaseKey();
        TestSupport.idle();
        left.speak(tone(400, 0));
        TestSupport.idleFor(400);
        left.speak(tone(100, 0));
        // Taken before the wait, so only frames played after this point count toward the 50.
        int before = right.playedFrames;
        TestSupport.await(() -> GreenDaoManager.getAllTalkTag(talk).size() == 1 && right.playedFrames - before > 50);

        TalkItemBean row = talk.getMData().get(0);
        // The pattern wants zh-CN, a duration from 1.00 to 1.99 s and a level from -10 to -19 dB.
        // The content is passed as the failure message, so a mismatch shows it.
        assertTrue(row.content, row.content.matches("zh-CN 1\\.\\d\\d s -1\\d dB"));
        assertEquals("[en] " + row.content, row.translation);
        List<TalkItemBean> saved = GreenDaoManager.getAllTalkTag(talk);
        assertEquals(row.translation, saved.get(0).translation);
        assertTrue(left.playedFrames > 50);
    }

    @Test
    public void autoModeTranslatesTheEarThatSpeaks() throws Exception {
        talk.findViewById(R.id.mTvBaseSub2).performClick();
        talk.findViewById(R.id.mIvAuto).performClick();
        // 30 blocks of 80 ms make 2.4 s. The left ear carries the tone for the first 15 blocks
        // (1.2 s) and then silence, while the right ear stays silent throughout, so only the left
        // ear speaks.
        for (int block = 0; block < 30; block++) {
            left.speak(tone(80, block < 15 ? 8000 : 0));
            right.speak(tone(80, 0));
            TestSupport.idleFor(80);
        }
        int before = right.playedFrames;
        TestSupport.await(() -> GreenDaoManager.getAllTalkTag(talk).size() == 1 && right.playedFrames - before > 50);
        TalkItemBean row = talk.getMData().get(0);
        assertTrue(row.content, row.content.startsWith("zh-CN "));
        assertEquals("[en] " + row.content, row.translation);
    }

    @Test
    public void volumeAndAiDialogsSetTheEarbuds() {
        assertEquals(19, left.mic); // the app raises the microphone to 19 when it connects
        int mic = talk.getMEquipLeft().getMic(); // the dialog starts from the levels the earbud reported
        talk.findViewById(R.id.mTvBaseSub).performClick();
        // Lowers the left microphone one step from the level the earbud reported, which is checked
        // below as mic - 1.
        talk.getDialog().getMTvReduceLM().performClick();
        talk.getDialog().getMTvAddRS().performClick();
        TestSupport.idle();
        assertEquals(mic - 1, left.mic);
        assertEquals(11, right.spk);

        // The AI dialog is tested only with the test preference turned on.
        SPUtils.getInstance().put("test", true);
        talk.findViewById(R.id.mTvBaseSub).performLongClick();
        talk.getDialogAi().getMBoxBypassLeft().performClick();
        TestSupport.idle();
        assertEquals(1, left.bypass);
        assertEquals(0, right.bypass);
    }

    @Test
    public void incomingCallClosesTheTalkScreen() {
        TelephonyManager phone = TestSupport.app().getSystemService(TelephonyManager.class);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Lets anything the call-state change queued on the main looper run before the check.
        TestSupport.idle();
        assertTrue(talk.isFinishing());
    }

    @Test
    public void aClosedTalkScreenNoLongerListensForCalls() {
        controller.pause().stop().destroy();
        TelephonyManager phone = TestSupport.app().getSystemService(TelephonyManager.class);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        TestSupport.idle();
        // isFinishing stays false for a screen destroyed without finish(), so true here would mean
        // the call still reached the screen.
        assertFalse(talk.isFinishing());
    }
}
