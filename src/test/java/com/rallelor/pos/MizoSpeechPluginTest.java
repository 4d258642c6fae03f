/*
 * Checks MizoSpeechPlugin end to end under Robolectric. Each test starts from an Activity with
 * RECORD_AUDIO granted, one registered recognition service, a PacedTone microphone and a fresh
 * plugin whose events are flattened into strings such as "partial:open the". Tests call plugin
 * methods through PluginCall, play the shadow recognizer's callbacks and move the main looper's
 * clock to fire the plugin's timers. They then compare the whole event sequence, the recognizer
 * intent's extras, the muted streams or the samples read from the pipe handed to the recognizer.
 * tearDown destroys the plugin and clears the source so neither carries into the next test.
 */
package com.rallelor.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

// MizoSpeechPlugin called as Capacitor calls it, through the stand-in, with the recognizer's part
// played through Robolectric's speech recognizer shadow and a paced tone as the microphone.
@RunWith(RobolectricTestRunner.class)
public class MizoSpeechPluginTest {

    /**
     * Flattened as com.google.android.tts/.Recognition, the form info is expected to report in
     * services and defaultService.
     */
    private static final ComponentName GOOGLE = new ComponentName("com.google.android.tts", ".Recognition");

    /**
     * Shared by every plugin newPlugin makes, so it keeps the events of the first plugin after a
     * test replaces it.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Its chunks() count shows how far capture has read; tests use it to bracket the replay start
     * and to prove capture stopped.
     */
    private final PacedTone tone = new PacedTone();
    private Activity activity;
    private MizoSpeechPlugin plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        addService(GOOGLE);
        ShadowAudioRecord.setSource(tone);
        plugin = newPlugin();
    }

    @After
    public void tearDown() {
        // Acts on whichever plugin is current, which may be a second one made mid-test.
        plugin.handleOnDestroy();
        ShadowAudioRecord.clearSource();
    }

    private MizoSpeechPlugin newPlugin() {
        MizoSpeechPlugin p = new MizoSpeechPlugin();
        p.load(activity);
        // The event name is ignored; only the payload is recorded, e.g. {type:error,
        // code:language-not-supported, detail:on-device error 12} becomes
        // "error:language-not-supported:on-device error 12".
        p.addEventListener((name, e) -> {
            StringBuilder s = new StringBuilder(e.optString("type"));
            for (String k : new String[] {"text", "code", "detail"}) {
                if (e.has(k)) s.append(':').append(e.optString(k));
            }
            events.add(s.toString());
        });
        return p;
    }

    private void addService(ComponentName c) {
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(c);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(
            c, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    private static JSObject options(String... keysAndValues) {
        JSObject o = new JSObject();
        // Takes key/value pairs; the string "true" becomes a boolean so PluginCall.getBoolean sees
        // it, e.g. options("hold", "true") gives {hold: true}. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String v = keysAndValues[i + 1];
            o.put(keysAndValues[i], v.equals("true") ? (Object) true : v);
        }
        return o;
    }

    /**
     * Runs synchronously; the returned object holds success and then data or error, as the stub's
     * resolve and reject build it.
     */
    private static JSONObject call(Consumer<PluginCall> method, JSObject options) {
        PluginCall call = new PluginCall(options);
        method.accept(call);
        return call.getOutcome();
    }

    private static ShadowSpeechRecognizer recognizer() {
        // After a retry or a change of service this is the replacement, which is how tests detect
        // restarts.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Intent intent() {
        return recognizer().getLastRecognizerIntent();
    }

    private static Bundle results(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return b;
    }

    private static void idle(long ms) {
        // idle(0) runs only work already due, such as a posted restart; larger values fire timers
        // that fall due within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // How many of the three beep streams are muted.
    private int muted() {
        // The plugin is expected to mute these three streams while holding and to unmute them
        // afterwards.
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int n = 0;
        for (int stream : new int[] {AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM}) {
            if (am.isStreamMute(stream)) n++;
        }
        return n;
    }

    private static short[] samples(ParcelFileDescriptor pipe) throws IOException {
        // readAllBytes returns only once the write end is closed, so this yields everything
        // written to the pipe; samples are little-endian as PacedTone writes them, and an odd
        // trailing byte is dropped.
        byte[] bytes = new FileInputStream(pipe.getFileDescriptor()).readAllBytes();
        short[] out = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        return out;
    }

    private static List<String> list(String... s) {
        return Arrays.asList(s);
    }

    // ---------------------------------------------------------------- each call end to end

    @Test
    public void infoReportsWhatTheDeviceHas() throws Exception {
        // Gives defaultService a value to report; the string is the flattened GOOGLE name.
        Settings.Secure.putString(activity.getContentResolver(), "voice_recognition_service", "com.google.android.tts/.Recognition");
        JSONObject r = call(plugin::info, new JSObject()).getJSONObject("data");
        assertTrue(r.getBoolean("available"));
        assertEquals("com.google.android.tts/.Recognition", r.getJSONArray("services").getString(0));
        assertEquals("com.google.android.tts/.Recognition", r.getString("defaultService"));
        assertTrue(r.getBoolean("onDevice"));
        assertEquals("missing", r.getString("googleApp"));
        assertEquals("enabled", r.getString("googleSpeech"));
        assertTrue(r.getBoolean("microphone"));
        assertEquals(35, r.getInt("sdk"));
    }

    @Test
    public void microphonePromptDeniedRejectsAndGrantedStarts() throws Exception {
        // Denied before the first start: the rejection and the absence of any recognizer show that
        // nothing is built without the permission.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        JSONObject denied = call(plugin::start, new JSObject());
        assertEquals("permission", denied.getJSONObject("error").getString("code"));
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        JSONObject granted = call(plugin::start, new JSObject());
        assertEquals(3, granted.getJSONObject("data").getInt("candidates"));
        assertEquals("ar-SA", intent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }

    @Test
    public void dictationEndsAfterSilenceWithTheMergedText() {
        call(plugin::start, options("language", "lus"));
        assertEquals("lus", intent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer().triggerOnReadyForSpeech(new Bundle());
        recognizer().triggerOnPartialResults(results("open the"));
        recognizer().triggerOnPartialResults(results("cash drawer"));
        // Two seconds with no new partial; the expected list shows this adds no event by itself.
        idle(2000);
        // The silence timer asked the recognizer to stop: its results now end the turn.
        recognizer().triggerOnResults(results("cash drawer"));
        // The first ready comes from start (compare the single ready when a start fails at once)
        // and the second from onReadyForSpeech; "cash drawer" is appended to "open the".
        assertEquals(list("ready", "ready", "partial:open the", "partial:open the cash drawer",
            "final:open the cash drawer", "end"), events);
    }

    @Test
    public void stopEndsTheTurnWithAllTheText() throws Exception {
        call(plugin::start, new JSObject());
        recognizer().triggerOnReadyForSpeech(new Bundle());
        recognizer().triggerOnPartialResults(results("hello"));
        // stop resolves at once, yet the turn ends only when the results arrive; the second stop,
        // after end, adds no event.
        assertTrue(call(plugin::stop, new JSObject()).getBoolean("success"));
        recognizer().triggerOnResults(results("hello there"));
        call(plugin::stop, new JSObject());
        assertEquals(list("ready", "ready", "partial:hello", "final:hello there", "end"), events);
    }

    @Test
    public void holdKeepsListeningAcrossRunsUntilReleased() {
        call(plugin::start, options("hold", "true"));
        assertTrue(intent().hasExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION));
        // hold mutes all three streams as soon as start returns.
        assertEquals(3, muted());
        recognizer().triggerOnReadyForSpeech(new Bundle());
        recognizer().triggerOnSegmentResults(results("one"));
        // The end of a segmented session under hold should restart listening; idle(0) lets that
        // run, and the next ready is reported as resumed.
        recognizer().triggerOnEndOfSegmentedSession();
        idle(0);
        recognizer().triggerOnReadyForSpeech(new Bundle());
        // Ten seconds of silence end nothing while holding.
        idle(10_000);
        assertEquals(list("ready", "ready", "partial:one", "partial:one", "resumed"), events);

        call(plugin::setHold, options("hold", "false"));
        idle(0);
        recognizer().triggerOnResults(results("two"));
        // The final joins the held "one" with the new results "two".
        assertEquals(list("final:one two", "end"), events.subList(5, events.size()));
        assertEquals(3, muted());
        // The end event comes first; unmuting follows within 400 ms.
        idle(400);
        assertEquals(0, muted());
    }

    @Test
    public void ownCaptureFeedsTheRecognizerAndReplaysFromTheEndOfSpeech() throws Exception {
        call(plugin::start, options("hold", "true"));
        // About ten 20 ms chunks of tone reach the ring buffer in 200 ms.
        Thread.sleep(200);
        short[] first = samples(intent().getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, ParcelFileDescriptor.class));
        // At least one chunk (320 samples), starting at sample 0, so the first pipe begins with
        // the first chunk captured.
        assertTrue(first.length >= 320);
        for (int i = 0; i < first.length; i++) assertEquals(PacedTone.sample(i), first[i]);

        recognizer().triggerOnReadyForSpeech(new Bundle());
        recognizer().triggerOnPartialResults(results("one"));
        // Capture's position just before and just after end of speech brackets where the replay is
        // expected to begin.
        long before = tone.chunks();
        recognizer().triggerOnEndOfSpeech();
        long after = tone.chunks();
        Thread.sleep(300);
        recognizer().triggerOnResults(results("one"));
        idle(0);
        Thread.sleep(100);
        short[] replay = samples(intent().getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, ParcelFileDescriptor.class));
        // A sample's level is 1000 plus its chunk number, so a replay starting at level 1007 began
        // at chunk 7; abs covers either half of the wave.
        long from = Math.abs(replay[0]) - 1000;
        // One chunk of slack below the bracket allows for the chunk already in flight when end of
        // speech arrived.
        assertTrue(from + " in " + before + ".." + after, from >= before - 1 && from <= after);
        for (int i = 0; i < replay.length; i++) assertEquals(PacedTone.sample(from * 320 + i), replay[i]);
        // At least five chunks, 100 ms, covering the 300 ms waited since end of speech.
        assertTrue(replay.length >= 320 * 5);
    }

    @Test
    public void audioSourceRejectedOrIgnoredFallsBackToTheRecognizersMicrophone() throws Exception {
        call(plugin::start, new JSObject());
        SpeechRecognizer withSource = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // ERROR_AUDIO while feeding our own pipe should bring a new recognizer that uses its own
        // microphone, and "unsupported" remembered under audio_source.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_AUDIO);
        assertNotSame(withSource, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertFalse(intent().hasExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE));
        assertEquals("unsupported", activity.getSharedPreferences("mizo_speech", 0).getString("audio_source", ""));

        // A recognizer that reports no speech while our capture was loud ignored it.
        activity.getSharedPreferences("mizo_speech", 0).edit().clear().commit();
        // A fresh plugin, with the stored answer cleared, so the second case starts as if the
        // source was never tried.
        plugin.handleOnDestroy();
        plugin = newPlugin();
        call(plugin::start, new JSObject());
        // Gives capture time to read loud tone before the no-match error arrives.
        Thread.sleep(100);
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertFalse(intent().hasExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE));
        assertEquals("unsupported", activity.getSharedPreferences("mizo_speech", 0).getString("audio_source", ""));
    }

    @Test
    public void fatalErrorsBeforeSpeechRotateThroughEveryService() throws Exception {
        addService(new ComponentName("com.example.asr", ".Asr"));
        assertEquals(4, call(plugin::start, new JSObject()).getJSONObject("data").getInt("candidates"));
        // Each of three server disconnects moves to a new recognizer; the fourth error ends the
        // turn with one error event.
        for (int i = 0; i < 3; i++) {
            SpeechRecognizer failed = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            recognizer().triggerOnError(SpeechRecognizer.ERROR_SERVER_DISCONNECTED);
            assertNotSame(failed, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        }
        recognizer().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED);
        assertEquals(list("ready", "error:language-not-supported:on-device error 12", "end"), events);

        shadowOf(activity.getPackageManager()).removeService(GOOGLE);
        shadowOf(activity.getPackageManager()).removeService(new ComponentName("com.example.asr", ".Asr"));
        // With no services listed and no on-device recognizer, start rejects with native-missing.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        JSONObject none = call(plugin::start, new JSObject());
        assertEquals("native-missing", none.getJSONObject("error").getString("code"));
    }

    @Test
    public void cancelDropsTheTurnSilentlyAndUnmutes() {
        call(plugin::start, options("hold", "true"));
        recognizer().triggerOnReadyForSpeech(new Bundle());
        recognizer().triggerOnPartialResults(results("one"));
        assertEquals(3, muted());
        // cancel unmutes at once and destroys the recognizer, unlike the delayed unmute after end.
        call(plugin::cancel, new JSObject());
        assertEquals(0, muted());
        assertTrue(recognizer().isDestroyed());
        recognizer().triggerOnResults(results("one"));
        call(plugin::stop, new JSObject());
        idle(10_000);
        // Nothing after the cancel shows up: no final, no end, and no timeout within 10 s.
        assertEquals(list("ready", "ready", "partial:one"), events);
    }

    @Test
    public void pauseStopsListeningAndCaptureAndUnmutes() throws Exception {
        call(plugin::start, options("hold", "true"));
        recognizer().triggerOnReadyForSpeech(new Bundle());
        plugin.handleOnPause();
        assertEquals(0, muted());
        assertTrue(recognizer().isDestroyed());
        // Unchanged over 100 ms, about five chunks of pacing, shows nothing reads the microphone
        // after pause.
        long chunks = tone.chunks();
        Thread.sleep(100);
        assertEquals(chunks, tone.chunks());
    }

    // ---------------------------------------------------------------- the rules the calls rest on

    @Test
    public void partialsMergeAndANewThoughtCommitsTheLastOne() {
        call(plugin::start, new JSObject());
        // "open the drawer" extends "open the" and replaces it, "close it" starts a new thought
        // and commits the old, and "please close it" extends "close it".
        for (String p : list("open the", "open the drawer", "close it", "please close it")) {
            recognizer().triggerOnPartialResults(results(p));
        }
        assertEquals(list("ready", "partial:open the", "partial:open the drawer",
            "partial:open the drawer close it", "partial:open the drawer please close it"), events);
    }

    /**
     * Runs one more turn on the same plugin and returns the second-last event, the final, since
     * end is last.
     */
    private String finalOf(String result, String... partials) {
        events.clear();
        call(plugin::start, new JSObject());
        for (String p : partials) recognizer().triggerOnPartialResults(results(p));
        call(plugin::stop, new JSObject());
        recognizer().triggerOnResults(results(result));
        return events.get(events.size() - 2);
    }

    @Test
    public void finalsReplaceKeepTheHeardTailOrAppendOnce() {
        // Results that extend the last partial replace it.
        assertEquals("final:open the drawer", finalOf("open the drawer", "open the"));
        // Results that are only a prefix of the last partial keep the longer heard text.
        assertEquals("final:open the cash drawer", finalOf("open the", "open the cash drawer"));
        // Results that differ from the last partial replace it.
        assertEquals("final:open a", finalOf("open a", "open the cash drawer"));
        // "close it" is already the current thought, so it is not appended a second time; in the
        // next case it is appended after "open the".
        assertEquals("final:open the close it", finalOf("close it", "open the", "close it"));
        assertEquals("final:open the close it", finalOf("close it", "open the"));
    }

    @Test
    public void aRecognizerThatRejectsSegmentedSessionsIsRetriedWithout() {
        call(plugin::start, options("hold", "true"));
        // ERROR_CLIENT on a segmented start is expected to restart without that extra and send no
        // error event.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        assertFalse(intent().hasExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION));
        assertEquals(list("ready"), events);
    }

    @Test
    public void withNothingHeardTheTurnEndsAfter8sAndStopGivesUpAfter3s() {
        call(plugin::start, new JSObject());
        recognizer().triggerOnReadyForSpeech(new Bundle());
        // 8 s with nothing heard plus 3 s for stop to give up: one millisecond short, nothing is
        // emitted; at 11 000 ms no-speech and end arrive.
        idle(8000 + 2999);
        assertEquals(list("ready", "ready"), events);
        idle(1);
        assertEquals(list("ready", "ready", "error:no-speech", "end"), events);

        // A partial after stop keeps the 3 s fallback.
        call(plugin::start, new JSObject());
        // The first turn left four events and this start adds one ready at index 4, so the slice
        // from 5 holds only what follows the stop.
        call(plugin::stop, new JSObject());
        recognizer().triggerOnPartialResults(results("late"));
        idle(3000);
        assertEquals(list("partial:late", "final:late", "end"), events.subList(5, events.size()));
    }
}
