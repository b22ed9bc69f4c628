/*
 * Exercises the conversation history kept through GreenDaoManager. Rows are saved directly, then
 * read back through MainActivity's session list and HistoryListAct's row list. One row is replayed
 * through the phone's AudioTrack, and the clear-all action empties the list. Rows that share a
 * session value form one conversation, and its row with isFrist set stands for it in
 * getAllTalkTag. Another test clears the manager's static fields by reflection to reopen the
 * database with a lowered stored version and checks the rows survive the upgrade.
 */
package com.melvilor.tranheadset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;

import com.melvilor.tranheadset.greendao.DaoMaster;
import com.melvilor.tranheadset.greendao.GreenDaoManager;
import com.melvilor.tranheadset.greendao.TalkItemBean;
import com.melvilor.tranheadset.ui.HistoryListAct;
import com.melvilor.tranheadset.ui.MainActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** The history list, one conversation opened, all cleared; a row replayed on the phone. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Collects every byte any AudioTrack writes during a test, so replay length can be checked.
     */
    private final ByteArrayOutputStream phoneSpeaker = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> phoneSpeaker.write(data, 0, data.length);

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.grantAll();
        TestSupport.startWebServices();
        // The listener is registered on ShadowAudioTrack as a whole; tearDown removes it so later
        // tests don't write into this stream.
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /**
     * Saves one row with both hisData and date set to session; first marks the row that opens its
     * conversation, and the translation is the content with "[en] " in front.
     */
    static TalkItemBean row(long session, boolean first, String content) {
        TalkItemBean bean = new TalkItemBean();
        bean.hisData = session;
        bean.date = session;
        bean.isFrist = first;
        bean.content = content;
        bean.translation = "[en] " + content;
        bean.trans = "en";
        GreenDaoManager.saveTalkItem(TestSupport.app(), bean);
        return bean;
    }

    private static RecyclerView list(android.app.Activity act) {
        RecyclerView recycler = act.findViewById(R.id.mRecycler);
        // A measure and layout pass at 1000 by 2000 makes the RecyclerView create the child views
        // that getChildAt returns.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        return recycler;
    }

    @Test
    public void listOpenReplayAndClear() throws Exception {
        // Session 1000 gets one row and session 2000 gets two, so the main list shows two
        // conversations.
        row(1000, true, "早上好");
        TalkItemBean second = row(2000, true, "你好");
        row(2000, false, "再见");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        RecyclerView sessions = list(main);
        assertEquals(2, sessions.getAdapter().getItemCount());
        sessions.getChildAt(0).findViewById(R.id.mRlItem).performClick(); // newest first
        Intent open = shadowOf(main).getNextStartedActivity();
        // The intent carries the id of session 2000's first row, the one returned as second.
        assertEquals((long) second.getId(), open.getLongExtra("INTENT_HIS", 0));

        HistoryListAct history = Robolectric.buildActivity(HistoryListAct.class, open).setup().get();
        RecyclerView rows = list(history);
        // Both rows of session 2000, the opening row and the reply.
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.getChildAt(1).performClick();
        // Worked example: the 7-character translation times 2000 gives 14000 bytes; adding 639 and
        // dividing by 640 gives 22, and times 640 gives 14080.
        int expected = ("[en] 再见".length() * 2000 + 639) / 640 * 640; // the speech, padded to whole 20 ms frames
        // Waits for exactly that byte count, so both a short and a long replay fail.
        TestSupport.await(() -> phoneSpeaker.size() == expected);

        main.getSupportFragmentManager().findFragmentById(R.id.mFrameContent).getView().findViewById(R.id.mTvBaseSub).performClick(); // 清除所有
        // The session adapter fetched before the clear reports no items afterwards.
        assertEquals(0, sessions.getAdapter().getItemCount());
        assertTrue(GreenDaoManager.getAllTalkTag(main).isEmpty());
    }

    @Test
    public void conversationsAreGroupedByTheirStart() {
        // The rows of the two sessions are saved interleaved, so grouping has to follow the
        // session value rather than the save order.
        TalkItemBean a = row(100, true, "a1");
        TalkItemBean b = row(200, true, "b1");
        row(100, false, "a2");
        row(200, false, "b2");
        row(100, false, "a3");
        assertEquals(Arrays.asList("a1", "b1"), contents(GreenDaoManager.getAllTalkTag(TestSupport.app())));
        // getItemAllData takes the id of a conversation's first row and returns every row of its
        // session in the order saved.
        assertEquals(Arrays.asList("a1", "a2", "a3"), contents(GreenDaoManager.getItemAllData(TestSupport.app(), a.getId())));
        assertEquals(Arrays.asList("b1", "b2"), contents(GreenDaoManager.getItemAllData(TestSupport.app(), b.getId())));
    }

    @Test
    public void historyOutlivesASchemaUpgrade() throws Exception {
        Field instance = GreenDaoManager.class.getDeclaredField("mInstance");
        Field db = GreenDaoManager.class.getDeclaredField("db");
        instance.setAccessible(true);
        db.setAccessible(true);
        // Clearing the singleton makes the next GreenDaoManager call open the database again.
        instance.set(null, null); // the database of this test's app
        row(300, true, "kept");
        SQLiteDatabase stored = (SQLiteDatabase) db.get(null);
        // A stored version below the current one makes the next open run the upgrade path.
        stored.setVersion(DaoMaster.SCHEMA_VERSION - 1); // as saved by the version before an update
        // Closed so the reopen reads the lowered version from the file.
        stored.close();
        instance.set(null, null); // the updated app's first start
        assertEquals(Arrays.asList("kept"), contents(GreenDaoManager.getAllTalkTag(TestSupport.app())));
    }

    private static List<String> contents(List<TalkItemBean> rows) {
        List<String> out = new ArrayList<>();
        for (TalkItemBean row : rows) {
            out.add(row.content);
        }
        return out;
    }
}
