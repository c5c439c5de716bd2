package unnamed;

import java.util.Vector;

import Main.MORANGE;

/**
 * Runs queued (listener, value) jobs one after the other on its own worker thread:
 * each job calls listener.runDispatched(this, value).
 */
public final class ActionDispatcher implements Runnable {
    private final Vector queue = new Vector();
    private Thread worker;

    /** Queues a job. */
    public final void dispatch(DispatchListener listener, Object value) {
        dispatch(listener, value, false);
    }

    /** Queues a job; with replace set, an identical job still waiting is dropped first. */
    public final void dispatch(DispatchListener listener, Object value, boolean replace) {
        // Removal and append share the queue lock, so no other caller can slip the same job in
        // between.
        synchronized (queue) {
            if (replace) {
                remove(listener, value);
            }
            queue.addElement(new KeyValueBinding(listener, value));
            // Only ever called under the queue lock, so at most one worker thread is created; it
            // is never stopped.
            start();
            queue.notifyAll();
        }
    }

    /** Queues a job unless the same one is already waiting. */
    public final void schedule(DispatchListener listener, Object value) {
        synchronized (queue) {
            // The check and the append happen under one lock, so two callers cannot both queue the
            // same job.
            if (indexOf(listener, value) < 0) {
                dispatch(listener, value, false);
            }
        }
    }

    /** Queues a job, moving an identical waiting one to the front when urgent. */
    public final void scheduleForced(DispatchListener listener, Object value, boolean urgent) {
        synchronized (queue) {
            remove(listener, value);
            if (urgent) {
                // Index 0 makes it the next job taken; a job already running is not interrupted.
                queue.insertElementAt(new KeyValueBinding(listener, value), 0);
                start();
                queue.notifyAll();
            } else {
                dispatch(listener, value, false);
            }
        }
    }

    /** Drops the waiting jobs for this listener and value. */
    public final void cancel(DispatchListener listener, Object value) {
        synchronized (queue) {
            remove(listener, value);
        }
    }

    private int indexOf(DispatchListener listener, Object value) {
        for (int i = 0; i < queue.size(); i++) {
            if (((KeyValueBinding) queue.elementAt(i)).matches(listener, value)) {
                return i;
            }
        }
        return -1;
    }

    private void remove(DispatchListener listener, Object value) {
        int i;
        // Removes every match, not just the first.
        while ((i = indexOf(listener, value)) >= 0) {
            queue.removeElementAt(i);
        }
    }

    private void start() {
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    public final void run() {
        while (true) {
            KeyValueBinding job;
            synchronized (queue) {
                // A loop, not an if: the queue is checked again after each wake-up or interrupt.
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                job = (KeyValueBinding) queue.elementAt(0);
                // The job leaves the queue before it runs, so cancel cannot reach it. It runs
                // outside the lock, so a listener may queue more jobs without blocking.
                queue.removeElementAt(0);
            }
            try {
                job.key.runDispatched(this, job.value);
            } catch (Throwable t) {
                MORANGE.instance.console.logLine("AD: " + t);
            }
        }
    }
}
