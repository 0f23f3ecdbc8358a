/*
 * Exercises the TripPacketTts plugin end to end under Robolectric, using the same path the web
 * layer uses. Before each test a fresh MainActivity is built. Calls are posted as JSON through the
 * WebView's androidBridge interface, and replies are read back from the last JavaScript the bridge
 * evaluated. send numbers callback ids from a per-test counter, and reply pumps the main looper
 * until that id appears, so a test can hold one call open while it sends others. The engine is
 * Robolectric's TextToSpeech shadow, which engineUp brings up, and audio downloads go to a
 * loopback HttpServer that stopServer closes.
 */
package com.norrario.trippacket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Drives the plugin the way the app does: MainActivity starts, and the web layer's JSON goes through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class TripPacketTtsPluginTest {
  /**
   * Rebuilt by start for every test; helpers use its bridge, its WebView and its external files
   * directory.
   */
  private ActivityController<MainActivity> controller;
  private WebView webView;
  /**
   * Makes callback ids unique within a test, so the first send is "cb1" and the next is "cb2".
   */
  private int callbacks;
  /**
   * Stays null unless serve ran in this test.
   */
  private HttpServer server;

  @Before
  public void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    webView = controller.get().getBridge().getWebView();
  }

  @After
  public void stopServer() {
    // A delay of 0 closes the server at once, so the next test can bind a new ephemeral port.
    if (server != null) server.stop(0);
  }

  private String send(String method, String options) {
    String id = "cb" + (++callbacks);
    // The object registered as "androidBridge" is Capacitor's MessageHandler, and postMessage is
    // the entry point the web page calls.
    MessageHandler web = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    // The options are spliced in as raw text, so callers must pass valid JSON such as "{}".
    web.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"TripPacketTts\","
        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return id;
  }

  /** Runs the main looper a task at a time until the reply to the given call has been handed to the web layer. */
  private JSONObject reply(String id) throws Exception {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // The deadline is 10 seconds of wall-clock time. While the looper is idle the loop sleeps 5 ms
    // so the plugin's background threads can post their results.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
      if (main.isIdle()) Thread.sleep(5); else main.runOneTask();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
        // The evaluated script passes the reply object as a call argument, so the text between the
        // first '(' and the last ')' is parsed as that object.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
      }
    }
    throw new AssertionError("no reply to " + id);
  }

  private JSONObject call(String method, String options) throws Exception {
    return reply(send(method, options));
  }

  /** The data of a successful reply, or null where the call resolved with none. */
  private JSONObject data(String method, String options) throws Exception {
    JSONObject reply = call(method, options);
    assertTrue(reply.getBoolean("success"));
    return reply.optJSONObject("data");
  }

  private static String error(JSONObject reply) throws Exception {
    assertFalse(reply.getBoolean("success"));
    return reply.getJSONObject("error").getString("message");
  }

  private TextToSpeech engineUp() {
    // This is the engine created while the activity was set up in start.
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // Reporting SUCCESS to the init listener stands in for the engine finishing its start-up.
    // Before this, listVoices yields nothing and speak is rejected.
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    return tts;
  }

  private static void addVoice(String name, Locale locale, int quality) {
    // requiresNetworkConnection is false, and the plugin reports that as "offline": true.
    ShadowTextToSpeech.addVoice(new Voice(name, locale, quality, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
  }

  /** Sends speak and waits, without running the main looper, until the plugin thread has handed the text to the engine. */
  private String speaking(TextToSpeech tts, String text, String moreOptions) throws Exception {
    String id = send("speak", "{\"text\":\"" + text + "\"" + moreOptions + "}");
    // The loop polls for at most 2000 × 5 ms, or 10 s, and never runs the main looper, so the
    // speak reply is still held when this returns.
    for (int i = 0; i < 2000 && !text.equals(shadowOf(tts).getLastSpokenText()); i++) Thread.sleep(5);
    assertEquals(text, shadowOf(tts).getLastSpokenText());
    return id;
  }

  private File externalFile(String path) {
    // The pushed trip file and the audio directory both sit under this root.
    return new File(controller.get().getExternalFilesDir(null), path);
  }

  @Test
  public void startRegistersThePluginAndDestroyShutsTheEngineDown() throws Exception {
    assertNotNull(controller.get().getBridge().getPlugin("TripPacketTts"));
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    assertNotNull(tts);
    // A full round trip through the bridge before destroy shows the plugin is live.
    data("stop", "{}");

    controller.destroy();
    assertTrue(shadowOf(tts).isShutdown());
  }

  @Test
  public void listVoicesGivesNoneBeforeTheEngineIsUpThenTheLanguagesVoicesByQualityAndName() throws Exception {
    addVoice("b-voice", Locale.US, Voice.QUALITY_NORMAL);
    addVoice("x-voice", Locale.UK, Voice.QUALITY_VERY_HIGH);
    addVoice("A-voice", new Locale("en", "AU"), Voice.QUALITY_NORMAL);
    addVoice("french", Locale.FRANCE, Voice.QUALITY_VERY_HIGH);
    // With the engine not yet up, no voices come back even though four are registered.
    assertEquals(0, data("listVoices", "{\"language\":\"en-GB\"}").getJSONArray("voices").length());

    engineUp();
    // "EN_gb" matches en-GB despite its case and underscore, and it selects by language, which
    // takes in en-US, en-GB and en-AU but not fr-FR. Order is quality descending and then name
    // ignoring case: x-voice (very high) comes first, then A-voice before b-voice.
    JSONArray voices = data("listVoices", "{\"language\":\"EN_gb\"}").getJSONArray("voices");
    assertEquals(3, voices.length());
    assertEquals("x-voice", voices.getJSONObject(0).getString("name"));
    assertEquals("A-voice", voices.getJSONObject(1).getString("name"));
    assertEquals("b-voice", voices.getJSONObject(2).getString("name"));
    JSONObject first = voices.getJSONObject(0);
    assertEquals("en-GB", first.getString("locale"));
    assertTrue(first.getBoolean("offline"));
    assertEquals(Voice.QUALITY_VERY_HIGH, first.getInt("quality"));

    // An empty language still yields three of the four voices, leaving out the French one.
    assertEquals(3, data("listVoices", "{\"language\":\"\"}").getJSONArray("voices").length());
  }

  @Test
  public void speakAppliesTheNamedVoiceAndClampedRateAndResolvesWhenTheUtteranceIsDone() throws Exception {
    addVoice("guide", Locale.UK, Voice.QUALITY_HIGH);
    TextToSpeech tts = engineUp();
    String id = speaking(tts, "Turn left", ",\"rate\":2.5,\"voiceName\":\"guide\",\"language\":\"fr-FR\"");
    assertEquals("guide", shadowOf(tts).getCurrentVoice().getName());
    // When the named voice is found, the requested fr-FR is not applied as the language.
    assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
    // The engine's private params bundle is read by reflection. setSpeechRate stores the rate
    // there as rate × 100, so 2.5 clamped to 1.6 reads back as 160.
    Bundle engineParams = ReflectionHelpers.getField(tts, "mParams");
    assertEquals(160, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    assertNotNull(ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
    // Pumping the looper lets the held speak call resolve.
    assertTrue(reply(id).getBoolean("success"));
  }

  @Test
  public void speakResolvesBlankTextAtOnceAndRejectsBeforeTheEngineIsUpOrWhenItRefusesTheUtterance() throws Exception {
    // Blank text resolves at once, even before the engine is up.
    data("speak", "{\"text\":\"   \"}");
    assertEquals("TTS engine not ready yet", error(call("speak", "{\"text\":\"Hello\"}")));
    // After shutdown the engine's speak call fails, and that failure produces the refusal message.
    engineUp().shutdown();
    assertEquals("TTS engine refused the utterance", error(call("speak", "{\"text\":\"Hello\"}")));
  }

  @Test
  public void speakFallsBackToTheLanguageWhenNoVoiceHasTheExactNameAndClampsASlowRate() throws Exception {
    addVoice("guide", Locale.UK, Voice.QUALITY_HIGH);
    TextToSpeech tts = engineUp();
    // Voice names match case-sensitively, so "Guide" misses "guide". No voice is set, and fr-FR
    // becomes the language. Rate 0.1 is raised to 0.6, which is stored as 60.
    String id = speaking(tts, "Bonjour", ",\"voiceName\":\"Guide\",\"language\":\"fr-FR\",\"rate\":0.1");
    assertNull(shadowOf(tts).getCurrentVoice());
    assertEquals(Locale.FRANCE, shadowOf(tts).getCurrentLanguage());
    Bundle engineParams = ReflectionHelpers.getField(tts, "mParams");
    assertEquals(60, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    assertTrue(reply(id).getBoolean("success"));
  }

  @Test
  public void aLaterSpeakResolvesTheHeldOneWithAFreshUtteranceId() throws Exception {
    TextToSpeech tts = engineUp();
    String held = speaking(tts, "One", "");
    String firstUtterance = ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);
    String later = speaking(tts, "Two", "");
    // Each utterance gets its own id, and sending "Two" resolves the still-open "One" call.
    assertNotEquals(firstUtterance, ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
    assertTrue(reply(held).getBoolean("success"));
    assertTrue(reply(later).getBoolean("success"));
  }

  @Test
  public void stopStopsTheEngineAndResolvesTheHeldSpeak() throws Exception {
    TextToSpeech tts = engineUp();
    String held = speaking(tts, "One", "");
    String stop = send("stop", "{}");
    // Stopping resolves the held speak as well as the stop call itself.
    assertTrue(reply(held).getBoolean("success"));
    assertTrue(reply(stop).getBoolean("success"));
    assertTrue(shadowOf(tts).isStopped());
  }

  @Test
  public void consumePushedTripGivesTheFileOnceThenNothing() throws Exception {
    File trip = externalFile("pushed_trip.planmytrip.json");
    Files.write(trip.toPath(), "{\"trip\":\"Oslo\"}".getBytes(StandardCharsets.UTF_8));
    JSONObject data = data("consumePushedTrip", "{}");
    assertTrue(data.getBoolean("found"));
    assertEquals("{\"trip\":\"Oslo\"}", data.getString("json"));
    // The file is deleted on read, so the second call finds nothing.
    assertFalse(trip.exists());
    assertFalse(data("consumePushedTrip", "{}").getBoolean("found"));
  }

  private String serve(int status, byte[] body) throws Exception {
    // Port 0 asks the OS for a free ephemeral port on loopback.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // The body length is sent as Content-Length. A 404 carries an empty body of length 0.
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    // The context "/" answers every path, so the path "/audio.mp3" only gives the URL a file-like
    // ending.
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/audio.mp3";
  }

  @Test
  public void downloadOfflineAudioSavesTheBodyUnderTheSafeNameAndResolveFindsIt() throws Exception {
    byte[] body = new byte[3000];
    // A fixed seed keeps the 3000-byte body the same on every run.
    new Random(7).nextBytes(body);
    String url = serve(200, body);
    JSONObject data = data("downloadOfflineAudio", "{\"url\":\"" + url + "\",\"fileName\":\"day 1/intro?.mp3\"}");
    // The space, the slash and the question mark in "day 1/intro?.mp3" each become "_", which
    // gives "day_1_intro_.mp3" under audio/.
    File saved = externalFile("audio/day_1_intro_.mp3");
    assertTrue(data.getBoolean("exists"));
    assertEquals(saved.getAbsolutePath(), data.getString("filePath"));
    assertEquals(3000, data.getLong("sizeBytes"));
    assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
    // No ".part" temporary file is left behind once the download completes.
    assertFalse(externalFile("audio/day_1_intro_.mp3.part").exists());

    JSONObject found = data("resolveOfflineAudio", "{\"fileName\":\"day 1/intro?.mp3\"}");
    assertTrue(found.getBoolean("exists"));
    assertEquals(saved.getAbsolutePath(), found.getString("filePath"));
    assertEquals(3000, found.getLong("sizeBytes"));
  }

  @Test
  public void downloadOfflineAudioRejectsABadUrlOrNameAndANon2xxAnswer() throws Exception {
    String url = serve(404, new byte[0]);
    // Only an http(s) URL with a non-empty name is accepted. The ftp scheme and the empty name
    // both fail before any request is made.
    assertEquals("Invalid audio URL or filename", error(call("downloadOfflineAudio", "{\"url\":\"ftp://x/a.mp3\",\"fileName\":\"a.mp3\"}")));
    assertEquals("Invalid audio URL or filename", error(call("downloadOfflineAudio", "{\"url\":\"" + url + "\",\"fileName\":\"\"}")));
    assertEquals("Download failed with HTTP 404", error(call("downloadOfflineAudio", "{\"url\":\"" + url + "\",\"fileName\":\"a.mp3\"}")));
    // A failed download leaves no file under the target name.
    assertFalse(externalFile("audio/a.mp3").exists());
  }

  @Test
  public void resolveOfflineAudioCountsOnlyFilesOver1024Bytes() throws Exception {
    externalFile("audio").mkdirs();
    // A file of exactly 1024 bytes reads as missing, because the size must exceed 1024.
    Files.write(externalFile("audio/small.mp3").toPath(), new byte[1024]);
    assertFalse(data("resolveOfflineAudio", "{\"fileName\":\"small.mp3\"}").getBoolean("exists"));
    assertFalse(data("resolveOfflineAudio", "{\"fileName\":\"\"}").getBoolean("exists"));
  }
}
