/*
 * Checks the byte-order helpers, the Opus frame size, and how calculateSendBleData groups frames.
 * It also checks that synthesized speech from TransStreamRequest arrives as padded 640-byte frames
 * plus Opus groups, or as an error with no audio when the request is rejected.
 */
package com.melvilor.tranheadset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvilor.tranheadset.bean.EquipBean;
import com.melvilor.tranheadset.bean.langues.LanguesBean;
import com.melvilor.tranheadset.greendao.TalkItemBean;
import com.melvilor.tranheadset.trans.CusTransListner;
import com.melvilor.tranheadset.trans.TransStreamRequest;
import com.melvilor.tranheadset.webrtc.OpusJni;
import com.melvilor.tranheadset.weigth.SplitUtilsKt;
import com.melvilor.tranheadset.weigth.TranConstants;
import com.melvilor.tranheadset.weigth.ValueUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PCM byte order, the Opus frames the earbuds count on, and how speech is cut, padded and grouped for them. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    @Test
    public void pcmIsLittleEndianAndOpusFramesAre40Bytes() {
        // Little-endian pairs: 34 12 is 0x1234 and FF FF is -1.
        byte[] pcm = {0x34, 0x12, (byte) 0xff, (byte) 0xff};
        assertArrayEquals(new short[]{0x1234, -1}, ValueUtils.toShortArray(pcm));
        assertArrayEquals(pcm, ValueUtils.toByteArray(ValueUtils.toShortArray(pcm)));
        assertArrayEquals(new byte[]{0x20, 0x10, 0, 0}, ValueUtils.Int2Bytes_LE(0x1020));

        // 320 samples is 20 ms at 16 kHz; the constant bit rate turns that into 40 bytes, which
        // decode back to 320 samples.
        byte[] frame = OpusJni.INSTANCE.opusEncoder(TalkTest.tone(20, 8000), 320);
        assertEquals(40, frame.length);
        assertEquals(320, OpusJni.INSTANCE.opusDecode(frame, frame.length).length);
    }

    @Test
    public void tonesAreCutIntoFramesGroupedBySix() {
        // 4580 bytes is 7 full 640-byte frames plus 100 bytes that count as an eighth frame, so
        // groups of six give 6 and 2 Opus frames.
        byte[] pcm = new byte[640 * 7 + 100];
        pcm[pcm.length - 2] = 0x55;
        pcm[pcm.length - 1] = 0x01;
        List<byte[]> groups = SplitUtilsKt.calculateSendBleData(pcm);
        assertEquals(2, groups.size());
        assertEquals(6 * 40, groups.get(0).length);
        assertEquals(2 * 40, groups.get(1).length);
    }

    @Test
    public void speechIsCutIntoFramesPaddedAndGroupedForTheEarbud() throws Exception {
        TestSupport.startWebServices();
        List<ArrayList<byte[]>> result = new ArrayList<>();
        // The listener records the PCM frame list first and then the Opus group list.
        TransStreamRequest request = new TransStreamRequest(TestSupport.app(), new CusTransListner() {
            @Override
            public void onTransWrong(@NotNull String msg) {
            }

            @Override
            public void onTran2Str(@NotNull TalkItemBean tranBean) {
            }

            @Override
            public void onStr2Stream(@NotNull ArrayList<byte[]> datas, @NotNull ArrayList<byte[]> encodeDatas, @NotNull EquipBean equipBean) {
                result.add(datas);
                result.add(encodeDatas);
            }
        });
        EquipBean equip = new EquipBean();
        equip.setTranSide(TranConstants.TALK_BLE_SIDE.RIGHT);
        equip.setTranLangues(new LanguesBean("英语", "en", "English"));
        request.trans4StreamGetToken("hello", equip); // 5 characters: 10000 bytes of speech
        // onStr2Stream adds two lists per call, so a size of 2 means the call has arrived.
        TestSupport.await(() -> result.size() == 2);

        List<byte[]> frames = result.get(0);
        assertEquals(16, frames.size()); // 10000 bytes padded to 10240
        for (byte[] f : frames) {
            assertEquals(640, f.length);
        }
        byte[] last = frames.get(15);
        // Bytes 398 and 399 hold the last real sample.
        byte[] lastSample = Arrays.copyOfRange(last, 398, 400); // 10000 - 15 * 640 = 400 bytes of speech
        // The remaining 240 bytes, 120 samples, must each repeat that sample.
        for (int i = 400; i < 640; i += 2) {
            assertArrayEquals(lastSample, Arrays.copyOfRange(last, i, i + 2));
        }
        List<byte[]> groups = result.get(1);
        // 16 frames in groups of six give 6, 6 and 4 frames, that is 240, 240 and 160 bytes at 40
        // bytes per frame.
        assertEquals(3, groups.size());
        assertEquals(240, groups.get(0).length);
        assertEquals(160, groups.get(2).length);
    }

    @Test
    public void rejectedSpeechIsReportedNotPlayed() throws Exception {
        TestSupport.startWebServices();
        List<String> wrong = new ArrayList<>();
        List<byte[]> played = new ArrayList<>();
        TransStreamRequest request = new TransStreamRequest(TestSupport.app(), new CusTransListner() {
            @Override
            public void onTransWrong(@NotNull String msg) {
                wrong.add(msg);
            }

            @Override
            public void onTran2Str(@NotNull TalkItemBean tranBean) {
            }

            @Override
            public void onStr2Stream(@NotNull ArrayList<byte[]> datas, @NotNull ArrayList<byte[]> encodeDatas, @NotNull EquipBean equipBean) {
                played.addAll(datas);
            }
        });
        EquipBean equip = new EquipBean();
        equip.setTranSide(TranConstants.TALK_BLE_SIDE.RIGHT);
        equip.setTranLangues(new LanguesBean("英语", "en", "English"));
        // The token is passed in directly here instead of going through trans4StreamGetToken.
        request.trans4Stream("expired-token", "hello", equip);
        TestSupport.await(() -> !wrong.isEmpty());
        // Checked once onTransWrong has fired: no PCM frame may have reached onStr2Stream.
        assertTrue(played.isEmpty());
    }
}
