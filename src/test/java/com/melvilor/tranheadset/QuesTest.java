/*
 * Runs question mode end to end. TalkQuesAct is opened through ConversationTest.startConversation
 * with the question option set. The phone's microphone is a ShadowAudioRecord source that returns
 * a 20 ms tone whenever phoneVoice is non-zero, and the phone's speaker output is collected in
 * phoneSpeaker. The main test speaks from the phone to the earbud and then from the earbud to the
 * phone, checking each row's recognised text and translation. The other tests check that a
 * cancelled touch clears the pressed state and that the microphone stops when the screen closes or
 * when stopRecord follows startRecord at once.
 */
package com.melvilor.tranheadset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioRecord;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.melvilor.tranheadset.greendao.TalkItemBean;
import com.melvilor.tranheadset.proxy.PhoneAudioPorxy;
import com.melvilor.tranheadset.ui.TalkQuesAct;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.Earbud;

/** Question mode, the phone's microphone to the earbud and the earbud's wearer to the phone's speaker. */
@RunWith(RobolectricTestRunner.class)
public class QuesTest {
    private final ByteArrayOutputStream phoneSpeaker = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> phoneSpeaker.write(data, 0, data.length);
    /**
     * Volatile because the recording thread reads it while the test thread changes it.
     */
    private volatile int phoneVoice;
    private Earbud earbud;
    private ActivityController<TalkQuesAct> controller;
    private TalkQuesAct ques;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.grantAll();
        TestSupport.startWebServices();
        ShadowAudioTrack.addAudioDataListener(speaker);
        // The phone's microphone: 20 ms a read, a tone while phoneVoice is set
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Each read sleeps 20 ms, so a second of talking takes about fifty reads; an
                    // interrupt ends the read with 0 samples.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                short[] tone = TalkTest.tone(20, phoneVoice);
                // Copies at most size samples but always reports size as read.
                System.arraycopy(tone, 0, data, offset, Math.min(size, tone.length));
                return size;
            }
        });
        earbud = Earbud.pair(ConversationTest.LEFT, ConversationTest.RIGHT)[0];
        Intent intent = ConversationTest.startConversation(1, true);
        controller = Robolectric.buildActivity(TalkQuesAct.class, intent).setup();
        ques = controller.get();
        // Waits for the earbud to report it has started before any test touches the screen.
        TestSupport.await(() -> earbud.started);
    }

    @After
    public void tearDown() {
        // Stops the recording loop so it doesn't keep reading after the test ends.
        ques.getMAudioPorxy().stopRecord();
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    private void touch(View view, int action) {
        // A touch at (10, 10) with down and event times of 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    @Test
    public void aTakenTouchEndsThePhoneTalk() throws Exception {
        // Waits past the press interval counted from the screen's start, as in
        // phoneToEarbudAndEarbudToPhone.
        Thread.sleep(1100);
        View phoneButton = ques.findViewById(R.id.mTvPhones);
        touch(phoneButton, MotionEvent.ACTION_DOWN);
        assertEquals(TalkQuesAct.WHICH_EVENT.PHONE, ques.getMWhichEvent());
        touch(phoneButton, MotionEvent.ACTION_CANCEL); // a parent took the touch stream
        assertEquals(TalkQuesAct.WHICH_EVENT.NONE, ques.getMWhichEvent());
    }

    @Test
    public void leavingTheScreenStopsThePhoneMicrophone() throws Exception {
        AudioRecord microphone = PhoneAudioPorxy.Companion.getAudioRecord();
        TestSupport.await(() -> microphone.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
        // Running the rest of the lifecycle has to stop the AudioRecord that was recording.
        controller.pause().stop().destroy();
        TestSupport.await(() -> microphone.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);

        // stopped at once, before the recording thread has run
        ExecutorService io = Executors.newSingleThreadExecutor();
        // The task holds the single io thread on this latch, so the recording job that startRecord
        // queues can't run until after stopRecord.
        CountDownLatch stopped = new CountDownLatch(1);
        io.execute(() -> {
            try {
                stopped.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Routes RxJava's io scheduler onto that held executor.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(io));
        try {
            ques.getMAudioPorxy().startRecord(null);
            ques.getMAudioPorxy().stopRecord();
            // Frees the thread, so the delayed recording job now runs after the stop.
            stopped.countDown();
            // Gives the late job time to run; the microphone must still be stopped after it.
            Thread.sleep(300);
            assertEquals(AudioRecord.RECORDSTATE_STOPPED, microphone.getRecordingState());
        } finally {
            // Restores the default schedulers even if the assertion fails, so other tests are not
            // affected.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void phoneToEarbudAndEarbudToPhone() throws Exception {
        Thread.sleep(1100); // presses closer than mIntervalTimePress to the screen's start are refused
        View phoneButton = ques.findViewById(R.id.mTvPhones);
        touch(phoneButton, MotionEvent.ACTION_DOWN);
        // One second of tone at level 8000, about fifty 20 ms reads, while the button is held.
        phoneVoice = 8000;
        Thread.sleep(1000);
        phoneVoice = 0;
        touch(phoneButton, MotionEvent.ACTION_UP);
        // Waits for more than 50 frames on the earbud and a translation on the first row.
        TestSupport.await(() -> earbud.playedFrames > 50 && !TextUtils.isEmpty(ques.getMData().get(0).translation));
        TalkItemBean phoneRow = ques.getMData().get(0);
        // The recognised text starts with the zh-CN key and a space, and the translation is "[en]
        // " plus that text.
        assertTrue(phoneRow.content, phoneRow.content.startsWith("zh-CN "));
        assertEquals("[en] " + phoneRow.content, phoneRow.translation);

        // The earbud's key press starts its side of the talk; each idle lets the screen handle the
        // key event.
        earbud.pressKey();
        TestSupport.idle();
        earbud.speak(TalkTest.tone(1000, 8000));
        earbud.releaseKey();
        TestSupport.idle();
        // 400 ms of silence, then 200 ms more after idling, so the earbud's utterance is ended by
        // silence.
        earbud.speak(TalkTest.tone(400, 0));
        TestSupport.idleFor(400);
        earbud.speak(TalkTest.tone(200, 0));
        // Waits until the second row exists and the phone's speaker has played something.
        TestSupport.await(() -> ques.getMData().size() == 2 && phoneSpeaker.size() > 0);
        TalkItemBean earbudRow = ques.getMData().get(1);
        // The earbud side is recognised with en-US and translated with a "[zh] " prefix.
        assertTrue(earbudRow.content, earbudRow.content.startsWith("en-US "));
        assertEquals("[zh] " + earbudRow.content, earbudRow.translation);
    }
}
