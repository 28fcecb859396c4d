/*
 * Runs doInBackground once on its own thread and posts the results to the thread that built the
 * Worker through its Handler: doOnFailure if an exception escapes, then doWhenComplete in every
 * case, so after a failure both run, in that order. Cancellation is only a volatile flag that the
 * background code must poll through isCancelled.
 */
package com.dortevel.media.shoutcast;

import android.os.Handler;

public abstract class Worker {

  private final Handler handler;
  private Thread executionThread;
  private volatile boolean isCancelled = false;

  public Worker() {
    // The no-argument Handler binds to the constructing thread's Looper, so a Worker must be
    // constructed on a thread that has one.
    handler = new Handler();
  }

  protected abstract void doInBackground() throws Exception;

  protected abstract void doOnFailure(Exception e);

  protected abstract void doWhenComplete();

  protected void doUpdate() {
  }

  public synchronized void execute() {
    if (executionThread != null) {
      throw new IllegalStateException();
    }
    executionThread = new Thread(new Runnable() {
      public void run() {
        try {
          doInBackground();
        } catch (final Exception e) {
          handler.post(new Runnable() {
            public void run() {
              doOnFailure(e);
            }
          });
        }

        handler.post(new Runnable() {
          public void run() {
            doWhenComplete();
          }
        });
      }
    });
    executionThread.start();
  }

  public synchronized void join() throws InterruptedException {
    if (executionThread == null) {
      throw new IllegalStateException();
    }
    executionThread.join();
  }

  /**
   * Unlike join, this keeps joining through interrupts and swallows them.
   */
  public synchronized void realJoin() {
    if (executionThread == null) {
      throw new IllegalStateException();
    }
    while (true) {
      try {
        executionThread.join();
        break;
      } catch (InterruptedException e) {
      }
    }
  }

  public void cancel() {
    isCancelled = true;
  }

  protected boolean isCancelled() {
    return isCancelled;
  }

  protected void update() {
    handler.post(new Runnable() {
      public void run() {
        doUpdate();
      }
    });
  }
}
