/*
 * Drives NewConversationAct with a saved earbud pair and checks what pressing start does. With two
 * different languages and both earbuds reachable, it opens TalkConvsAct and both simulated earbuds
 * end up verified. With the same language on both sides, it shows a toast and starts nothing. With
 * no earbuds present, it waits out a timeout and shows a different toast. startConversation is
 * reused by other test classes, together with the LEFT and RIGHT addresses.
 */
package com.melvilor.tranheadset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.blankj.utilcode.util.SPUtils;
import com.melvilor.tranheadset.ui.NewConversationAct;
import com.melvilor.tranheadset.ui.TalkConvsAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Earbud;

/** A new conversation connects the saved pair and opens the talk screen. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    /**
     * Shared with BleFlowTest and QuesTest, which pair their earbuds on these same addresses.
     */
    static final String LEFT = "C0:11:22:33:44:01";
    static final String RIGHT = "C0:11:22:33:44:02";

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.grantAll();
    }

    /** Picks the two languages and the mode on NewConversationAct, taps start and returns the screen it opened. */
    static Intent startConversation(int language2, boolean ques) throws Exception {
        // The pair is stored under the keys auto_1 and auto_2 before the activity is built.
        SPUtils.getInstance().put("auto_1", LEFT);
        SPUtils.getInstance().put("auto_2", RIGHT);
        NewConversationAct act = Robolectric.buildActivity(NewConversationAct.class).setup().get();
        TestSupport.idle();
        ((ViewPager) act.findViewById(R.id.mViewPager2)).setCurrentItem(language2);
        // ques clicks mBoxTalk2, the option QuesTest sets before it builds TalkQuesAct from the
        // returned intent.
        if (ques) {
            act.findViewById(R.id.mBoxTalk2).performClick();
        }
        act.findViewById(R.id.mTvBottom).performClick();
        // Skips any ACTION_VIEW intent the screen starts first; peeking leaves the intent in
        // place, so getNextStartedActivity below still returns it.
        TestSupport.await(() -> shadowOf(act).peekNextStartedActivity() != null
                && !Intent.ACTION_VIEW.equals(shadowOf(act).peekNextStartedActivity().getAction()));
        return shadowOf(act).getNextStartedActivity();
    }

    @Test
    public void savedPairOpensTheTalkScreen() throws Exception {
        // Creating the pair makes both addresses answer; pairOutOfRangeTimesOut leaves this out
        // and hits the timeout instead.
        Earbud[] pair = Earbud.pair(LEFT, RIGHT);
        Intent talk = startConversation(1, false);
        assertEquals(TalkConvsAct.class.getName(), talk.getComponent().getClassName());
        assertTrue(pair[0].verified && pair[1].verified);
    }

    @Test
    public void sameLanguageTwiceIsRefused() throws Exception {
        SPUtils.getInstance().put("auto_1", LEFT);
        SPUtils.getInstance().put("auto_2", RIGHT);
        Earbud[] pair = Earbud.pair(LEFT, RIGHT);
        NewConversationAct act = Robolectric.buildActivity(NewConversationAct.class).setup().get();
        // The second ViewPager is never moved, so both sides have the same language when start is
        // pressed.
        act.findViewById(R.id.mTvBottom).performClick();
        TestSupport.idleFor(2000);
        assertEquals("翻译不支持同种语言", TestSupport.lastToast());
        assertNull(shadowOf(act).getNextStartedActivity());
        // Refused before any connection, so the left earbud is never verified.
        assertTrue(!pair[0].verified);
    }

    @Test
    public void pairOutOfRangeTimesOut() throws Exception {
        SPUtils.getInstance().put("auto_1", LEFT);
        SPUtils.getInstance().put("auto_2", RIGHT);
        // No Earbud.pair call here, so neither address answers.
        NewConversationAct act = Robolectric.buildActivity(NewConversationAct.class).setup().get();
        ((ViewPager) act.findViewById(R.id.mViewPager2)).setCurrentItem(1);
        act.findViewById(R.id.mTvBottom).performClick();
        // Seven seconds of looper time lets the connection attempt run out before the toast is
        // read.
        TestSupport.idleFor(7000);
        assertEquals("请点击左耳机按钮后，重新再试", TestSupport.lastToast());
        assertNull(shadowOf(act).getNextStartedActivity());
    }
}
