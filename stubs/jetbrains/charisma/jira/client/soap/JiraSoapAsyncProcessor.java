// Stand-in for the external tracker client's background job runner: written from this project's callers (import page, shutdown, admin menu).
package jetbrains.charisma.jira.client.soap;

import java.util.concurrent.LinkedBlockingQueue;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs import jobs one after another on its own thread (the "jiraSoapAsyncProcessor" bean). It
 * reports whether a job is queued or running, the last progress message and the last failure.
 */
public class JiraSoapAsyncProcessor {
  private static final Log log = LogFactory.getLog(JiraSoapAsyncProcessor.class);

  private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<Runnable>();
  private Thread worker;
  private int pending;
  private boolean finished;
  private volatile String errorMessage;
  private volatile String progress;

  public JiraSoapAsyncProcessor() {
  }

  /** Queues a job; it runs after the jobs queued before it. */
  public synchronized void queue(Runnable job) {
    if (finished) {
      throw new IllegalStateException("JIRA import processor is finished");
    }
    if (worker == null) {
      worker = new Thread(new Runnable() {
        public void run() {
          work();
        }
      }, "JIRA import");
      worker.setDaemon(true);
      worker.start();
    }
    pending++;
    errorMessage = null;
    jobs.add(job);
  }

  private void work() {
    while (true) {
      Runnable job;
      try {
        job = jobs.take();
      } catch (InterruptedException e) {
        return;
      }
      try {
        job.run();
      } catch (Throwable t) {
        log.error("JIRA import failed", t);
        errorMessage = "JIRA import failed: " + (t.getMessage() == null ? t.toString() : t.getMessage());
      } finally {
        synchronized (this) {
          pending--;
        }
        progress = null;
      }
    }
  }

  /** Id of the thread that runs the jobs, or -1 before the first job. */
  public synchronized long getId() {
    return worker == null ? -1 : worker.getId();
  }

  public synchronized boolean isImporting() {
    return pending > 0;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getProgress() {
    return progress;
  }

  public void setProgress(String progress) {
    this.progress = progress;
  }

  /** Stops the worker; a running job is interrupted and queued ones are dropped. */
  public void finish() {
    Thread w;
    synchronized (this) {
      finished = true;
      jobs.clear();
      w = worker;
    }
    if (w != null) {
      w.interrupt();
      try {
        w.join(5000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
