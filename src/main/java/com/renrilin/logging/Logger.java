/*
 * Wraps a log4j2 logger and routes every level method through log, which adds the prefix and skips
 * the work when the level is off. The WithDebugStack methods choose between a full stack and a
 * one-line summary by the debug setting, and the WithNewlines methods log like their plain
 * counterparts.
 */
package com.renrilin.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

/**
 * The agent's logger: log4j2 underneath, {} placeholders, a trailing Throwable logged as the exception, and an
 * optional prefix put in front of every message.
 */
public class Logger {
    private final org.apache.logging.log4j.Logger delegate;
    private final String prefix;

    Logger(String name, String prefix) {
        this.delegate = LogManager.getLogger(name);
        // A null prefix becomes empty, so log can always concatenate it.
        this.prefix = prefix == null ? "" : prefix;
    }

    /** Logs at the given level. */
    public void log(Level level, String format, Object... args) {
        if (delegate.isEnabled(level)) {
            // The prefix joins the format before log4j2 fills the {} placeholders: with prefix
            // "[x] ", the call log("sent {}", 5) writes "[x] sent 5".
            delegate.log(level, prefix + format, args);
        }
    }

    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    public void trace(String format, Object... args) {
        log(Level.TRACE, format, args);
    }

    public void debug(String format, Object... args) {
        log(Level.DEBUG, format, args);
    }

    public void info(String format, Object... args) {
        log(Level.INFO, format, args);
    }

    public void warn(String format, Object... args) {
        log(Level.WARN, format, args);
    }

    /** Logs the throwable's message with its stack. */
    public void warn(Throwable t) {
        // log4j2 treats a trailing Throwable beyond the placeholders as the exception, so the
        // message fills {} and t adds the stack; String.valueOf turns a null message into "null".
        log(Level.WARN, "{}", String.valueOf(t.getMessage()), t);
    }

    public void error(String format, Object... args) {
        log(Level.ERROR, format, args);
    }

    /** Logs a message that spans several lines, each line as it is. */
    public void debugWithNewlines(String format, Object... args) {
        log(Level.DEBUG, format, args);
    }

    public void infoWithNewlines(String format, Object... args) {
        log(Level.INFO, format, args);
    }

    public void errorWithNewlines(String format, Object... args) {
        log(Level.ERROR, format, args);
    }

    /** Logs the message with the throwable's text; its stack trace only when debug is on. */
    public void warnWithDebugStack(String format, Throwable t, Object... args) {
        withDebugStack(Level.WARN, format, t, args);
    }

    public void infoWithDebugStack(String format, Throwable t, Object... args) {
        withDebugStack(Level.INFO, format, t, args);
    }

    private void withDebugStack(Level level, String format, Throwable t, Object... args) {
        if (delegate.isDebugEnabled()) {
            // With t appended after the arguments, log4j2 treats it as the exception and prints
            // its stack.
            Object[] withThrowable = java.util.Arrays.copyOf(args, args.length + 1);
            withThrowable[args.length] = t;
            log(level, format, withThrowable);
        } else {
            // Without debug, only t's toString, its class and message, goes into the text, and no
            // stack is printed.
            log(level, format + " (" + t + ")", args);
        }
    }
}
