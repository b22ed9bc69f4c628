// Stand-in for the WebRTC audio processing wrapper (com.sinowave.ddp.audio.aec), a native library
// no registry serves. Noise suppression and echo cancellation pass the samples through unchanged;
// voice activity is decided from the energy of the last capture frame against a threshold that
// follows the likelihood setting; the resamplers halve or double the rate.
package com.sinowave.ddp.audio.aec;

public class Apm {
    public enum NS_Level {Low, Moderate, High, VeryHigh}

    public enum VAD_Likelihood {VeryLowLikelihood, LowLikelihood, ModerateLikelihood, HighLikelihood}

    public enum AEC_SuppressionLevel {LowSuppression, ModerateSuppression, HighSuppression}

    private boolean vad;
    private double thresholdDb = -55;
    private boolean hasVoice;

    public Apm(boolean aecExtendFilter, boolean speechIntelligibilityEnhance, boolean delayAgnostic, boolean beamForming,
               boolean nextGenerationAec, boolean experimentalNs, boolean experimentalAgc) throws Exception {
    }

    public int VAD(boolean enable) {
        vad = enable;
        return 0;
    }

    public int VADSetLikeHood(VAD_Likelihood likelihood) {
        // VeryLowLikelihood gives -55 dB and HighLikelihood -40 dB; only a louder frame counts as
        // voice.
        thresholdDb = -55 + 5 * likelihood.ordinal();
        return 0;
    }

    public int NS(boolean enable) {
        return 0;
    }

    public int NSSetLevel(NS_Level level) {
        return 0;
    }

    public int AEC(boolean enable) {
        return 0;
    }

    public int AECSetSuppressionLevel(AEC_SuppressionLevel level) {
        return 0;
    }

    public void setStreamDelay(int delayMs) {
    }

    public int ProcessRenderStream(short[] farEnd, int offset) {
        return 0;
    }

    public int ProcessCaptureStream(short[] nearEnd, int offset) {
        double sum = 0;
        for (int i = offset; i < nearEnd.length; i++) {
            sum += (double) nearEnd[i] * nearEnd[i];
        }
        double rms = Math.sqrt(sum / Math.max(1, nearEnd.length - offset));
        hasVoice = vad && 20 * Math.log10(Math.max(rms, 1) / 32768) > thresholdDb;
        return 0;
    }

    public boolean VADHasVoice() {
        return hasVoice;
    }

    /** Doubles the rate by linear interpolation; filter[0] keeps the last input sample. */
    public void dataUpSampler(short[] in, short[] out, int[] filter) {
        for (int i = 0; i < in.length && 2 * i + 1 < out.length; i++) {
            out[2 * i] = (short) ((filter[0] + in[i]) / 2);
            out[2 * i + 1] = in[i];
            filter[0] = in[i];
        }
    }

    /** Halves the rate by averaging each pair of samples. */
    public void dataDownSampler(short[] in, short[] out, int[] filter) {
        for (int i = 0; i < out.length && 2 * i + 1 < in.length; i++) {
            out[i] = (short) ((in[2 * i] + in[2 * i + 1]) / 2);
        }
    }
}
