/*
 * Stand-in for the company's utility library (cattura.utils), which no registry serves:
 * only the members that this project calls.
 */
package cattura.utils.concurrent.vos;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Runs registered listeners on a thread of its own: {@link Listener#onStart()}, then
 * {@link Listener#onCycle()} until shut down, then {@link Listener#onShutdown()}.
 */
public interface Runner {

    /**
     * A runner that runs nothing.
     */
    Runner Option = new Runner() {
        @Override
        public void register(Listener listener) {}

        @Override
        public void requestStartup() {}

        @Override
        public void requestShutdown() {}

        @Override
        public boolean isRunningOrWaiting() {
            return false;
        }

        @Override
        public void join(long ms) {}

        @Override
        public void join() {}
    };

    /**
     * Adds a listener; one already registered is not added again.
     */
    void register(Listener listener);

    /**
     * Starts the runner's thread, unless it is running; a runner that was shut down starts again.
     */
    void requestStartup();

    /**
     * Asks the thread to stop after the current cycle.
     */
    void requestShutdown();

    /**
     * @return true while the runner's thread is alive.
     */
    boolean isRunningOrWaiting();

    /**
     * Waits at most {@code ms} milliseconds for the runner's thread to end.
     */
    void join(long ms) throws InterruptedException;

    /**
     * Waits for the runner's thread to end.
     */
    void join() throws InterruptedException;

    /**
     * What a runner runs.
     */
    interface Listener {
        /**
         * Called once on the runner's thread, before the first cycle.
         */
        void onStart();

        /**
         * Called over and over until the runner is shut down.
         */
        void onCycle();

        /**
         * Called once on the runner's thread, after the last cycle.
         */
        void onShutdown();

        /**
         * A listener that does nothing, to extend.
         */
        class Default implements Listener {
            @Override
            public void onStart() {}

            @Override
            public void onCycle() {}

            @Override
            public void onShutdown() {}
        }
    }

    /**
     * A runner with one thread.
     */
    final class Atomic implements Runner {
        private final String _name;
        private final boolean _daemon;
        private final Set<Listener> _listeners = new CopyOnWriteArraySet<>();
        private volatile Thread _thread;
        private volatile boolean _shutdownRequested;

        /**
         * @param name the thread's name.
         * @param daemon whether the thread is a daemon; a non-daemon one keeps the program running.
         */
        public Atomic(String name, boolean daemon) {
            _name = name;
            _daemon = daemon;
        }

        @Override
        public void register(Listener listener) {
            _listeners.add(listener);
        }

        @Override
        public synchronized void requestStartup() {
            _shutdownRequested = false;
            if (isRunningOrWaiting()) {
                return;
            }
            _thread = new Thread(this::run, _name);
            _thread.setDaemon(_daemon);
            _thread.start();
        }

        @Override
        public void requestShutdown() {
            _shutdownRequested = true;
        }

        @Override
        public boolean isRunningOrWaiting() {
            Thread thread = _thread;
            return thread != null && thread.isAlive();
        }

        @Override
        public void join(long ms) throws InterruptedException {
            Thread thread = _thread;
            if (thread != null) {
                thread.join(ms);
            }
        }

        @Override
        public void join() throws InterruptedException {
            join(0);
        }

        private void run() {
            try {
                _listeners.forEach(Listener::onStart);
                while (!_shutdownRequested) {
                    _listeners.forEach(Listener::onCycle);
                }
            }
            finally {
                _listeners.forEach(Listener::onShutdown);
            }
        }
    }
}
