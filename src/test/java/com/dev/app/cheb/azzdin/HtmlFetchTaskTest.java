/*
 * Tests ShoutcastInfo.parse and HtmlFetchTask, whose listener here records every callback in
 * calls: onError adds the URL and then the code, and onResult adds the info. run executes the
 * task, waits for it with AppHost.await, and requires exactly three entries. On failure,
 * therefore, both tests expect onError first and then onResult with the shared
 * ShoutcastInfo.empty() instance.
 */
package com.dev.app.cheb.azzdin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlFetchTaskTest {
  private final List<Object> calls = new ArrayList<>();
  private final HtmlFetchTask.ResultListener listener = new HtmlFetchTask.ResultListener() {
    @Override
    public void onResult(ShoutcastInfo info) {
      calls.add(info);
    }

    @Override
    public void onError(String url, int code) {
      calls.add(url);
      calls.add(code);
    }
  };

  @Test
  public void aSongTitleMayHoldCommas() {
    // The title is everything after the sixth comma, so the commas inside "Artist, Song, Live" are
    // kept.
    assertEquals("Artist, Song, Live", ShoutcastInfo.parse("<html><body>1,1,1,1,1,64,Artist, Song, Live</body></html>").getSongTitle());
  }

  @Test
  public void aPageThatIsNotAStatusBodyGivesMinusOne() throws Exception {
    // A one-element array lets the handler's anonymous class hand the header value back to the
    // test.
    final String[] agent = new String[1];
    // Port 0 picks a free loopback port, read back below with getAddress().getPort().
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/7.html", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        agent[0] = exchange.getRequestHeaders().getFirst("User-Agent");
        byte[] page = "<html><body>Welcome, listener</body></html>".getBytes("UTF-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(page);
        }
      }
    });
    server.start();
    // The task is given /stream, but only /7.html is served, so the request must go to /7.html;
    // the error still reports the URL exactly as given.
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    try {
      run(url);
    } finally {
      server.stop(0);
    }
    assertEquals(url, calls.get(0));
    // A page that answers 200 but holds no status list gives code -1.
    assertEquals(-1, calls.get(1));
    assertSame(ShoutcastInfo.empty(), calls.get(2));
    // The request must carry a User-Agent that starts with "Mozilla/".
    assertTrue(agent[0].startsWith("Mozilla/"));
  }

  @Test
  public void anUnusableUrlGivesMinusThree() throws Exception {
    // A URL with no scheme or host gives code -3, and the URL comes back unchanged.
    run("stream");
    assertEquals("stream", calls.get(0));
    assertEquals(-3, calls.get(1));
    assertSame(ShoutcastInfo.empty(), calls.get(2));
  }

  private void run(String url) throws InterruptedException {
    AppHost.await(new HtmlFetchTask(listener).execute(url));
    assertEquals(3, calls.size());
  }
}
