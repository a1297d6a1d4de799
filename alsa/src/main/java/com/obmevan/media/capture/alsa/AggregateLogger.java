package com.obmevan.media.capture.alsa;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class AggregateLogger extends Logger
  {
    /**
     * Creates a new AggregateLogger instance
     *
     */
    public AggregateLogger()
      {
        // Anonymous logger with no resource bundle; it only forwards records and is never
        // registered by name.
        super(null, null);
      }
    
    private Set<Logger> _children = Sets.newConcurrentHashSet();
    
    @Override
    public void log(LogRecord record)
      {
        // The concurrent set lets loggers be added or removed while a record is being forwarded,
        // without a ConcurrentModificationException.
        for (Logger child : _children)
          {
            child.log(record);
          }
      }
    
    /**
     * Adds Logger to the set, if it isn't already present.
     * 
     * @see Set#add(Object) 
     */
    public void addLogger(Logger logger)
      {
        _children.add(logger);
      }
    
    public void removeLogger(Logger logger)
      {
        _children.remove(logger);
      }
  }
