package ru.seltevo.common.worker;

/**
 * State of one worker thread: init runs when the thread starts, destroy when it ends.
 */
public abstract class ThreadContext {

    public abstract void init();

    public abstract void destroy();
}
