// Stand-in for one of the translating earbuds, a BLE device that can't be had here. It keeps the
// state the app reads and writes over the earbuds' protocol (service ac50, and ac60 for the AI
// upgrade) and answers from it: ac51 verify, ac52 03/04 queries and 83/84 settings, ac53 start,
// ac54 heartbeat, ac55 Opus audio of the PCM a run gives it once started, ac56 Opus it plays,
// ac57 key, battery and AEC events, ac58 free playback slots, ac61/ac62 the AI firmware upgrade.
// A run or test puts a pair in range, drives it (speak, press a key) and reads what it received.
package standin;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Earbud {
    public static final String SERVICE = "0000ac50-0000-1000-8000-00805f9b34fb";
    /** Manufacturer data the app looks for in the advert, followed 4 bytes later by the side. */
    public static final String MARKER = "0c791490a91c522c";
    public static final int SLOTS = 50;
    private static final int FRAME_BYTES = 40;
    private static final int FRAME_SAMPLES = 320;
    private static final List<Earbud> IN_RANGE = new ArrayList<>();

    public interface Listener {
        void onChanged(byte[] data);
    }

    public final String mac;
    public final String name;
    public final boolean left;
    public int rssi = -60;
    public int mic = 10;
    public int spk = 10;
    public int bypass, od, thr, floor;
    public int battery = 80;
    public byte[] version = {1, 0, 0, 0};
    public boolean verified;
    public boolean started;
    public int heartbeats;
    public int freeSlots = SLOTS;
    public int playedFrames;
    /** PCM decoded from the Opus frames written to ac56. */
    public final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final Map<String, Listener> listeners = new HashMap<>();
    private OpusEncoder encoder;
    private OpusDecoder decoder;
    private long upgradeSize = -1;
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();

    public Earbud(String mac, String name, boolean left) {
        this.mac = mac;
        this.name = name;
        this.left = left;
    }

    /** Puts a left and a right earbud in range and returns them. */
    public static synchronized Earbud[] pair(String macLeft, String macRight) {
        Earbud[] pair = {new Earbud(macLeft, "TranHeadset-L", true), new Earbud(macRight, "TranHeadset-R", false)};
        IN_RANGE.addAll(Arrays.asList(pair));
        return pair;
    }

    public static synchronized List<Earbud> inRange() {
        return new ArrayList<>(IN_RANGE);
    }

    public static synchronized Earbud find(String mac) {
        for (Earbud earbud : IN_RANGE) {
            if (earbud.mac.equalsIgnoreCase(mac)) {
                return earbud;
            }
        }
        return null;
    }

    public static synchronized void clear() {
        IN_RANGE.clear();
    }

    /** Flags, the ac50 service and the manufacturer data with the marker and the side nibble. */
    public byte[] scanRecord() {
        byte[] record = new byte[]{2, 1, 6, 3, 3, 0x50, (byte) 0xac, 14, (byte) 0xff,
                0x0c, 0x79, 0x14, (byte) 0x90, (byte) 0xa9, 0x1c, 0x52, 0x2c, 0, 0, 0, 0, (byte) (left ? 0 : 1)};
        return Arrays.copyOf(record, 31);
    }

    public synchronized void listen(String uuid, Listener listener) {
        if (listener == null) {
            listeners.remove(uuid(uuid));
        } else {
            listeners.put(uuid(uuid), listener);
        }
    }

    private static String uuid(String full) {
        return full.substring(4, 8).toLowerCase();
    }

    private void notify(String shortUuid, byte... data) {
        Listener listener;
        synchronized (this) {
            listener = listeners.get(shortUuid);
        }
        if (listener != null) {
            listener.onChanged(data);
        }
    }

    public void disconnected() {
        started = false;
        listeners.clear();
    }

    public void write(String uuid, byte[] data) {
        switch (uuid(uuid)) {
            case "ac51":
                verified = Arrays.equals(data, new byte[]{8, 0, 4, 6});
                break;
            case "ac52":
                param(data);
                break;
            case "ac53":
                started = data[0] == 1;
                break;
            case "ac54":
                heartbeats++;
                break;
            case "ac56":
                play(data);
                break;
            case "ac61":
                startUpgrade(data);
                break;
            case "ac62":
                upgradeChunk(data);
                break;
            default:
        }
    }

    private void param(byte[] data) {
        switch (data[0]) {
            case 0x03:
                notify("ac52", (byte) 0x03, (byte) mic, (byte) spk);
                break;
            case 0x04:
                notify("ac52", (byte) 0x04, (byte) bypass, (byte) od, (byte) thr, (byte) floor);
                break;
            case (byte) 0x83:
                mic = data[1];
                spk = data[2];
                break;
            case (byte) 0x84:
                bypass = data[1];
                od = data[2];
                thr = data[3];
                floor = data[4];
                break;
            default:
        }
    }

    /** Decodes and plays the frames at once, then reports the slots free again. */
    private void play(byte[] opus) {
        int frames = opus.length / FRAME_BYTES;
        synchronized (this) {
            freeSlots -= frames;
            try {
                if (decoder == null) {
                    decoder = new OpusDecoder(16000, 1);
                }
                short[] pcm = new short[960];
                for (int i = 0; i < frames; i++) {
                    int n = decoder.decode(opus, i * FRAME_BYTES, FRAME_BYTES, pcm, 0, 960, false);
                    for (int k = 0; k < n; k++) {
                        played.write(pcm[k]);
                        played.write(pcm[k] >> 8);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            playedFrames += frames;
            freeSlots += frames;
        }
        notify("ac58", (byte) 0, (byte) freeSlots);
    }

    public synchronized byte[] read(String uuid) {
        if (uuid(uuid).equals("ac58")) {
            return new byte[]{3, (byte) freeSlots};
        }
        return new byte[0];
    }

    /** Sends the PCM the wearer speaks as 20 ms Opus frames on ac55, once talk is started. */
    public void speak(short[] pcm) {
        if (!started) {
            return;
        }
        for (int i = 0; i + FRAME_SAMPLES <= pcm.length; i += FRAME_SAMPLES) {
            byte[] frame = new byte[FRAME_BYTES];
            int size;
            synchronized (this) {
                try {
                    if (encoder == null) {
                        encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
                        encoder.setBitrate(16000);
                        encoder.setUseVBR(false);
                    }
                    size = encoder.encode(pcm, i, FRAME_SAMPLES, frame, 0, FRAME_BYTES);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            notify("ac55", Arrays.copyOf(frame, size));
        }
    }

    public void pressKey() {
        notify("ac57", (byte) 1, (byte) 1, (byte) 1);
    }

    public void releaseKey() {
        notify("ac57", (byte) 1, (byte) 1, (byte) 0);
    }

    public void reportBattery() {
        notify("ac57", (byte) 2, (byte) battery);
    }

    public void enableAec() {
        notify("ac57", (byte) 3, (byte) 0);
    }

    private static long le32(byte[] data, int offset) {
        long v = 0;
        for (int i = 3; i >= 0; i--) {
            v = (v << 8) | (data[offset + i] & 0xff);
        }
        return v;
    }

    /** ac61: size, blocks, chunk size; answers OK and the version, or a refusal on low battery. */
    private void startUpgrade(byte[] data) {
        upgradeSize = le32(data, 0);
        firmware.reset();
        byte[] reply = new byte[8];
        reply[0] = (byte) (battery < 20 ? 1 : 0);
        System.arraycopy(version, 0, reply, 4, 4);
        notify("ac61", reply);
    }

    /** ac62: 32-byte chunks; asks for the next 512-byte block, then reports done with the new version. */
    private void upgradeChunk(byte[] data) {
        byte[] reply = new byte[8];
        if (upgradeSize < 0 || data.length > 32) {
            reply[0] = 3;
            notify("ac62", reply);
            return;
        }
        firmware.write(data, 0, data.length);
        if (firmware.size() >= upgradeSize) {
            byte[] image = firmware.toByteArray();
            version = Arrays.copyOfRange(image, 256 * 32 + 20, 256 * 32 + 24);
            upgradeSize = -1;
            notify("ac62", reply);
        } else if (firmware.size() % 512 == 0) {
            reply[0] = 1;
            notify("ac62", reply);
        }
    }
}
