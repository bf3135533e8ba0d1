package com.dev.app.cheb.azzdin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/*
 * Fetches the Shoutcast v1 status page (scheme://host:port/7.html) of a live stream's URL.
 * On failure the listener gets onError(url, code), then onResult(ShoutcastInfo.empty()):
 * -1 the page is not a status body, -2 an I/O error, -3 the URL is unusable, or else the HTTP
 * status when it is not 200.
 * A cancelled task calls back nothing.
 */
public class HtmlFetchTask extends TrackInfoTask<String, ShoutcastInfo> {
  public interface ResultListener {
    void onResult(ShoutcastInfo info);

    void onError(String url, int code);
  }

  private static final int NOT_STATUS_PAGE = -1;
  private static final int IO_ERROR = -2;
  private static final int BAD_URL = -3;
  private static final int TIMEOUT_MS = 10000;
  private static final int MAX_CHARS = 4096;
  // A v1 server sends its stream instead of the page to agents that are not browsers.
  private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

  private final ResultListener listener;
  private String url;
  private int error;

  public HtmlFetchTask(ResultListener listener) {
    this.listener = listener;
  }

  @Override
  protected ShoutcastInfo doInBackground(String... urls) {
    url = urls[0];
    URL page;
    try {
      URL stream = new URL(url);
      String scheme = stream.getProtocol();
      if (!("http".equals(scheme) || "https".equals(scheme)) || stream.getHost().isEmpty()) {
        error = BAD_URL;
        return null;
      }
      page = new URL(scheme, stream.getHost(), stream.getPort(), "/7.html");
    } catch (MalformedURLException e) {
      error = BAD_URL;
      return null;
    }
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) page.openConnection();
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      connection.setRequestProperty("User-Agent", USER_AGENT);
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        error = code;
        return null;
      }
      char[] text = new char[MAX_CHARS];
      int length = 0;
      try (InputStream in = connection.getInputStream(); Reader reader = new InputStreamReader(in, "UTF-8")) {
        for (int n; length < MAX_CHARS && (n = reader.read(text, length, MAX_CHARS - length)) > 0; ) {
          length += n;
        }
      }
      ShoutcastInfo info = ShoutcastInfo.parse(new String(text, 0, length));
      if (info == null) {
        error = NOT_STATUS_PAGE;
      }
      return info;
    } catch (IOException e) {
      error = IO_ERROR;
      return null;
    } catch (IllegalArgumentException e) {
      // e.g. a port out of range
      error = BAD_URL;
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onPostExecute(ShoutcastInfo info) {
    if (info == null) {
      listener.onError(url, error);
      info = ShoutcastInfo.empty();
    }
    listener.onResult(info);
  }
}
