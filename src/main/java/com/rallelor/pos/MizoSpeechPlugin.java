package com.rallelor.pos;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(
    name = "MizoSpeech",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class MizoSpeechPlugin extends Plugin {

    private static final String PREFS = "mizo_speech";
    private static final String PREF_AUDIO_SOURCE = "audio_source";

    // Google recognition packages, tried before any other service.
    private static final String[] GOOGLE_PACKAGES = {
        "com.google.android.googlequicksearchbox", // Search / Assistant
        "com.google.android.tts",                  // Google speech services
        "com.google.android.as",                   // Android System Intelligence
    };

    // Streams muted while listening so the recognizer's start/stop beeps stay silent.
    private static final int[] BEEP_STREAMS = {
        AudioManager.STREAM_MUSIC,
        AudioManager.STREAM_NOTIFICATION,
        AudioManager.STREAM_SYSTEM,
    };

    /*
     * Incremental state. The recognizer sends the complete hypothesis each time.
     * `committed` holds finalized segments; `current` is the unstable tail.
     */
    private final StringBuilder committed = new StringBuilder();
    private String current = "";

    // Length of `committed` when the current run started.
    private int runBase = 0;

    private int session = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable endTimer = null;
    private boolean hold = false;
    // True for the whole turn (start .. stop); `hold` may change in between.
    private boolean continuous = false;
    private boolean stopRequested = true;

    // Hold-mode resumes in this turn, bounded by MAX_HOLD_RESUMES.
    private int holdResumes = 0;
    private static final int MAX_HOLD_RESUMES = 60;

    private boolean muted = false;
    private boolean segmentsUnsupported = false;

    // Time the user was last active; the end timer counts silence from here.
    private long lastActivity = 0L;

    // Own microphone capture, fed to the recognizer as its audio source (API 33+).
    private MicStream mic = null;

    // Sequence number the next run's audio replay starts from.
    private long replayFrom = 0L;

    // Sequence number at onEndOfSpeech of the current run; -1 if not reported.
    private long runEndSeq = -1L;

    // The current run's end of the pipe from our capture, until the recognizer has taken it.
    private ParcelFileDescriptor runSource = null;
    // "" = not probed yet; "ok"/"unsupported" are kept in the preferences.
    private String audioSource = null;

    private SpeechRecognizer recognizer;

    // ------------------------------------------------------------------
    // Recognition services actually installed.
    // ------------------------------------------------------------------
    private List<ComponentName> recognitionServices() {
        List<ComponentName> out = new ArrayList<>();
        PackageManager pm = getContext().getPackageManager();
        List<ResolveInfo> list = pm.queryIntentServices(
            new Intent(RecognitionService.SERVICE_INTERFACE), 0);
        for (ResolveInfo ri : list) {
            if (ri.serviceInfo != null) {
                out.add(new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name));
            }
        }
        return out;
    }

    // "enabled", "disabled" or "missing".
    private String packageState(String pkg) {
        try {
            ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo(pkg, 0);
            return ai.enabled ? "enabled" : "disabled";
        } catch (PackageManager.NameNotFoundException e) {
            return "missing";
        }
    }

    private boolean onDeviceAvailable() {
        return Build.VERSION.SDK_INT >= 33
            && SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext());
    }

    // ------------------------------------------------------------------
    // info()
    // ------------------------------------------------------------------
    @PluginMethod
    public void info(PluginCall call) {
        JSObject r = new JSObject();
        JSArray services = new JSArray();
        for (ComponentName c : recognitionServices()) {
            services.put(c.flattenToShortString());
        }
        r.put("available", SpeechRecognizer.isRecognitionAvailable(getContext()));
        r.put("services", services);
        r.put("defaultService", Settings.Secure.getString(
            getContext().getContentResolver(), "voice_recognition_service"));
        r.put("onDevice", onDeviceAvailable());
        // Reports only the first two Google packages, not the third.
        r.put("googleApp", packageState(GOOGLE_PACKAGES[0]));
        r.put("googleSpeech", packageState(GOOGLE_PACKAGES[1]));
        r.put("microphone", getPermissionState("microphone") == PermissionState.GRANTED);
        r.put("sdk", Build.VERSION.SDK_INT);
        r.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        call.resolve(r);
    }

    // ------------------------------------------------------------------
    // The actual text.
    // ------------------------------------------------------------------
    private static String[] words(String s) {
        String trimmed = s == null ? "" : s.trim();
        // Returns an empty array for null or blank input, so callers can compare lengths without
        // null checks.
        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }

    // Merges a new partial hypothesis. One that neither starts with the same word
    // nor contains the previous one is a new thought, so the previous one is
    // committed first.
    private void updateCurrent(String t) {
        String[] prev = words(current);
        String[] next = words(t);
        // An empty previous hypothesis counts as the same start, so the first partial of a run
        // never commits anything.
        boolean sameStart = prev.length == 0 || (next.length > 0 && next[0].equals(prev[0]));

        // Example: current "open the", next "close it" differs in first word and does not contain
        // "open the", so "open the" is committed before "close it" becomes the tail. A next of
        // "open the drawer" simply replaces it.
        if (!sameStart && !t.contains(current)) {
            commit();
        }
        current = t;
    }

    private void commit() {
        if (current.isEmpty()) return;
        if (committed.length() > 0) committed.append(' ');
        committed.append(current);
        current = "";
    }

    /*
     * Applies a final result. When it starts like what this run has heard, it
     * replaces that text; a shorter final keeps the heard words that follow it
     * when their last words line up. Otherwise it is merged like a partial: it
     * replaces a tail that it restates, or is appended as a new segment.
     */
    private void finalSegment(String t) {
        if (t == null || t.isEmpty()) {
            commit();
            return;
        }
        // runBase can be larger than the builder if committed was cleared after it was set;
        // clamping keeps substring in range.
        int base = Math.min(runBase, committed.length());
        String run = committed.substring(base).trim();
        // Joins this run's committed text and the unstable tail into the words heard so far.
        // Example: run "open the", current "cash drawer" gives heard = [open, the, cash, drawer].
        String[] heard = words(current.isEmpty() ? run : run.isEmpty() ? current : run + " " + current);
        String[] f = words(t);

        // Only the first word is compared, so a final that begins like the run replaces everything
        // the run committed from runBase onward.
        if (heard.length > 0 && f.length > 0 && f[0].equals(heard[0])) {
            committed.setLength(base);
            StringBuilder all = new StringBuilder(t);
            // A shorter final keeps the heard words beyond its length only when its last word
            // matches the heard word at that same position. Example: heard [open, the, cash,
            // drawer], final "open the" keeps "cash drawer", so the result is "open the cash
            // drawer".
            if (f.length < heard.length && f[f.length - 1].equals(heard[f.length - 1])) {
                for (int i = f.length; i < heard.length; i++) all.append(' ').append(heard[i]);
            }
            current = all.toString();
        } else {
            updateCurrent(t);
        }
        // Always leaves current empty, so the next run starts from committed text only.
        commit();
    }

    private void muteBeeps(boolean on) {
        // Tracks our own mute state so mute and unmute are each applied once per stream.
        if (muted == on) return;
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        for (int stream : BEEP_STREAMS) {
            int dir = on ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE;
            // Failures per stream are ignored so one stream that cannot be adjusted does not stop
            // the others.
            try { am.adjustStreamVolume(stream, dir, 0); } catch (Exception ignored) {}
        }
        muted = on;
    }

    private String text() {
        String head = committed.toString().trim();
        return current.isEmpty() ? head : (head.isEmpty() ? current : head + " " + current);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String audioSourceState() {
        // The preference is read once and then served from memory; setAudioSourceState keeps both
        // in step.
        if (audioSource == null) {
            audioSource = prefs().getString(PREF_AUDIO_SOURCE, "");
        }
        return audioSource;
    }

    // Only writes when the value changes.
    private void setAudioSourceState(String v) {
        if (v.equals(audioSourceState())) return;
        audioSource = v;
        prefs().edit().putString(PREF_AUDIO_SOURCE, v).apply();
    }

    private void closeRunSource() {
        if (runSource != null) {
            try { runSource.close(); } catch (Exception ignored) {}
            runSource = null;
        }
    }

    private void stopMic() {
        closeRunSource();
        if (mic != null) { mic.stop(); mic = null; }
    }

    // ------------------------------------------------------------------
    // start / stop
    // ------------------------------------------------------------------
    @PluginMethod
    public void start(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "micPermissionCallback");
            return;
        }
        startAttempts(call);
    }

    @PermissionCallback
    private void micPermissionCallback(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            startAttempts(call);
        } else {
            call.reject("Microphone permission denied", "permission");
        }
    }

    // Order of attempts: Google services first, then the phone's default engine,
    // then the remaining services, then on-device recognition.
    private List<Object> candidates() {
        List<Object> out = new ArrayList<>();
        List<ComponentName> services = recognitionServices();

        for (String pkg : GOOGLE_PACKAGES) {
            for (ComponentName c : services) {
                // Each Google package is searched in array order, so their services come first in
                // that order, and each component is added once.
                if (c.getPackageName().equals(pkg) && !out.contains(c)) out.add(c);
            }
        }
        // null stands for the device's default recognizer, which create() builds without a
        // component name.
        if (SpeechRecognizer.isRecognitionAvailable(getContext())) out.add(null);
        for (ComponentName c : services) {
            if (!out.contains(c)) out.add(c);
        }
        // The string "on-device" is the marker create() checks for; it is added only when
        // on-device recognition is reported available.
        if (onDeviceAvailable()) out.add("on-device");
        return out;
    }

    private void startAttempts(PluginCall call) {
        String language = call.getString("language", "ar-SA");
        final boolean holdMode = Boolean.TRUE.equals(call.getBoolean("hold", false));
        final boolean cont = Boolean.TRUE.equals(call.getBoolean("continuous", false));

        List<Object> list = candidates();
        if (list.isEmpty()) {
            call.reject("No speech recognition service on this device", "native-missing");
            return;
        }

        // Taking a new id at once makes callbacks from any earlier turn stale before the UI-thread
        // setup runs.
        final int id = ++session;
        getActivity().runOnUiThread(() -> {
            hold = holdMode;
            continuous = cont;
            stopRequested = false;
            holdResumes = 0;
            committed.setLength(0);
            current = "";
            cancelEndTimer();
            lastActivity = SystemClock.elapsedRealtime();
            stopMic();

            // Feeding our own microphone capture needs Android 13+, and is skipped
            // once it has been found unsupported.
            if (Build.VERSION.SDK_INT >= 33 && !"unsupported".equals(audioSourceState())) {
                mic = new MicStream();
                if (!mic.start()) mic = null;
            }
            // With our own capture the first run replays from the current sequence number; without
            // it the value is not used.
            replayFrom = (mic != null) ? mic.seq() : 0L;
            if (mic != null) {
                // Our capture already records, so the UI may show listening now.
                emit(id, "ready", null, null, null);
            }

            attempt(id, list, 0, language, 0);
            call.resolve(new JSObject().put("candidates", list.size()));
        });
    }

    private SpeechRecognizer create(Object candidate) {
        if (candidate == null) {
            return SpeechRecognizer.createSpeechRecognizer(getContext());
        }
        // The SDK check repeats the one in onDeviceAvailable so the on-device factory call is
        // never reached below Android 13.
        if ("on-device".equals(candidate) && Build.VERSION.SDK_INT >= 33) {
            return SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
        }
        return SpeechRecognizer.createSpeechRecognizer(getContext(), (ComponentName) candidate);
    }

    private void destroyRecognizer() {
        if (recognizer != null) {
            try { recognizer.cancel(); } catch (Exception ignored) {}
            try { recognizer.destroy(); } catch (Exception ignored) {}
            recognizer = null;
        }
    }

    // ------------------------------------------------------------------
    // Events
    // ------------------------------------------------------------------
    private void emit(int id, String type, String text, String code, String detail) {
        // Every emit is dropped once session has moved on, which is how finish, cancel and pause
        // silence callbacks from an earlier recognizer.
        if (id != session) return; // a late callback from an old run
        JSObject e = new JSObject();
        e.put("type", type);
        if (text != null) e.put("text", text);
        if (code != null) e.put("code", code);
        if (detail != null) e.put("detail", detail);
        notifyListeners("speech", e);
    }

    private void cancelEndTimer() {
        if (endTimer != null) {
            handler.removeCallbacks(endTimer);
            endTimer = null;
        }
    }

    // Ends the turn after a stretch of silence, unless holding or already stopping.
    // The wait depends on whether anything was heard and on `continuous`.
    private void armEndTimer(final int id) {
        // After stop the 3 s fallback stays armed.
        if (stopRequested) return;
        cancelEndTimer();
        if (hold) return;

        // The remaining wait is the full silence span minus the time already passed since the last
        // activity. Example: text heard, not continuous, last activity 500 ms ago gives 2000 - 500
        // = 1500 ms; a negative result fires at once.
        long ms = text().isEmpty() ? NO_SPEECH_MS
                : continuous ? SILENCE_CONTINUOUS_MS
                : SILENCE_AFTER_SPEECH_MS;
        ms -= SystemClock.elapsedRealtime() - lastActivity;
        // The timer clears its own field before ending the turn, so cancelEndTimer later does not
        // remove a callback that has already run.
        endTimer = () -> { endTimer = null; requestEnd(id); };
        handler.postDelayed(endTimer, Math.max(0, ms));
    }

    // Restarts the silence measurement from now.
    private void activity() {
        lastActivity = SystemClock.elapsedRealtime();
    }

    private static final long NO_SPEECH_MS = 8000L;
    private static final long SILENCE_AFTER_SPEECH_MS = 2_000L;
    private static final long SILENCE_CONTINUOUS_MS  = 3_000L;

    // A silence error this soon after starting counts as an instant failure and is retried.
    private static final long INSTANT_FAIL_MS = 1_500L;

    // Peak loudness above which our capture is known to carry sound.
    private static final int LOUD = 1000;

    private void requestEnd(int id) {
        // stopRequested stays true once the turn has ended, been cancelled or paused.
        if (id != session || stopRequested) return;
        stopRequested = true;
        cancelEndTimer();
        if (recognizer == null) {
            complete(id);
            return;
        }
        try {
            recognizer.stopListening();
        } catch (Exception e) {
            complete(id);
            return;
        }
        // Finish anyway if the recognizer never delivers its results.
        endTimer = () -> { endTimer = null; complete(id); };
        // Fallback of 3 seconds after stopListening.
        handler.postDelayed(endTimer, 3000L);
    }

    private void complete(int id) {
        // Both paths call finish, which bumps session, so whichever arrives second returns here.
        if (id != session) return; // the End timer and onResults can both arrive
        commit();
        String all = text();
        if (all.isEmpty()) emit(id, "error", null, "no-speech", null);
        else emit(id, "final", all, null, null);
        finish(id);
    }

    private static final int INSTANT_RETRIES = 2;

    // ------------------------------------------------------------------
    // Rotation
    // ------------------------------------------------------------------
    private void attempt(final int id, final List<Object> list, final int index,
                         final String language, final int retries) {
        attempt(id, list, index, language, retries, false);
    }

    // `resume` restarts listening on the same candidate after a run ended on its
    // own; failures then keep resuming instead of falling over to the next service.
    private void attempt(final int id, final List<Object> list, final int index,
                         final String language, final int retries, final boolean resume) {
        if (id != session) return; // a late callback from an old run
        Object candidate = list.get(index);
        final String name = candidate == null ? "default"
            : candidate instanceof ComponentName ? ((ComponentName) candidate).flattenToShortString()
            : String.valueOf(candidate);

        // A resume reuses the existing recognizer when there is one.
        if (!resume || recognizer == null) {
            destroyRecognizer();
            try {
                recognizer = create(candidate);
            } catch (Exception e) {
                if (resume) complete(id);
                else failOver(id, list, index, language, "create failed: " + name + " " + e.getMessage());
                return;
            }
        }

        commit();
        // Marks where this run's text begins, so finalSegment only replaces what was heard in this
        // run.
        runBase = committed.length();
        closeRunSource();
        runEndSeq = -1L;
        if (mic != null) {
            try {
                // Each run gets a fresh pipe starting at replayFrom, so audio captured between
                // runs is replayed to the new recognizer.
                runSource = mic.openPipe(replayFrom);
                mic.resetLoudness();
            } catch (Exception e) {
                stopMic();
            }
        }

        // The listener captures this local reference; the field may be replaced by a later
        // attempt.
        final SpeechRecognizer recognizer = this.recognizer;
        final boolean viaMic  = runSource != null;

        final boolean[] heard       = {false};  // whether speech was detected in this run
        final boolean[] runEnded    = {false};  // whether results or the end of the segmented session arrived
        final boolean[] gotSegment  = {false};  // whether segment results arrived in this run
        // Segmented sessions are used only while holding, on Android 13+, and until one recognizer
        // has failed with them in this plugin instance.
        final boolean   segmented   = hold && !segmentsUnsupported && Build.VERSION.SDK_INT >= 33;
        final long      started     = SystemClock.elapsedRealtime();

        recognizer.setRecognitionListener(new RecognitionListener() {

            @Override
            public void onReadyForSpeech(Bundle params) {
                if (id != session) return;
                // Once the recognizer is ready it has taken the audio source, so our copy of the
                // descriptor is no longer needed.
                closeRunSource();
                emit(id, resume ? "resumed" : "ready", null, null, null);
                armEndTimer(id);
            }

            @Override
            public void onBeginningOfSpeech() {
                heard[0] = true;
                activity();
                cancelEndTimer();
            }

            @Override
            public void onRmsChanged(float rmsdB) {}

            @Override
            public void onBufferReceived(byte[] buffer) {}

            @Override
            public void onEndOfSpeech() {
                if (viaMic && mic != null && id == session) {
                    runEndSeq = mic.seq();
                }
            }

            @Override
            public void onError(int error) {
                // After onResults or the end of a segmented session, any further error for this
                // run is ignored.
                if (id != session || runEnded[0]) return;

                // A recognizer without segmented-session support fails before hearing anything.
                if (segmented && !heard[0]
                        && !stopRequested
                        && (error == SpeechRecognizer.ERROR_CLIENT
                            || error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                            || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)) {
                    segmentsUnsupported = true;
                    // Retries the same candidate with the same counters; segmented is now false
                    // for the retry.
                    attempt(id, list, index, language, retries, resume);
                    return;
                }

                boolean noSpeech = error == SpeechRecognizer.ERROR_NO_MATCH
                                || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT;

                // The recognizer rejected or ignored our audio source: remember that
                // and retry with its own microphone.
                if (viaMic
                        && !heard[0]
                        && !stopRequested
                        && !"ok".equals(audioSourceState())
                        && (error == SpeechRecognizer.ERROR_AUDIO
                            || error == SpeechRecognizer.ERROR_CLIENT
                            || (noSpeech && mic != null
                                && mic.loudness() > LOUD))) {
                    setAudioSourceState("unsupported");
                    // With mic stopped the retry uses the recognizer's own microphone, and the
                    // saved "unsupported" state skips our capture in later turns.
                    stopMic();
                    attempt(id, list, index, language, retries, resume);
                    return;
                }

                // Errors with no text at all either resume, retry, fail over or end the turn; with
                // text they keep what was heard.
                if (text().isEmpty() && !stopRequested) {
                    if (noSpeech || ((resume || heard[0])
                            && (error == SpeechRecognizer.ERROR_CLIENT
                                || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY))) {
                        resumeHold(id, list, index, language,
                            error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
                        return;
                    }
                    // An immediate no-speech error is retried on the same candidate at most
                    // INSTANT_RETRIES times, with resume off.
                    if (!heard[0] && noSpeech
                            && SystemClock.elapsedRealtime() - started < INSTANT_FAIL_MS
                            && retries < INSTANT_RETRIES) {
                        attempt(id, list, index, language, retries + 1);
                        return;
                    }
                    // Errors that mean this service cannot be used at all.
                    boolean fatal = error == SpeechRecognizer.ERROR_CLIENT
                                 || error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED
                                 || error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                                 || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                                 || error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS;
                    // Failover only happens before any speech and only while a later candidate
                    // exists; otherwise the error is reported.
                    if (fatal && !heard[0] && index + 1 < list.size()) {
                        failOver(id, list, index, language, name + " error " + error);
                        return;
                    }
                    emit(id, "error", null, errorCode(error), name + " error " + error);
                    finish(id);
                    return;
                }

                commit();
                // With text present, holding or a no-speech error keeps the turn going; any other
                // error ends it with the text so far.
                if (hold || noSpeech) ended(id, list, index, language);
                else complete(id);
            }

            @Override
            public void onPartialResults(Bundle b) {
                if (id != session) return;
                String t = first(b);
                if (t == null || t.isEmpty()) return;
                heard[0] = true;
                // Any non-empty result proves the recognizer read our audio, which stops later
                // fallbacks to its own microphone.
                if (viaMic) setAudioSourceState("ok");
                // Only a changed text counts as activity.
                String before = text();
                updateCurrent(t);
                // Recomputing text before and after means a repeated identical partial does not
                // push the silence deadline back.
                if (!text().equals(before)) activity();
                emit(id, "partial", text(), null, null);
                armEndTimer(id);
            }

            @Override
            public void onResults(Bundle b) {
                if (id != session || runEnded[0]) return;
                runEnded[0] = true;
                // Segment results were already committed.
                if (gotSegment[0]) commit();
                else finalSegment(first(b));
                ended(id, list, index, language);
            }

            // Delivered in a segmented session for each finished segment.
            @Override
            public void onSegmentResults(Bundle b) {
                if (id != session || runEnded[0]) return;
                String t = first(b);
                if (t == null || t.isEmpty()) return;
                heard[0]      = true;
                gotSegment[0] = true;
                if (viaMic) setAudioSourceState("ok");
                // A segment result is final for its segment, so it is committed directly and the
                // next segment starts a new run base.
                current = t;
                commit();
                runBase = committed.length();
                activity();
                emit(id, "partial", text(), null, null);
                armEndTimer(id);
            }

            @Override
            public void onEndOfSegmentedSession() {
                if (id != session || runEnded[0]) return;
                runEnded[0] = true;
                commit();
                ended(id, list, index, language);
            }

            @Override
            public void onEvent(int eventType, Bundle params) {}
        });

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName())
            .putExtra("android.speech.extra.DICTATION_MODE", true)
            .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 10_000L)
            .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 10_000L);

        if (segmented) {
            // EXTRA_SEGMENTED_SESSION takes the name of the extra that defines a segment's end,
            // here the complete-silence length.
            intent.putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION,
                RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS);
        }
        if (hold) {
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 60_000L);
        }
        if (viaMic) {
            // The format set here must match what our capture writes: 16-bit PCM, mono, 16000 Hz.
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, runSource);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, MicStream.RATE);
        }

        // Restarts within one turn should not beep.
        if (hold || resume) muteBeeps(true);

        try {
            recognizer.startListening(intent);
        } catch (Exception e) {
            // A failed start while resuming counts as another resume with a recreated recognizer,
            // bounded by MAX_HOLD_RESUMES.
            if (resume) resumeHold(id, list, index, language, true);
            else failOver(id, list, index, language, "start failed: " + name + " " + e.getMessage());
        }
    }

    private void resumeHold(final int id, final List<Object> list, final int index,
                            final String language, final boolean destroyFirst) {
        if (id != session) return;
        // Bounds how often one turn can restart; past 60 resumes the turn completes with what it
        // has.
        if (++holdResumes > MAX_HOLD_RESUMES) {
            complete(id);
            return;
        }
        if (!text().isEmpty()) emit(id, "partial", text(), null, null);
        // The next replay starts where the last run stopped consuming audio, or
        // shortly before now, but never earlier than the previous replay start.
        if (mic != null) {
            long now = mic.seq();
            // Example: replayFrom 100, no end reported, now 180 gives max(100, 155) = 155.
            // replayFrom never moves backwards.
            replayFrom = Math.max(replayFrom, runEndSeq >= 0 ? runEndSeq : now - 25L);
        } else {
            // Without our own capture nothing is recorded until the next run is ready.
            emit(id, "paused", null, null, null);
        }

        if (destroyFirst) destroyRecognizer();
        // A recreated recognizer gets a short delay before it starts.
        handler.postDelayed(() -> attempt(id, list, index, language, 0, true),
            destroyFirst ? 120L : 0L);
    }

    // ------------------------------------------------------------------
    // Keep listening after the end
    // ------------------------------------------------------------------
    private void ended(int id, List<Object> list, int index, String language) {
        // Any run that ends on its own is resumed until stop was requested; only then does the
        // turn complete.
        if (!stopRequested) {
            resumeHold(id, list, index, language, false);
            return;
        }
        complete(id);
    }

    private void failOver(final int id, final List<Object> list, final int index,
                          final String language, final String detail) {
        // Moves to the next candidate with a fresh retry count; after the last one the turn ends
        // as "native-missing".
        if (index + 1 < list.size()) {
            attempt(id, list, index + 1, language, 0);
        } else {
            emit(id, "error", null, "native-missing", detail);
            finish(id);
        }
    }

    private void finish(int id) {
        if (id != session) return;
        emit(id, "end", null, null, null);
        // Incrementing after the "end" event lets that event through the id check in emit, while
        // everything later for this id is ignored.
        session++; // invalidates late callbacks
        stopRequested = true;
        cancelEndTimer();
        destroyRecognizer();
        stopMic();
        // Unmute a little later, unless a new run has started by then.
        handler.postDelayed(() -> { if (recognizer == null) muteBeeps(false); }, 400);
    }

    // ------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------
    private static String first(Bundle b) {
        if (b == null) return null;
        ArrayList<String> m = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the first alternative is used, trimmed; null or empty lists give null.
        return m == null || m.isEmpty() || m.get(0) == null ? null : m.get(0).trim();
    }

    private static String errorCode(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_SERVER:
                return "network";
            case SpeechRecognizer.ERROR_AUDIO:
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "mic-busy";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "no-speech";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "permission";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                return "language-not-supported";
            default: return "native-error";
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Targets whatever session is current; requestEnd returns at once if that turn already
        // finished, was cancelled or is already stopping.
        getActivity().runOnUiThread(() -> { requestEnd(session); call.resolve(); });
    }

    @PluginMethod
    public void setHold(PluginCall call) {
        final boolean h = Boolean.TRUE.equals(call.getBoolean("hold", false));
        getActivity().runOnUiThread(() -> {
            hold = h;
            // Releasing hold lets the silence timer end the turn again.
            if (!hold && recognizer != null) armEndTimer(session);
            call.resolve();
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Ends the turn without a "final" or "end" event; the bumped session drops every later
            // callback.
            session++;
            stopRequested = true;
            cancelEndTimer();
            destroyRecognizer();
            stopMic();
            muteBeeps(false);
            call.resolve();
        });
    }

    @Override
    protected void handleOnPause() {
        // session is bumped even between runs, so a run waiting to be recreated does not start
        // listening after pause.
        session++;
        stopRequested = true;
        cancelEndTimer();
        destroyRecognizer();
        stopMic();
        muteBeeps(false);
    }

    @Override
    protected void handleOnDestroy() {
        session++;
        cancelEndTimer();
        destroyRecognizer();
        stopMic();
        muteBeeps(false);
    }
}
