package com.dev.app.cheb.azzdin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/*
 * Runs a playlist screen the way the device would: the stand-in server is up, binding the player
 * and the cache service gives their real binders, and pump() lets the app work until it is idle:
 * started services (player, cache, playlist manager, downloader...) get their intents, each
 * IntentService's worker takes its queue in order, background tasks finish on their thread and the
 * main looper is drained. Asset descriptors are told apart by their offset in the package, so a
 * test can give an asset's tags to the metadata shadow.
 */
final class ScreenDriver<A extends Activity> {
  static final String HOST = "http://localhost:8765";

  final Application app = RuntimeEnvironment.getApplication();
  final Class<A> screen;
  final List<Intent> started = new ArrayList<>();
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  private final List<Intent> bindIntents = new ArrayList<>();
  private final List<Looper> workers = new ArrayList<>();
  private final StubServer server = startServer();
  private final ExecutorService background = Executors.newSingleThreadExecutor();
  private final AtomicInteger tasks = new AtomicInteger();
  private int startId;
  ActivityController<A> controller;

  ScreenDriver(Class<A> screen) {
    this.screen = screen;
    ShadowPausedAsyncTask.overrideExecutor(command -> {
      tasks.incrementAndGet();
      background.execute(() -> {
        try {
          command.run();
        } finally {
          tasks.decrementAndGet();
        }
      });
    });
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
    bindable(new Intent("com.dev.app.cheb.azzdin.audio.action.START", null, app, AudioService.class));
    bindable(new Intent(app, AudioCacheService.class));
  }

  private static void sleep(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /** Waits a little for the port when another test run still holds it. */
  private static StubServer startServer() {
    for (int i = 0; ; i++) {
      try {
        return StubServer.start();
      } catch (IllegalStateException e) {
        if (i == 1200) throw e;
        sleep(100);
      }
    }
  }

  /** Closes the screen too: its receivers stay registered with the process-wide broadcast manager. */
  void close() {
    if (controller != null && !controller.get().isDestroyed()) {
      controller.pause().stop().destroy();
    }
    for (ServiceController<? extends Service> service : services.values()) {
      service.destroy();
    }
    server.stop();
    background.shutdownNow();
  }

  /** Binding this intent gives the real service's binder. */
  void bindable(Intent intent) {
    bindIntents.add(intent);
    Service service = service(intent.getComponent()).get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
        service.onBind(intent));
  }

  AudioService player() {
    return (AudioService) service(new ComponentName(app, AudioService.class)).get();
  }

  AudioCacheService cache() {
    return (AudioCacheService) service(new ComponentName(app, AudioCacheService.class)).get();
  }

  @SuppressWarnings("unchecked")
  private ServiceController<? extends Service> service(ComponentName component) {
    try {
      Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
      ServiceController<? extends Service> service = services.get(type);
      if (service == null) {
        service = Robolectric.buildService(type).create();
        services.put(type, service);
        if (service.get() instanceof IntentService) {
          // Its worker takes the queued intents in order when pump() lets it.
          Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
          shadowOf(worker).pause();
          workers.add(worker);
        }
        if (type == AudioService.class) {
          bindable(new Intent(((AudioService) service.get()).getPlayAction(), null, app, AudioService.class));
        }
      }
      return service;
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  A open() {
    return open(new Intent(app, screen));
  }

  A open(Intent intent) {
    controller = Robolectric.buildActivity(screen, intent).setup();
    pump();
    return controller.get();
  }

  /** Runs the started services and the main looper until nothing is left to do. */
  void pump() {
    ShadowApplication shadowApp = shadowOf(app);
    for (int round = 0; round < 1000; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (tasks.get() > 0) {
        sleep(5);
        continue;
      }
      Intent intent = shadowApp.getNextStartedService();
      if (intent != null) {
        started.add(intent);
        run(intent);
        continue;
      }
      boolean working = false;
      for (Looper worker : new ArrayList<>(workers)) {
        if (!shadowOf(worker).isIdle()) {
          shadowOf(worker).idle();
          working = true;
        }
      }
      if (!working) return;
    }
  }

  /** Robolectric lists a bind among the started services; a bind starts nothing. */
  private void run(Intent intent) {
    for (Intent bind : bindIntents) {
      if (bind.getAction() == null && bind.filterEquals(intent)) return;
    }
    service(intent.getComponent()).get().onStartCommand(intent, 0, ++startId);
  }

  /** Lets time pass on the main looper (progress polls, blinking, playback). */
  void wait(int millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    pump();
  }

  Intent lastStarted(String className) {
    for (int i = started.size() - 1; i >= 0; i--) {
      if (started.get(i).getComponent().getClassName().endsWith(className)) return started.get(i);
    }
    return null;
  }

  A recreate() {
    controller.recreate();
    pump();
    return controller.get();
  }

  A leaveAndReturn() {
    controller.pause().stop();
    pump();
    controller.restart().start().resume();
    pump();
    return controller.get();
  }

  RecyclerView list() {
    RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 4000);
    return list;
  }

  List<String> rowTitles() {
    RecyclerView list = list();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
    }
    return titles;
  }

  View row(String title) {
    RecyclerView list = list();
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      if (title.equals(((TextView) row.findViewById(R.id.row_title)).getText().toString())) return row;
    }
    throw new AssertionError("no row " + title);
  }

  void tap(String title) {
    row(title).performClick();
    pump();
  }

  /** Long-presses the row and picks the context menu entry with this label; the app then runs. */
  void longPress(String title, int label) {
    pick(title, label);
    pump();
  }

  /** The same, but nothing runs after the pick. */
  void pick(String title, int label) {
    ContextMenu menu = contextMenu(title);
    String text = app.getString(label);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (text.contentEquals(item.getTitle())) {
        controller.get().onContextItemSelected(item);
        return;
      }
    }
    throw new AssertionError("no entry " + text + " for " + title);
  }

  ContextMenu contextMenu(String title) {
    try {
      ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
          .getConstructor(android.content.Context.class).newInstance(controller.get());
      row(title).createContextMenu(menu);
      return menu;
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  boolean menu(int id) {
    boolean handled = shadowOf(controller.get()).clickMenuItem(id);
    pump();
    return handled;
  }

  void click(int id) {
    controller.get().findViewById(id).performClick();
    pump();
  }

  String text(int id) {
    return ((TextView) controller.get().findViewById(id)).getText().toString();
  }

  /** Gives the asset these tags, as the metadata reader will find them. */
  void tag(String folder, String asset, String artist, String album, String year) throws IOException {
    try (AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + asset)) {
      DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }
  }
}
