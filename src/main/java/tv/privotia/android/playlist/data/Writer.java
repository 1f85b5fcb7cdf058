/*
 * Runs queued Runnable tasks one at a time, in queue order, on this single thread, which waits on
 * its own monitor while the queue is empty; runInThread queues a task and wakes it.
 */
package tv.privotia.android.playlist.data;

import java.util.concurrent.LinkedBlockingQueue;

public class Writer extends Thread {
  public LinkedBlockingQueue<Runnable> writers = new LinkedBlockingQueue<Runnable>();

  /**
   * An interrupt during the wait ends the loop and the thread, and any tasks still queued then
   * never run.
   */
  public void run() {
    try {
      while (true) {
        synchronized (this) {
          if (writers.isEmpty()) {
            wait();
          }
        }

        while (!writers.isEmpty()) {
          try {
            writers.remove().run();
          } catch (Exception e) {
            // a failing task must not stop the writer thread
          }
        }
      }
    } catch (InterruptedException ex) {
    }
  }

  public void runInThread(Runnable runnable) {
    writers.offer(runnable);
    synchronized (this) {
      notify();
    }
  }
}
