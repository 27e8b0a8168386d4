package ru.seltevo.common;

/**
 * A thread whose run() loops while working is true. shutdown() ends the loop and interrupts a
 * pending sleep.
 */
public class StopableThread extends Thread {

    protected volatile boolean working = true;

    public void shutdown() {
        working = false;
        interrupt();
    }
}
