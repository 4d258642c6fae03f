package com.rallelor.pos;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.OutputStream;

/*
 * Own microphone capture: 16 kHz mono 16-bit PCM, counted in 20 ms chunks.
 * The last few seconds are kept, so a recognizer run can be handed a pipe
 * that replays from a sequence number and then follows the live audio.
 */
class MicStream {

    static final int RATE = 16000;
    /**
     * 320 samples of two bytes: 16000 / 50 * 2 = 640 bytes per chunk.
     */
    private static final int CHUNK_BYTES = RATE / 50 * 2;   // 20 ms
    private static final int KEEP = 250;                    // 5 s of chunks

    private final byte[][] ring = new byte[KEEP][CHUNK_BYTES];
    // Chunks captured so far; chunk n lies in ring[n % KEEP] while n >= seq - KEEP.
    private long seq = 0L;
    private volatile int peak = 0;
    private volatile boolean running = false;

    private AudioRecord record;
    private Thread capture;
    // The writer of the current pipe; a new pipe or stop() replaces it.
    private Thread feed;

    boolean start() {
        try {
            // At least eight chunks (5120 bytes, 160 ms) of recorder buffer, so a late capture
            // thread loses no audio.
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), CHUNK_BYTES * 8));
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                record.startRecording();
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    running = true;
                    capture = new Thread(this::captureLoop, "MicStream");
                    capture.setDaemon(true);
                    capture.start();
                    return true;
                }
            }
        } catch (RuntimeException e) {
            // refused microphone or a recorder that cannot start
        }
        release();
        return false;
    }

    private void captureLoop() {
        byte[] chunk = new byte[CHUNK_BYTES];
        int filled = 0;
        while (running) {
            // A read may return less than asked; only a full chunk goes into the ring.
            int n = record.read(chunk, filled, CHUNK_BYTES - filled);
            if (n < 0) break;
            filled += n;
            if (filled < CHUNK_BYTES) continue;
            filled = 0;
            int max = peak;
            for (int i = 0; i < CHUNK_BYTES; i += 2) {
                max = Math.max(max, Math.abs((short) ((chunk[i] & 0xff) | (chunk[i + 1] << 8))));
            }
            peak = max;
            // The slot is filled under the lock that feed() holds while copying it out, so a
            // reader never sees a half-written chunk.
            synchronized (this) {
                System.arraycopy(chunk, 0, ring[(int) (seq % KEEP)], 0, CHUNK_BYTES);
                seq++;
                notifyAll();
            }
        }
    }

    synchronized long seq() {
        return seq;
    }

    ParcelFileDescriptor openPipe(long from) throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        Thread writer = new Thread(() -> feed(pipe[1], from), "MicStream feed");
        writer.setDaemon(true);
        synchronized (this) {
            // An earlier writer sees it is no longer feed, returns and closes its pipe.
            feed = writer;
            notifyAll();
        }
        writer.start();
        return pipe[0];
    }

    // Writes on its own thread, so a slow or gone reader never holds up the capture.
    private void feed(ParcelFileDescriptor out, long from) {
        byte[] buf = new byte[CHUNK_BYTES];
        long next = from;
        try (OutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(out)) {
            while (true) {
                synchronized (this) {
                    while (feed == Thread.currentThread() && next >= seq) wait();
                    if (feed != Thread.currentThread()) return;
                    // A reader more than KEEP chunks behind skips to the oldest kept one: from 0
                    // with seq 1000 resumes at 750.
                    next = Math.max(next, seq - KEEP);
                    System.arraycopy(ring[(int) (next % KEEP)], 0, buf, 0, CHUNK_BYTES);
                    next++;
                }
                // Written outside the lock, so a full pipe blocks only this writer.
                os.write(buf);
            }
        } catch (IOException | InterruptedException e) {
            // the reader is gone
        }
    }

    void resetLoudness() {
        peak = 0;
    }

    int loudness() {
        return peak;
    }

    void stop() {
        running = false;
        synchronized (this) {
            feed = null;
            notifyAll();
        }
        try { record.stop(); } catch (RuntimeException ignored) {}
        // Joined before release(), so the capture thread never reads from a released recorder.
        try { capture.join(); } catch (InterruptedException ignored) {}
        release();
    }

    private void release() {
        if (record != null) record.release();
        record = null;
    }
}
