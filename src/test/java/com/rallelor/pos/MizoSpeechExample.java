/*
 * Drives MizoSpeechPlugin through one dictation turn. It sets up an Activity with the microphone
 * granted, a recognition service the package manager can find and a PacedTone as the audio source,
 * then calls info, start and stop with the recognizer's callbacks played in between. Events print
 * through the listener as they are notified, and each call's outcome prints once the call returns.
 */
package com.rallelor.pos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

/*
 * The start: does Capacitor's part for the plugin under Robolectric, the Android host here, and
 * prints each call's outcome and every "speech" event. Not a test: it asserts nothing.
 * Run: mvn -q test -Dtest=MizoSpeechExample
 */
@RunWith(RobolectricTestRunner.class)
public class MizoSpeechExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The user answers the microphone prompt with "allow".
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Registered together with an intent filter for RecognitionService.SERVICE_INTERFACE, so a
        // package manager query for recognition services finds it.
        ComponentName service = new ComponentName("com.google.android.tts", ".Recognition");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(
            service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // From here AudioRecord reads are served by the tone, paced like real capture; clearSource
        // at the end undoes this.
        ShadowAudioRecord.setSource(new PacedTone());

        MizoSpeechPlugin plugin = new MizoSpeechPlugin();
        plugin.load(activity);
        // Added before any call, so events notified during start are printed too.
        plugin.addEventListener((event, data) -> System.out.println(event + " " + data));

        call("info", plugin::info, new JSObject());
        call("start", plugin::start, new JSObject().put("language", "lus"));
        // Valid only after start has made a recognizer; it is the newest one created.
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnPartialResults(results("open the"));
        recognizer.triggerOnPartialResults(results("cash drawer"));
        recognizer.triggerOnResults(results("cash drawer"));
        call("stop", plugin::stop, new JSObject());
        // Advances Robolectric's main-looper clock by 3 s, the time the test class expects stop to
        // wait for results, so delayed work runs before the source is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ShadowAudioRecord.clearSource();
    }

    /**
     * Runs on the test thread; a printed null means the method left the call pending.
     */
    private static void call(String method, Consumer<PluginCall> plugin, JSObject options) {
        PluginCall call = new PluginCall(options);
        plugin.accept(call);
        System.out.println(method + " -> " + call.getOutcome());
    }

    /**
     * The shape recognizer callbacks read: a one-item list under RESULTS_RECOGNITION.
     */
    private static Bundle results(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return b;
    }
}
