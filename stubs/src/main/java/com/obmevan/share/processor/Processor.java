/*
 * Stand-in for the company's media pipeline host API (com.obmevan.share.processor), which no registry
 * serves: only the members that this project calls.
 */
package com.obmevan.share.processor;

import cattura.utils.parsing.StringMimeType;
import cattura.utils.time.Clock;

import com.obmevan.share.processor.data_provider.Element;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * A stage of the host's media pipeline, taking in I and putting out O. The host sets its
 * {@link Inject} fields, then sends it events through its {@link Subscribe} methods.
 */
public interface Processor<I, O> {

    /** @return the ID of the source that the processor's output comes from. */
    String getSourceID();

    /** @return the ID of the processor's node in the pipeline. */
    String getNodeID();

    /** @return the ID of the plug-in that made the processor. */
    String getPluginID();

    /** @return what the processor does. */
    TYPE getType();

    /** @return the processor's state, one object for its life. */
    STATE getState();

    /** @return the processor's status, one object for its life. */
    STATUS getStatus();

    /** @return how long the host waits for the processor to finish, in milliseconds. */
    long getFinishTimeout();

    /** @return the processor's output of the given type, or an invalid string. */
    StringMimeType getOutput(Element.TYPE type);

    /**
     * Called by the host when it adds the processor to a pipeline.
     */
    void onRegister(File workingDir, Clock sessionClock, Collection<Processor> parents);

    /**
     * Called by the host with an error of the processor's.
     *
     * @return what the host is to do about it.
     */
    ERROR_ACTION onError(Throwable error);

    /**
     * What a processor does.
     */
    enum TYPE {
        /** Reads media from a source. */
        READ
    }

    /**
     * What the host does about a processor's error.
     */
    enum ERROR_ACTION {
        /** Stops the processor. */
        STOP
    }

    /**
     * A processor's state.
     */
    final class STATE {
        /** The states, in the order a processor goes through them. */
        public enum TYPE {
            STARTING, RUNNING, PAUSED, STOPPING, TERMINATED
        }

        private volatile TYPE _type;

        /** @return the state, or null before the processor has started. */
        public TYPE getType() {
            return _type;
        }

        /** Sets the state. */
        public void setType(TYPE type) {
            _type = type;
        }

        /** @return true if the state is the given one or one after it. */
        public boolean isAtLevel(TYPE level) {
            TYPE type = _type;
            return type != null && type.compareTo(level) >= 0;
        }
    }

    /**
     * How a processor ended.
     */
    final class STATUS {
        /** The outcomes. */
        public enum TYPE {
            SUCCEEDED, FAILED
        }

        private volatile TYPE _type;

        /** @return the outcome, or null while there is none. */
        public TYPE getType() {
            return _type;
        }

        /** Sets the outcome; the error that caused it, if any, is the host's to report. */
        public void update(TYPE type, Throwable error) {
            _type = type;
        }
    }

    /**
     * Marks a method that the host calls when it sends the event; one with a parameter gets an
     * {@link com.obmevan.share.processor.event.Event} holding a body of the type given.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface Subscribe {
        /** @return the event's name. */
        String event();

