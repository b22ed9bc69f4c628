/*
 * Checks LanguesBean.initSet, which fills a language's recognition, translation and voice keys
 * from its partner in a pair, and the language lists LanguesFactory gives. A bean keeps its own
 * recognition key and takes the partner's translation and voice keys. Unknown codes fall back to
 * the Chinese keys and icon 0.
 */
package com.melvilor.tranheadset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melvilor.tranheadset.bean.langues.LanguesBean;
import com.melvilor.tranheadset.bean.langues.LanguesFactory;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The keys each language pair gives the recogniser, the translator and the voice. */
@RunWith(RobolectricTestRunner.class)
public class LanguesTest {

    private static String keys(LanguesBean bean) {
        // Joins the three keys with spaces so that one assertion checks all of them.
        return bean.getKey_recog() + " " + bean.getKey_trans() + " " + bean.getKey_voice();
    }

    @Test
    public void pairSetsTheKeys() {
        LanguesBean cn = LanguesFactory.Companion.getCN();
        LanguesBean fr = LanguesFactory.Companion.getFR();
        // Each side is set from the other, since a bean's translation and voice keys come from its
        // partner.
        cn.initSet(fr);
        fr.initSet(cn);
        assertEquals("zh-CN fra fr-FR", keys(cn));
        assertEquals("fr-FR zh zh-CN", keys(fr));
        assertEquals(R.drawable.language_italian_fr_icon, fr.getIconRes());

        // Codes the factory has no entry for.
        LanguesBean unknown = new LanguesBean("x", "xx", "x");
        unknown.initSet(new LanguesBean("y", "yy", "y"));
        assertEquals("zh-CN zh zh-CN", keys(unknown));
        assertEquals(0, unknown.getIconRes());
    }

    @Test
    public void targetListLeavesOutTheOwnLanguage() {
        List<LanguesBean> all = LanguesFactory.Companion.getAll();
        // Ten languages in all; JP's target list has the nine others, without JP itself.
        assertEquals(10, all.size());
        List<LanguesBean> targets = LanguesFactory.Companion.getJP().getList(TestSupport.app());
        assertEquals(9, targets.size());
        assertFalse(targets.contains(LanguesFactory.Companion.getJP()));
    }
}
