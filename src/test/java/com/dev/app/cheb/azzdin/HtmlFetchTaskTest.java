package com.dev.app.cheb.azzdin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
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
  public void readsTheStationPageOfAStream() throws Exception {
    StubServer stub = AppHost.startStubOnAnyPort();
    try {
      AppHost.await(new HtmlFetchTask(listener).execute(stub.url("/stream")));
    } finally {
      stub.stop();
    }
    assertEquals(1, calls.size());
    ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
    assertEquals(3, info.currentListeners);
    assertEquals(1, info.status);
    assertEquals(12, info.peakListeners);
    assertEquals(100, info.maxListeners);
    assertEquals(2, info.uniqueListeners);
    assertEquals(128, info.bitrate);
    assertEquals("Stub Artist - Stub Song", info.getSongTitle());
  }

  @Test
  public void aSongTitleMayHoldCommas() {
    assertEquals("Artist, Song, Live", ShoutcastInfo.parse("<html><body>1,1,1,1,1,64,Artist, Song, Live</body></html>").getSongTitle());
  }

  @Test
  public void aPageThatIsNotAStatusBodyGivesMinusOne() throws Exception {
    final String[] agent = new String[1];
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
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    try {
      run(url);
    } finally {
      server.stop(0);
    }
    assertEquals(url, calls.get(0));
    assertEquals(-1, calls.get(1));
    assertSame(ShoutcastInfo.empty(), calls.get(2));
    assertTrue(agent[0].startsWith("Mozilla/"));
  }

  @Test
  public void anUnusableUrlGivesMinusThree() throws Exception {
    run("stream");
    assertEquals("stream", calls.get(0));
    assertEquals(-3, calls.get(1));
    assertSame(ShoutcastInfo.empty(), calls.get(2));
  }

  @Test
  public void aServerThatIsDownGivesAPassingCodeThenEmpty() throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    run("http://127.0.0.1:" + port + "/stream");
    int code = (Integer) calls.get(1);
    assertNotEquals(-1, code);
    assertNotEquals(-3, code);
    assertSame(ShoutcastInfo.empty(), calls.get(2));
  }

  @Test
  public void aCancelledTaskCallsNothingBack() throws Exception {
    HtmlFetchTask task = new HtmlFetchTask(listener);
    task.execute("stream");
    task.cancel(true);
    AppHost.await(task);
    assertTrue(calls.isEmpty());
  }

  private void run(String url) throws InterruptedException {
    AppHost.await(new HtmlFetchTask(listener).execute(url));
    assertEquals(3, calls.size());
  }
}
