/*
 * Stand-in for the company's utility library (cattura.utils), which no registry serves:
 * only the members that this project calls.
 */
package cattura.utils.concurrent.vos;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A bounded queue with a thread of its own that hands each pushed item, in order, to its listener.
 */
public final class FrameBuffer<T> {
    private static final Logger LOGGER = Logger.getLogger(FrameBuffer.class.getName());

    private final BlockingQueue<Item<T>> _queue;
    private final long _readTimeoutMs;
    private final Listener.Mixin<T> _listener;
    private volatile boolean _logReadTimeouts = true;
    private volatile boolean _flushBufferOnShutdown = false;
    private volatile boolean _running = false;
    private Thread _thread;

    /**
     * @param capacity how many items the queue holds; a push waits while it is full.
     * @param readTimeoutMs how long the thread waits for an item before it logs a read timeout.
     * @param listener receives the items.
     */
    public FrameBuffer(int capacity, long readTimeoutMs, Listener.Mixin<T> listener) {
        _queue = new ArrayBlockingQueue<>(capacity);
        _readTimeoutMs = readTimeoutMs;
        _listener = listener;
    }

    /**
     * Queues an item, waiting while the queue is full.
     *
     * @param callback handed to the listener with the item.
     */
    public void push(T item, Consumer<T> callback) {
        try {
            _queue.put(new Item<>(item, callback));
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts the thread that hands on the items, unless it is running.
     */
    public synchronized void startup(String threadName) {
        if (_running) {
            return;
        }
        _running = true;
        _thread = new Thread(this::run, threadName);
        _thread.setDaemon(true);
        _thread.start();
    }

    /**
     * Stops the thread and waits for it to end; what is still queued is handed on first where
     * {@link #flushBufferOnShutdown(boolean)} is set, else dropped.
     */
    public void shutdown() {
        Thread thread;
        synchronized (this) {
            _running = false;
            thread = _thread;
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            }
            catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Whether a wait for an item that times out is logged (default: true).
     */
    public void logReadTimeouts(boolean log) {
        _logReadTimeouts = log;
    }

    /**
     * Whether the items still queued at shutdown are handed on (default: false).
     */
    public void flushBufferOnShutdown(boolean flush) {
        _flushBufferOnShutdown = flush;
    }

    private void run() {
        try {
            while (_running) {
                Item<T> item = _queue.poll(_readTimeoutMs, TimeUnit.MILLISECONDS);
                if (item != null) {
                    _listener.onRead(item.data, item.callback);
                }
                else if (_logReadTimeouts) {
                    LOGGER.log(Level.INFO, "No item within {0} ms", _readTimeoutMs);
                }
            }
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        for (Item<T> item; (item = _queue.poll()) != null;) {
            if (_flushBufferOnShutdown) {
                _listener.onRead(item.data, item.callback);
            }
        }
    }

    private static final class Item<T> {
        final T data;
        final Consumer<T> callback;

        Item(T data, Consumer<T> callback) {
            this.data = data;
            this.callback = callback;
        }
    }

    /**
     * Receives the items of a frame buffer.
     */
    public interface Listener<T> {
        /**
         * Called on the buffer's thread with each item, in the order pushed.
         *
         * @param callback the callback pushed with the item.
         */
        void onRead(T data, Consumer<T> callback);

        /**
         * The form of listener a frame buffer takes.
         */
        interface Mixin<T> extends Listener<T> {}
    }
}
