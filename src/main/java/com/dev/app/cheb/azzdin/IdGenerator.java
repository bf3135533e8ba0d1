package com.dev.app.cheb.azzdin;

import java.util.concurrent.atomic.AtomicInteger;

/*
 * Hands out a new request code on every call.
 */
public final class IdGenerator {
  private static final AtomicInteger NEXT = new AtomicInteger(1);

  private IdGenerator() {
  }

  public static int next() {
    return NEXT.getAndIncrement();
  }
}
