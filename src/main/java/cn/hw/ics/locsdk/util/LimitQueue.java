/*
 * Keeps a sliding window over a LinkedList: offer evicts from the head before appending, and get
 * reads by position counting from the oldest.
 */
package cn.hw.ics.locsdk.util;

import java.util.LinkedList;

/**
 * A queue that keeps only the newest {@code limit} elements, the oldest at index 0.
 */
public class LimitQueue<E> {
    private final int limit;
    private final LinkedList<E> queue = new LinkedList<E>();

    public LimitQueue(int limit) {
        this.limit = limit;
    }

    public void offer(E e) {
        // With a limit of zero or below, this still removes one element per offer, so one element
        // stays.
        if (queue.size() >= limit) {
            queue.poll();
        }
        queue.offer(e);
    }

    public E get(int i) {
        return queue.get(i);
    }

    public int size() {
        return queue.size();
    }
}
