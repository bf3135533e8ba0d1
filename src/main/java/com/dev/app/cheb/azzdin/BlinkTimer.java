package com.dev.app.cheb.azzdin;

import android.os.Handler;
import android.os.Looper;

/*
 * Runs a tick on the main thread every half second between start() and stop(). Starting a running
 * timer does nothing.
 */
public class BlinkTimer {
  private static final long INTERVAL_MS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;
  private final Runnable loop = new Runnable() {
    @Override
    public void run() {
      tick.run();
      handler.postDelayed(this, INTERVAL_MS);
    }
  };

  public BlinkTimer(Runnable tick) {
    this.tick = tick;
  }

  public void start() {
    if (running) return;
    running = true;
    handler.postDelayed(loop, INTERVAL_MS);
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(loop);
  }
}