        /** @return the type of the event's body. */
        Class<?> type() default Void.class;
    }

    /**
     * Marks the fields that the host sets before it sends a processor events.
     */
    @interface Inject {
        /** A {@link java.util.logging.Logger}. */
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Logger {}

        /** A {@link Thread.UncaughtExceptionHandler}. */
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface ExceptionHandler {}

        /** A {@link java.util.concurrent.ThreadFactory}. */
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface ThreadFactory {}

        /** The session's working {@link File directory}. */
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface WorkingDirectory {}

        /** The session's {@link cattura.utils.time.Clock.Pausable clock}. */
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Clock {}

        /** The {@link com.obmevan.share.processor.event.Dispatcher} of the processor's output. */
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Dispatcher {}

        /** The {@link List} of the processors upstream. */
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface ParentProcessors {}
    }

    /**
     * A processor's state and status, for a processor to keep or hand its calls on to. It has no
     * source, node, plug-in, type or output of its own.
     */
    class Default<I, O> implements Processor<I, O> {
        /** How long the host waits for a processor to finish, in milliseconds. */
        public static final long FINISH_TIMEOUT_MS = 5000;

        private final STATE _state = new STATE();
        private final STATUS _status = new STATUS();

        @Override
        public String getSourceID() {
            return null;
        }

        @Override
        public String getNodeID() {
            return null;
        }

        @Override
        public String getPluginID() {
            return null;
        }

        @Override
        public TYPE getType() {
            return null;
        }

        @Override
        public STATE getState() {
            return _state;
        }

        @Override
        public STATUS getStatus() {
            return _status;
        }

        @Override
        public long getFinishTimeout() {
            return FINISH_TIMEOUT_MS;
        }

        @Override
        public StringMimeType getOutput(Element.TYPE type) {
            return new StringMimeType((StringMimeType)null);
        }

        /**
         * Nothing to keep: the host injects what a processor uses.
         */
        @Override
        public void onRegister(File workingDir, Clock sessionClock, Collection<Processor> parents) {}

        /**
         * The processor has failed with the error, and is to be stopped.
         */
        @Override
        public ERROR_ACTION onError(Throwable error) {
            _status.update(STATUS.TYPE.FAILED, error);
            return ERROR_ACTION.STOP;
        }

        /** Sets the state. */
        public void setState(STATE.TYPE type) {
            _state.setType(type);
        }

        /** Sets the outcome, with no error. */
        public void setStatus(STATUS.TYPE type) {
            _status.update(type, null);
        }
    }

    /**
     * A plug-in that makes processors, loaded by the host.
     */
    interface Factory {

        /** @return true if a processor can be made with the config. */
        boolean verify(StringMimeType config);

        /**
         * @param outputQueueFacets the facets of the queue that the processor's output goes to.
         * @return a processor made with the config, or one that {@link Option#INVALID failed}.
         */
        Processor<?, ?> make(StringMimeType config, String... outputQueueFacets);

        /** @return the types of the output that the processors are asked for. */
        List<Element.TYPE> getOutputInterests();

        /** Called by the host once it has loaded the plug-in, with the directory it was loaded from. */
        void onLoad(File loadedFromDirectory);

        /** Other names that the plug-in is known by. */
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.TYPE)
        @interface AlsoKnownAs {
            /** @return the names. */
            String[] value();
        }

        /** Marks the fields that the host sets when it loads the plug-in. */
        @interface Inject {
            /** The plug-in's {@link cattura.utils.settings.Settings}. */
            @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Settings {}
        }

        /** Marks a method that the host calls by name, as a service of the plug-in. */
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.METHOD)
        @interface Service {
            /** Names a service's parameter. */
            @Retention(RetentionPolicy.RUNTIME)
            @Target(ElementType.PARAMETER)
            @interface Parameter {
                /** @return the name. */
                String name();
            }
        }

        /**
         * A plug-in that keeps the directory it was loaded from.
         */
        abstract class Default implements Factory {
            private File _loadedFromDir;

            /**
             * @param name the plug-in's name, which the host registers it by.
             * @param type the type of the processors it makes.
             */
            protected Default(String name, TYPE type) {}

            @Override
            public void onLoad(File loadedFromDirectory) {
                _loadedFromDir = loadedFromDirectory;
            }

            /** @return the directory that the plug-in was loaded from, once loaded. */
            public Optional<File> getLoadedFromDir() {
                return Optional.ofNullable(_loadedFromDir);
            }
        }

        /**
         * Processors that every plug-in can make.
         */
        enum Option {
            /** A processor that has failed: its config was not valid. */
            INVALID;

            /** @return a processor that has failed and ended. */
            public <I, O> Processor<I, O> make(StringMimeType config) {
                Processor.Default<I, O> processor = new Processor.Default<>();
                processor.setStatus(STATUS.TYPE.FAILED);
                processor.setState(STATE.TYPE.TERMINATED);
                return processor;
            }
        }
    }
}
