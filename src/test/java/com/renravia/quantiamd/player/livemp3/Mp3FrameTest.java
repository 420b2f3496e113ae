package com.renravia.quantiamd.player.livemp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Mp3FrameTest {
    private final Mp3Frame frame = new Mp3Frame();

    private int length(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) bytes[i];
        }
        return frame.read_header(b, 0, b.length);
    }

    @Test
    public void readHeaderGivesFrameLengthsForRealHeaders() {
        assertEquals(417, length(0xFF, 0xFB, 0x90, 0xC4)); // MPEG-1 Layer III 128 kbit/s 44.1 kHz
        assertEquals(418, length(0xFF, 0xFB, 0x92, 0xC4)); // the same, padded
        assertEquals(384, length(0xFF, 0xFF, 0xC4, 0x00)); // MPEG-1 Layer I 384 kbit/s 48 kHz
        assertEquals(388, length(0xFF, 0xFF, 0xC6, 0x00)); // padded: one 4-byte slot
        assertEquals(576, length(0xFF, 0xFD, 0xA4, 0x00)); // MPEG-1 Layer II 192 kbit/s 48 kHz
        assertEquals(208, length(0xFF, 0xF3, 0x80, 0x00)); // MPEG-2 Layer III 64 kbit/s 22.05 kHz
        assertEquals(384, length(0xFF, 0xF5, 0x84, 0x00)); // MPEG-2 Layer II 64 kbit/s 24 kHz
        assertEquals(168, length(0xFF, 0xF7, 0x38, 0x00)); // MPEG-2 Layer I 56 kbit/s 16 kHz
        assertEquals(73, length(0xFF, 0xE3, 0x1A, 0x00)); // MPEG-2.5 Layer III 8 kbit/s 8 kHz, padded

        byte[] junk = {0x00, (byte) 0xFF, 0x12, (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x00, 0x00};
        assertEquals(417, frame.read_header(junk, 1, junk.length));
        assertEquals(2, frame.bytesToSkip);
        assertEquals(0, frame.read_header(junk, 1, 6)); // header cut by end

        assertEquals(0, length(0xFF, 0xEB, 0x90, 0x00)); // reserved version
        assertEquals(0, length(0xFF, 0xF9, 0x90, 0x00)); // reserved layer
        assertEquals(0, length(0xFF, 0xFB, 0xF0, 0x00)); // bad bitrate
        assertEquals(0, length(0xFF, 0xFB, 0x00, 0x00)); // free format
        assertEquals(0, length(0xFF, 0xFB, 0x9C, 0x00)); // reserved sample rate
        assertEquals(0, length(0xFE, 0xFB, 0x90, 0x00)); // no sync
    }

    @Test
    public void writePacketsFromBufferWritesOnlyWholeFrames() throws Exception {
        StreamAndFeedMedia feed = new StreamAndFeedMedia(40000, null, null);
        File file = File.createTempFile("frames", ".mp3");
        file.deleteOnExit();
        for (int junk : new int[] {0, 3}) {
            byte[] buf = new byte[4000];
            for (int pos = junk; pos + 4 <= buf.length; pos += 417) {
                buf[pos] = (byte) 0xFF;
                buf[pos + 1] = (byte) 0xFB;
                buf[pos + 2] = (byte) 0x90;
                buf[pos + 3] = (byte) 0xC4;
            }
            FileOutputStream out = new FileOutputStream(file);
            // nine 417-byte frames (3753 bytes) are written; the cut tenth is left over
            assertEquals(247 - junk, feed.writePacketsFromBuffer(buf, buf.length, out));
            out.close();
            assertArrayEquals(Arrays.copyOfRange(buf, junk, junk + 3753), Files.readAllBytes(file.toPath()));
        }
    }
}
