package com.rallelor.pos;

import org.robolectric.shadows.ShadowAudioRecord;

// A microphone for Robolectric's AudioRecord: a 50 Hz square wave, paced like real capture, whose
// level tells which 20 ms chunk (320 samples) a sample belongs to.
class PacedTone implements ShadowAudioRecord.AudioRecordSource {

    private volatile long samples = 0L;

    static short sample(long i) {
        // Sample 330 lies in chunk 1 and reads 1001.
        int level = 1000 + (int) (i / 320);
        return (short) (i % 320 < 160 ? level : -level);
    }

    long chunks() {
        return samples / 320;
    }

    @Override
    public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
        try {
            // 32 bytes per ms at 16 kHz 16-bit: a 640-byte chunk takes 20 ms.
            Thread.sleep(Math.max(1, size / 32));
        } catch (InterruptedException e) {
            return 0;
        }
        for (int i = 0; i + 1 < size; i += 2) {
            short s = sample(samples++);
            buf[offset + i] = (byte) s;
            buf[offset + i + 1] = (byte) (s >> 8);
        }
        return size & ~1;
    }
}
