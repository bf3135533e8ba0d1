package com.dev.app.cheb.azzdin;

/*
 * How the screens' audio is played.
 */
public enum PlayerType {
  STREAM
}
