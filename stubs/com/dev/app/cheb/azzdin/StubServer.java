package com.dev.app.cheb.azzdin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Stand-in for the remote hosts the shipped playlists name: a radio station (its Shoutcast-v1 status page
 * /7.html and its live stream /stream), downloadable tracks (/tracks/<name>; /html is an HTML page) and
 * the remote M3U lists that expandable entries name (/lists/<name>.m3u).
 * Loopback only; port from the system property stub.port (default 8765, 0 = any free port).
 * Run from a shell: java -cp target/classes com.dev.app.cheb.azzdin.StubServer
 */
public class StubServer {
  private static final int FRAME_BYTES = 417;  // one MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, silent
  private static final int FRAMES_PER_SECOND = 38;

  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool();

  private StubServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.setExecutor(executor);
    server.start();
  }

  public static StubServer start() {
    try {
      return new StubServer(Integer.getInteger("stub.port", 8765));
    } catch (IOException e) {
      throw new IllegalStateException("Stub server cannot listen", e);
    }
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public String url(String path) {
    return "http://localhost:" + port() + path;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    try {
      if (path.equals("/7.html")) {
        send(exchange, 200, "text/html", text("<html><body>3,1,12,100,2,128,Stub Artist - Stub Song</body></html>"));
      } else if (path.equals("/stream")) {
        stream(exchange);
      } else if (path.equals("/html")) {
        send(exchange, 200, "text/html", text("<html><body>Not audio</body></html>"));
      } else if (path.startsWith("/tracks/")) {
        send(exchange, 200, "audio/mpeg", frames(FRAMES_PER_SECOND * 2));
      } else if (path.startsWith("/lists/") && path.endsWith(".m3u")) {
        String name = path.substring("/lists/".length(), path.length() - ".m3u".length());
        StringBuilder list = new StringBuilder("#EXTM3U\n");
        for (int i = 1; i <= 3; i++) {
          list.append("#EXTINF:2,").append(name).append(" track ").append(i).append('\n')
              .append(url("/tracks/" + name + "-" + i + ".mp3")).append('\n');
        }
        send(exchange, 200, "audio/x-mpegurl", text(list.toString()));
      } else {
        send(exchange, 404, "text/plain", text("Not found"));
      }
    } finally {
      exchange.close();
    }
  }

  // A live stream: three seconds of silent frames, a tenth of a second at a time, then the end.
  private void stream(HttpExchange exchange) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
    exchange.sendResponseHeaders(200, 0);
    try (OutputStream out = exchange.getResponseBody()) {
      for (int i = 0; i < 30; i++) {
        out.write(frames(FRAMES_PER_SECOND / 10));
        out.flush();
        Thread.sleep(100);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static byte[] frames(int count) {
    byte[] bytes = new byte[FRAME_BYTES * count];
    for (int i = 0; i < count; i++) {
      bytes[i * FRAME_BYTES] = (byte) 0xFF;
      bytes[i * FRAME_BYTES + 1] = (byte) 0xFB;
      bytes[i * FRAME_BYTES + 2] = (byte) 0x90;
      bytes[i * FRAME_BYTES + 3] = (byte) 0xC0;
    }
    return bytes;
  }

  private static byte[] text(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  public static void main(String[] args) throws InterruptedException {
    StubServer stub = start();
    System.out.println("Stub server on " + stub.url("/"));
    Thread.currentThread().join();
  }
}
