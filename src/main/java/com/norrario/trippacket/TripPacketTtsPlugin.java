/*
 * Gives the web layer access to Android text-to-speech, a one-time pickup of a pushed trip file,
 * and an on-device cache of audio files. load() creates the speech engine and a progress listener,
 * and onInit sets ready once the engine is up; listVoices and speak check that flag before they
 * use the engine. speak keeps its call open in pendingCall, keyed by a random utterance id. That
 * call is settled by the listener when the utterance is done or fails, at once when the engine
 * refuses it, or earlier by a later speak or by stop; all of these touch the two pending fields
 * while holding this object's monitor. The file methods work in the app's external files
 * directory, with audio kept in an "audio" subfolder that downloadOfflineAudio fills and
 * resolveOfflineAudio checks.
 */
package com.norrario.trippacket;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

@CapacitorPlugin(name = "TripPacketTts")
public class TripPacketTtsPlugin extends Plugin implements TextToSpeech.OnInitListener {
  private TextToSpeech tts;
  /**
   * Stays false until onInit reports success, so right after load() speak rejects and listVoices
   * returns an empty list.
   */
  private boolean ready = false;

  /**
   * At most one speak call is held at a time, and every path that resolves it also clears it, so
   * it is resolved only once.
   */
  private PluginCall pendingCall = null;
  private String pendingUtteranceId = null;

