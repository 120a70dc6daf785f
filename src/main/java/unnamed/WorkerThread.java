package unnamed;

/**
 * Runs the transactions taken from a EventQueue and waits on itself while
 * the queue is empty.
 */
public final class WorkerThread extends Thread {
    private EventQueue queue;
    private HttpTransaction current;

    /**
     * Creates the worker for the given queue and starts it.
     */
    public WorkerThread(EventQueue sq) {
	queue = sq;
	// The thread starts inside the constructor, so run can begin before the creator continues.
	start();
    }

    /**
     * As long as the EventQueue yields transactions, run them.
     */
    public final void run() {
	for (;;) {
	    // Run as long as we have jobs
	    if ((current = queue.dequeue()) != null) {
		current.execute();
	    } else {
		current = null;

		// Idle until this thread is notified, or half a second has passed: a notify sent
		// before the wait begins is lost, and the queue is looked at again then.
		synchronized (this) {
		    try {
			// Interrupts are ignored, and the loop never ends.
			wait(500);
		    } catch (InterruptedException io) {
		    }
		}
	    }
	}
    }
}
