package com.dev.app.cheb.azzdin;

/*
 * The state of a playlist manager's last job. Persisted by name(), so the constants keep their names.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  SAVING,
  SAVED,
  ERROR_SAVING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING
}
