/*
 * Drives SearchNearEquipAct with a fresh Earbud pair in range. search opens the screen in
 * conversation or question mode and lets the scan run, and tapSwitch connects the first earbud of
 * one list. Each test then reads what the screen stored, showed or started. The conversation test
 * connects the ears one at a time; the question test connects only the right one and polls,
 * because its next screen does not start within the click.
 */
package com.melvilor.tranheadset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.clj.fastble.data.BleDevice;
import com.melvilor.tranheadset.bean.langues.LanguesFactory;
import com.melvilor.tranheadset.ui.SearchNearEquipAct;
import com.melvilor.tranheadset.ui.TalkConvsAct;
import com.melvilor.tranheadset.ui.TalkQuesAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Earbud;

/** Earbuds found by a scan and connected by hand open the talk screen; question mode asks the binding service first. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Filled by Earbud.pair in the order the MACs are passed, so index 0 is the LEFT earbud and
     * index 1 the RIGHT one, which is how the assertions read them.
     */
    private Earbud[] pair;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.grantAll();
        TestSupport.startWebServices();
        // Made after TestSupport.reset, which calls Earbud.clear.
        pair = Earbud.pair(ConversationTest.LEFT, ConversationTest.RIGHT);
    }

    private SearchNearEquipAct search(boolean ques) {
        Intent intent = new Intent(TestSupport.app(), SearchNearEquipAct.class)
                .putExtra("INTENT_IS_QUES", ques)
                .putExtra("INTENT_LAGUES_1", LanguesFactory.Companion.getCN())
                .putExtra("INTENT_LAGUES_2", LanguesFactory.Companion.getEN());
        SearchNearEquipAct act = Robolectric.buildActivity(SearchNearEquipAct.class, intent).setup().get();
        // 5000 ms of app time on the main looper lets the scan's delayed callbacks run before a
        // test reads mDataLeft or mDataRight.
        TestSupport.idleFor(5000);
        return act;
    }

    /** Taps the switch of the first earbud in one of the two lists. */
    private static void tapSwitch(SearchNearEquipAct act, int list) {
        RecyclerView recycler = act.findViewById(list);
        // A RecyclerView has no child views until it is measured and laid out, so without these
        // two calls getChildAt(0) would be null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 1000);
        recycler.getChildAt(0).findViewById(R.id.mSwithcView).performClick();
        // Lets the connect callbacks posted on the main looper run before the next step.
        TestSupport.idleFor(1000);
    }

    @Test
    public void conversationConnectsEachEarAndOpensTheTalkScreen() throws Exception {
        SearchNearEquipAct act = search(false);
        assertEquals(1, act.getMDataLeft().size());
        assertEquals(1, act.getMDataRight().size());
        tapSwitch(act, R.id.mRecyclerLeft);
        act.findViewById(R.id.mIvStartTalk).performClick();
        // Pressing start with only the left ear connected must give this toast.
        assertEquals("请同时连接左右耳机！", TestSupport.lastToast());
        tapSwitch(act, R.id.mRecyclerRight);
        assertTrue(pair[0].verified && pair[1].verified);
        assertEquals(ConversationTest.LEFT, SPUtils.getInstance().getString("auto_1"));
        assertEquals(ConversationTest.RIGHT, SPUtils.getInstance().getString("auto_2"));
        act.findViewById(R.id.mIvStartTalk).performClick();
        Intent talk = shadowOf(act).getNextStartedActivity();
        assertEquals(TalkConvsAct.class.getName(), talk.getComponent().getClassName());
        assertEquals(ConversationTest.LEFT, ((BleDevice) talk.getParcelableExtra("BLE_LEFT")).getMac());
        assertEquals(ConversationTest.RIGHT, ((BleDevice) talk.getParcelableExtra("BLE_RIGHT")).getMac());
    }

    @Test
    public void questionModeIsBoundByTheServiceFirst() throws Exception {
        SearchNearEquipAct act = search(true);
        tapSwitch(act, R.id.mRecyclerRight);
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it.
        TestSupport.await(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent ques = shadowOf(act).getNextStartedActivity();
        assertEquals(TalkQuesAct.class.getName(), ques.getComponent().getClassName());
        // The default here is true, so this passes only when INTENT_QUES_LEFT is present and
        // false.
        assertTrue(!ques.getBooleanExtra("INTENT_QUES_LEFT", true));
        assertTrue(!act.getMWaitLinkDialog().isShowing()); // the "connecting" wait is over
        TestSupport.await(() -> BaseApplication.Companion.getMHeartIsLive());
    }
}