  @Override
  public void load() {
    // Engine start-up is asynchronous: this returns before onInit runs.
    tts = new TextToSpeech(getContext(), this);

    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override public void onStart(String utteranceId) {
      }

      @Override public void onDone(String utteranceId) {
        resolveIfMatching(utteranceId);
      }

      // A failed utterance resolves rather than rejects, so the caller waiting on speak is still
      // released.
      @Override public void onError(String utteranceId) {
        resolveIfMatching(utteranceId);
      }
    });
  }

  /**
   * Runs under the same lock as speak and stop. If speak A is replaced by speak B, A's late
   * callbacks carry A's id, which no longer matches, so they return without touching B's call.
   */
  private synchronized void resolveIfMatching(String utteranceId) {
    if (pendingCall == null) return;
    if (utteranceId == null) return;
    if (!utteranceId.equals(pendingUtteranceId)) return;

    // The fields are cleared before resolving, so if both onDone and onError arrive for the same
    // id, only the first one resolves the call.
    PluginCall c = pendingCall;
    pendingCall = null;
    pendingUtteranceId = null;

    c.resolve(); // end of narration
  }

  @Override
  public void onInit(int status) {
    if (status == TextToSpeech.SUCCESS && tts != null) {
      tts.setLanguage(Locale.US);
      ready = true;
    }
  }

  @PluginMethod
  public void listVoices(PluginCall call) {
    String rawLang = call.getString("language", "en");
    // Only the primary language subtag is kept. For example, "en-GB" or "EN_gb" becomes "en", and
    // null or empty falls back to "en".
    final String targetLang =
      (rawLang == null || rawLang.isEmpty())
        ? "en"
        : rawLang.split("[-_]")[0].toLowerCase(Locale.ROOT);

    JSArray arr = new JSArray();

    if (!ready || tts == null) {
      JSObject ret = new JSObject();
      ret.put("voices", arr);
      call.resolve(ret);
      return;
    }

    try {
      Set<Voice> voices = tts.getVoices();
      if (voices != null) {
        List<Voice> filtered = new ArrayList<>();

        for (Voice v : voices) {
          if (v.getLocale() == null) {
            continue;
          }

          if (targetLang.equalsIgnoreCase(v.getLocale().getLanguage())) {
            filtered.add(v);
          }
        }

        // Prefer higher quality first.
        Collections.sort(filtered, new Comparator<Voice>() {
          @Override
          public int compare(Voice a, Voice b) {
            // The arguments are swapped so that higher quality sorts first; equal quality falls
            // back to a case-insensitive name order.
            int qCmp = Integer.compare(b.getQuality(), a.getQuality());
            if (qCmp != 0) {
              return qCmp;
            }

            return a.getName().compareToIgnoreCase(b.getName());
          }
        });

        for (Voice v : filtered) {
          JSObject obj = new JSObject();
          obj.put("name", v.getName());
          obj.put("locale", v.getLocale().toLanguageTag());
          obj.put("offline", !v.isNetworkConnectionRequired());
          obj.put("quality", v.getQuality());
          arr.put(obj);
        }
      }
    } catch (Exception ignored) {}

    // If the engine throws partway through, this resolves with whatever was added to arr before
    // the failure, possibly nothing.
    JSObject ret = new JSObject();
    ret.put("voices", arr);
    call.resolve(ret);
  }

  @PluginMethod
  public void speak(PluginCall call) {
    String text = call.getString("text", "");
    Float rate = call.getFloat("rate", 1.0f);
    String voiceName = call.getString("voiceName", "");
    String language = call.getString("language", "en-US");

    // IMPORTANT: empty text should not hang the caller
    if (text == null || text.trim().isEmpty()) {
      // Empty or whitespace-only text resolves at once instead of waiting for an utterance
      // callback that would never come.
      call.resolve();
      return;
    }

    if (!ready || tts == null) {
      call.reject("TTS engine not ready yet");
      return;
    }

    synchronized (this) {
      // If something is already pending, resolve it so we don't leak a hanging call
      if (pendingCall != null) {
        // A held call that is replaced is resolved as finished rather than rejected.
        pendingCall.resolve();
        pendingCall = null;
        pendingUtteranceId = null;
      }

      // Stop any current speech
      tts.stop();

      // Only an exact, case-sensitive name match applies a voice; otherwise the language tag is
      // used below.
      boolean voiceApplied = false;

      if (voiceName != null && !voiceName.trim().isEmpty()) {
        try {
          Set<Voice> voices = tts.getVoices();
          if (voices != null) {
            for (Voice v : voices) {
              if (voiceName.equals(v.getName())) {
                tts.setVoice(v);
                voiceApplied = true;
                break;
              }
            }
          }
        } catch (Exception ignored) {
          // Fall back to language if exact voice lookup fails.
        }
      }

      // The language is set only when no named voice was applied, so a chosen voice is not
      // overridden by its locale.
      if (!voiceApplied && language != null && !language.trim().isEmpty()) {
        try {
          tts.setLanguage(Locale.forLanguageTag(language));
        } catch (Exception ignored) {
          // If language setting fails, keep the current language.
        }
      }

      // Clamp the speech rate to 0.6..1.6.
      float safeRate = Math.max(0.6f, Math.min(1.6f, rate != null ? rate : 1.0f));

      // The rate comes from the clamp above. For example, 2.0 becomes 1.6, 0.3 becomes 0.6, and a
      // missing rate uses 1.0.
      tts.setSpeechRate(safeRate);

      // The fresh id lets resolveIfMatching tell this utterance apart from earlier ones.
      String uid = UUID.randomUUID().toString();

      // Hold the call until utterance completes
      pendingCall = call;
      // Set while holding the lock, so a listener callback fired by the speak below has to wait
      // and then sees this id.
      pendingUtteranceId = uid;

      Bundle params = new Bundle();
      params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, uid);

      // QUEUE_FLUSH = interrupt previous
      if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, uid) == TextToSpeech.ERROR) {
        // A refused utterance gets no callback, so the held call is released here.
        pendingCall = null;
        pendingUtteranceId = null;
        call.reject("TTS engine refused the utterance");
      }
    }
  }

  @PluginMethod
  public void consumePushedTrip(PluginCall call) {
    JSObject ret = new JSObject();
    try {
      File dir = getContext().getExternalFilesDir(null);
      // The inbox is a single fixed file name under the external files directory.
      File inbox = (dir == null) ? null : new File(dir, "pushed_trip.planmytrip.json");
      if (inbox == null || !inbox.exists() || !inbox.isFile() || !inbox.canRead()) {
        ret.put("found", false);
        call.resolve(ret);
        return;
      }

      // The buffer is sized once from the file length cast to int.
      byte[] bytes = new byte[(int) inbox.length()];
      try (FileInputStream fis = new FileInputStream(inbox)) {
        int offset = 0;
        // A single read may return fewer bytes than asked, so this loops until the buffer is full
        // or the stream ends.
        while (offset < bytes.length) {
          int read = fis.read(bytes, offset, bytes.length - offset);
          if (read < 0) {
            break;
          }
          offset += read;
        }
      }

      String json = new String(bytes, StandardCharsets.UTF_8);
      // The file is deleted after reading so that the same trip is returned only once; later calls
      // report found false.
      inbox.delete();

      ret.put("found", true);
      ret.put("json", json);
      call.resolve(ret);
      return;
    } catch (Exception ignored) {
    }

    // Any exception while reading is reported as nothing found, not as a rejection.
    ret.put("found", false);
    call.resolve(ret);
  }

  @PluginMethod
  public void resolveOfflineAudio(PluginCall call) {
    String requestedFile = call.getString("fileName", "");
    // Every character other than letters, digits, dot, underscore and hyphen becomes an
    // underscore. For example, "day 1/intro.mp3" becomes "day_1_intro.mp3", so no path separator
    // survives.
    String safeFile = requestedFile == null ? "" : requestedFile.replaceAll("[^a-zA-Z0-9._-]", "_");

    JSObject ret = new JSObject();
    try {
      File dir = getContext().getExternalFilesDir(null);
      if (dir == null || safeFile.isEmpty()) {
        ret.put("exists", false);
        call.resolve(ret);
        return;
      }

      File audioDir = new File(dir, "audio");
      File file = new File(audioDir, safeFile);
      // Files of 1024 bytes or less are reported as absent.
      if (file.exists() && file.isFile() && file.length() > 1024) {
        ret.put("exists", true);
        ret.put("filePath", file.getAbsolutePath());
        ret.put("sizeBytes", file.length());
        call.resolve(ret);
        return;
      }
    } catch (Exception ignored) {}

    ret.put("exists", false);
    call.resolve(ret);
  }

  @PluginMethod
  public void downloadOfflineAudio(PluginCall call) {
    String audioUrl = call.getString("url", "");
    String requestedFile = call.getString("fileName", "");
    String safeFile = requestedFile == null ? "" : requestedFile.replaceAll("[^a-zA-Z0-9._-]", "_");

    // The URL is checked only for a leading "http"; anything else is rejected before a thread is
    // started.
    if (audioUrl == null || !audioUrl.startsWith("http") || safeFile.isEmpty()) {
      call.reject("Invalid audio URL or filename");
      return;
    }

    // The network and file work runs on a new thread, and the call is resolved or rejected from
    // that thread.
    new Thread(() -> {
      HttpURLConnection conn = null;
      try {
        File dir = getContext().getExternalFilesDir(null);
        File audioDir = new File(dir, "audio");
        if (!audioDir.exists()) {
          audioDir.mkdirs();
        }

        File outFile = new File(audioDir, safeFile);
        // Data goes to a ".part" file first, so an interrupted download is never left under the
        // final name that resolveOfflineAudio checks.
        File tmpFile = new File(audioDir, safeFile + ".part");

        URL url = new URL(audioUrl);
        conn = (HttpURLConnection) url.openConnection();
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("User-Agent", "TripPacketGuide/1.0");

        int status = conn.getResponseCode();
        // Any status outside 2xx rejects, and the finally block still disconnects.
        if (status < 200 || status >= 300) {
          call.reject("Download failed with HTTP " + status);
          return;
        }

        try (InputStream in = conn.getInputStream();
             FileOutputStream out = new FileOutputStream(tmpFile)) {
          byte[] buffer = new byte[32768];
          int read;
          // The copy stops once read returns 0 or -1.
          while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
          }
        }

        // An existing file of the same name is removed so the rename can put the new download in
        // its place.
        if (outFile.exists()) {
          outFile.delete();
        }
        tmpFile.renameTo(outFile);

        JSObject ret = new JSObject();
        ret.put("exists", true);
        ret.put("filePath", outFile.getAbsolutePath());
        ret.put("sizeBytes", outFile.length());
        call.resolve(ret);
      } catch (Exception e) {
        // Timeouts (15 s to connect, 60 s per read), bad URLs and I/O failures all end up here as
        // a rejection.
        call.reject("Offline audio download error: " + e.getMessage());
      } finally {
        if (conn != null) {
          conn.disconnect();
        }
      }
    }).start();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    synchronized (this) {
      if (tts != null) {
        tts.stop();
      }

      // If a speak() call is waiting, resolve it now so the frontend queue isn't stuck.
      if (pendingCall != null) {
        // A held speak call is resolved as finished, matching what speak does with a replaced
        // call.
        pendingCall.resolve();
        pendingCall = null;
        pendingUtteranceId = null;
      }
    }
    // stop's own call always resolves, even when nothing was speaking.
    call.resolve();
  }

  @Override
  protected void handleOnDestroy() {
    // After shutdown tts is null, so later speak calls reject as not ready and listVoices returns
    // an empty list.
    if (tts != null) {
      tts.stop();
      tts.shutdown();
      tts = null;
    }
    super.handleOnDestroy();
  }
}
