package com.dev.app.cheb.azzdin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/*
 * What Android does for the app's services, done under Robolectric: a bind to the playback or the cache
 * service gets the real service's binder, and a started service is created once and handed each intent
 * (an IntentService then works on its own thread). Build one per test, before the first screen starts.
 */
final class AppHost {
  // The bindable services, each with the actions of the intents the screens bind it with (null: none).
  private static final String[][] BOUND = {
      { "com.dev.app.cheb.azzdin.AudioService", "com.dev.app.cheb.azzdin.audio.action.START", "com.dev.app.cheb.azzdin.audio.action.PLAY" },
      { "com.dev.app.cheb.azzdin.AudioCacheService", null } };

  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowApplication shadowApp = shadowOf(app);
  private final Map<String, Service> services = new LinkedHashMap<>();
  private int startId;
  private long lastStep = System.currentTimeMillis();

  AppHost() {
    for (String[] bound : BOUND) {
      for (int i = 1; i < bound.length; i++) {
        Intent intent = new Intent(bound[i]).setClassName(app, bound[0]);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(bound[0]).onBind(intent));
      }
    }
  }

  /** Starts the stand-in server; while another test run on this machine holds its port, waits for it (up to 2 min). */
  static StubServer startStub() throws InterruptedException {
    long end = System.currentTimeMillis() + 120000;
    while (true) {
      try {
        return StubServer.start();
      } catch (IllegalStateException e) {
        if (System.currentTimeMillis() > end) throw e;
        Thread.sleep(200);
      }
    }
  }

  /** Starts the stand-in server on any free port, for tests that name its URLs through url() alone. */
  static StubServer startStubOnAnyPort() {
    String port = System.getProperty("stub.port");
    System.setProperty("stub.port", "0");
    try {
      return StubServer.start();
    } finally {
      if (port == null) System.clearProperty("stub.port"); else System.setProperty("stub.port", port);
    }
  }

  /** Lets a background task run and its result reach the main thread; fails after 20 s. */
  static void await(AsyncTask<?, ?, ?> task) throws InterruptedException {
    for (int i = 0; task.getStatus() != AsyncTask.Status.FINISHED; i++) {
      if (i == 2000) throw new AssertionError("the task did not finish in 20 s");
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** The running instance of a service, created when first needed. */
  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> type) {
    return (T) service(type.getName());
  }

  private Service service(String name) {
    Service service = services.get(name);
    if (service == null) {
      try {
        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      services.put(name, service);
    }
    return service;
  }

  /** Ends every service the app started, as Android does when the app ends; an IntentService's thread ends too. */
  void destroy() {
    for (Service service : services.values()) service.onDestroy();
  }

  /**
   * Lets the app work (main looper, started services, background threads) until done holds; fails after
   * 10 s.
   */
  void runUntil(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10000;
    while (!step(done)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in 10 s");
    }
  }

  /** Lets the app work for the given time. */
  void run(long millis) {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) step(() -> false);
  }

  private static boolean isBind(Intent intent) {
    for (String[] bound : BOUND) {
      if (bound[0].equals(intent.getComponent().getClassName()) && Objects.equals(bound[1], intent.getAction())) {
        return true;
      }
    }
    return false;
  }

  private boolean step(BooleanSupplier done) {
    for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
      // Robolectric queues a bind's intent too: the screens bind the player with START and the cache
      // with no action, which no start to those services uses.
      ComponentName component = intent.getComponent();
      if (component != null && !isBind(intent)) {
        service(component.getClassName()).onStartCommand(intent, 0, ++startId);
      }
    }
    // The app's clock follows the real one, so its timers (progress, blink, playback) move.
    long now = System.currentTimeMillis();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep));
    lastStep = now;
    if (done.getAsBoolean()) return true;
    try {
      Thread.sleep(10);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return false;
  }
}
