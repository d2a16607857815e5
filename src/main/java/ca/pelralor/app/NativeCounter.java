/*
 * Reports an app view as a small JSON POST without blocking the caller. trackView hands each send
 * to one background daemon thread, with room for one running and four waiting sends; any call
 * beyond that gets an already completed false. sendView builds the payload, posts it with short
 * timeouts and no redirects, and reports true only for a 204 reply.
 */
package ca.pelralor.app;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class NativeCounter {
  private static final String ENDPOINT = "https://webcounter.ca/api/collect";
  /**
   * Queue capacity 4 with AbortPolicy makes overflow throw RejectedExecutionException instead of
   * blocking. Example: with one send running and four queued, a sixth call returns false at once.
   * The daemon thread never keeps the process alive.
   */
  private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(
    1,
    1,
    0L,
    TimeUnit.MILLISECONDS,
    new ArrayBlockingQueue<>(4),
    runnable -> {
      Thread thread = new Thread(runnable, "pelralor-counter");
      thread.setDaemon(true);
      return thread;
    },
    new ThreadPoolExecutor.AbortPolicy()
  );

  private NativeCounter() {}

  public static Future<Boolean> trackView(String userAgent, String locale) {
    try {
      // sendView turns every exception into false, so the future completes normally rather than
      // failing.
      return WORKER.submit(() -> sendView(userAgent, locale));
    } catch (RejectedExecutionException exception) {
      return CompletableFuture.completedFuture(false);
    }
  }

  private static boolean sendView(String userAgent, String locale) {
    HttpURLConnection connection = null;
    try {
      // Only 1 to 64 letters, digits and hyphens are accepted, so the value can go into the JSON
      // without escaping: "en-CA" is kept, while "en_CA" or null becomes "und".
      String language = locale != null && locale.matches("[A-Za-z0-9-]{1,64}") ? locale : "und";
      String payload = "{\"s\":\"YOUR_SITE_ID\",\"t\":\"pageview\"," +
        "\"p\":\"/android/app\",\"d\":\"Pelralor for Android\",\"l\":\"" + language + "\"}";
      byte[] body = payload.getBytes(StandardCharsets.UTF_8);
      // A system property, when set, replaces the default endpoint.
      connection = (HttpURLConnection) new URL(System.getProperty("pelralor.counterEndpoint", ENDPOINT)).openConnection();
      connection.setRequestMethod("POST");
      // Each timeout bounds how long a stalled send holds the single worker thread while later
      // counts wait in the queue.
      connection.setConnectTimeout(5_000);
      connection.setReadTimeout(5_000);
      // A redirect is not followed; the 3xx code then counts as failure.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
      connection.setRequestProperty("Referer", "https://app-site.example/");
      connection.setRequestProperty("User-Agent", userAgent);
      connection.setRequestProperty("Cookie", "");
      // The body length is fixed, so the request carries a Content-Length and is not buffered
      // first.
      connection.setFixedLengthStreamingMode(body.length);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body);
      }
      // Only 204 counts as success; even a 200 returns false.
      return connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT;
    } catch (Exception exception) {
      return false;
    } finally {
      // Runs on both success and failure, including after a bad endpoint URL, because connection
      // stays null until opening succeeds.
      if (connection != null) connection.disconnect();
    }
  }
}
