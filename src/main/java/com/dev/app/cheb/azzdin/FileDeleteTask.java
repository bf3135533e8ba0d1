package com.dev.app.cheb.azzdin;

import android.os.AsyncTask;

import java.io.File;

/*
 * Deletes the given files off the main thread and tells the listener, on the main thread, whether all
 * of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface FileDeleteListener {
    void onResult(boolean success);
  }

  private final FileDeleteListener listener;

  public FileDeleteTask(FileDeleteListener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      success &= new File(path).delete();
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    if (listener != null) {
      listener.onResult(success);
    }
  }
}
