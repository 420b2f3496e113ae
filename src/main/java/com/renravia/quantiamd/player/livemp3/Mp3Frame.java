package com.renravia.quantiamd.player.livemp3;

/**
 * Finds MPEG audio frame headers in a byte buffer and gives the length of the frame each starts.
 */
public class Mp3Frame {

    /** Distance from the position read_header was given to the header it found. */
    public int bytesToSkip;

    // Bitrates in kbit/s by bitrate index; 0 (free format) and 15 are not usable.
    private static final int[] MPEG1_LAYER1 = {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 0};
    private static final int[] MPEG1_LAYER2 = {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0};
    private static final int[] MPEG1_LAYER3 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] MPEG2_LAYER1 = {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0};
    private static final int[] MPEG2_LAYER2_3 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

    // Sample rates in Hz by sample-rate index (3 is reserved).
    private static final int[] MPEG1_RATES = {44100, 48000, 32000};
    private static final int[] MPEG2_RATES = {22050, 24000, 16000};
    private static final int[] MPEG25_RATES = {11025, 12000, 8000};

    /**
     * Looks for the first valid frame header whose 4 bytes lie in buf[pos..end). Sets bytesToSkip
     * to its offset from pos and returns the full length in bytes of the frame it starts, or
     * returns 0 when there is none.
     */
    public int read_header(byte[] buf, int pos, int end) {
        for (int i = pos; i + 4 <= end; i++) {
            int len = frameLength(buf[i] & 0xFF, buf[i + 1] & 0xFF, buf[i + 2] & 0xFF);
            if (len > 0) {
                bytesToSkip = i - pos;
                return len;
            }
        }
        return 0;
    }

    // The frame length for the header starting with bytes b0 b1 b2, or 0 if they are not one.
    private static int frameLength(int b0, int b1, int b2) {
        if (b0 != 0xFF || (b1 & 0xE0) != 0xE0) {
            return 0;
        }
        int version = (b1 >> 3) & 0x03; // 0 = MPEG-2.5, 1 reserved, 2 = MPEG-2, 3 = MPEG-1
        int layer = (b1 >> 1) & 0x03;   // 0 reserved, 1 = Layer III, 2 = Layer II, 3 = Layer I
        int bitrateIndex = (b2 >> 4) & 0x0F;
        int rateIndex = (b2 >> 2) & 0x03;
        int padding = (b2 >> 1) & 0x01;
        if (version == 1 || layer == 0 || rateIndex == 3) {
            return 0;
        }

        int[] bitrates;
        if (version == 3) {
            bitrates = (layer == 3) ? MPEG1_LAYER1 : (layer == 2) ? MPEG1_LAYER2 : MPEG1_LAYER3;
        } else {
            bitrates = (layer == 3) ? MPEG2_LAYER1 : MPEG2_LAYER2_3;
        }
        int bitrate = bitrates[bitrateIndex] * 1000;
        if (bitrate == 0) {
            return 0;
        }
        int sampleRate = (version == 3) ? MPEG1_RATES[rateIndex] : (version == 2) ? MPEG2_RATES[rateIndex] : MPEG25_RATES[rateIndex];

        if (layer == 3) {
            return (12 * bitrate / sampleRate + padding) * 4;
        }
        if (layer == 1 && version != 3) {
            return 72 * bitrate / sampleRate + padding;
        }
        return 144 * bitrate / sampleRate + padding;
    }
}
