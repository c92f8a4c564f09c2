package app.traffic;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * A blocking deque whose insertion methods add to the front, so elements taken
 * from the head come out newest first.
 */

public class TaskQueue<E> extends LinkedBlockingDeque<E> {
    /**
     * Inserts the specified element to the front of this deque
     */
    @Override
    public boolean add(E e) {
        // Every insertion override pushes to the front, so take() and poll() return the newest
        // element. The inherited *Last methods still append at the tail, behind all older
        // elements.
        return super.offerFirst(e);
    }

    /**
     * Inserts the specified element to the front of this deque
     */
    @Override
    public boolean offer(E e) {
        return super.offerFirst(e);
    }

    /**
     * Inserts the specified element to the front of this deque
     */
    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        return super.offerFirst(e, timeout, unit);
    }

    /**
     * Inserts the specified element to the front of this deque
     */
    @Override
    public void put(E e) throws InterruptedException {
        super.putFirst(e);
    }
}
