package ru.seltevo.common.worker;

/**
 * Makes the context of a new worker thread.
 */
public interface ThreadContextFactory<C extends ThreadContext> {

    C newThreadContext();
}
