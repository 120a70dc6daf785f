/*
 * Holds pending HttpTransaction objects in an array ordered by queueOrder. It also keeps a fixed
 * set of WorkerThread objects, each built with a reference to this queue, and wakes them whenever
 * one is added. enqueue inserts in order and notifies every waiter, and dequeue removes the head
 * or returns null when empty. Both methods synchronize on the queue.
 */
package unnamed;

public final class EventQueue {

    private HttpTransaction[] events = new HttpTransaction[6];
    private WorkerThread[] waiters = null;
    private final int waiterCount;

    public EventQueue() {
        this(5);/* default is five */
    }

    public EventQueue(final int wc) {


        /* Save waiter count */
        waiterCount = wc;
        waiters = new WorkerThread[wc];
        /* Create the waiters */
        for (int i = 0; i < wc; i++)
            waiters[i] = new WorkerThread(this);
    }

    /**
     * Keeps events sorted by ascending queueOrder, with nulls only at the end. Strict < keeps FIFO
     * order among equal values.
     */
    public final synchronized void enqueue(final HttpTransaction trans) {

        if (trans == null)
            return;

        HttpTransaction curEvent;

        // The array grows by half whenever its last slot is taken, e.g. 6 to 9. This keeps the
        // last slot free before insertion, so the shift below only ever overwrites a null.
        if (events[events.length - 1] != null) {
            HttpTransaction[] nEvents = new HttpTransaction[((events.length * 3) / 2)];
            System.arraycopy(events, 0, nEvents, 0, events.length);
            events = nEvents;
        }

        int index = events.length, rc = events.length;

        for (int i = 0; i < rc; i++)
            if ((curEvent = events[i]) == null ||
                    trans.queueOrder < curEvent.queueOrder) {
                index = i;
                break;
            }

        if (events[index] != null)
            for (int i = events.length - 1; i > index; i--)
                events[i] = events[i - 1];

        events[index] = trans;

        // Wake up threads
        for (int i = 0; i < waiterCount; i++) {
            WorkerThread w;
            // notify requires the waiter's own monitor, so each one is locked in turn while the
            // queue lock is still held.
            synchronized (w = waiters[i]) {
                w.notify();
            }
        }
    }

    final synchronized HttpTransaction dequeue() {
        HttpTransaction firstEvent;
        if ((firstEvent = events[0]) == null)
            return null;
        int z, l;
        // Every slot moves down one and the last is cleared, so the next event sits at index 0;
        // each removal costs a pass over the whole array.
        z = 1;
        for (l = events.length; z < l; z++)
            events[z - 1] = events[z];
        events[l - 1] = null;
        return firstEvent;
    }
}
