package ru.seltevo.common.logging;

import org.apache.log4j.NDC;

/**
 * Per-thread nested logging context (log4j NDC). Every push is paired with a pop, usually in
 * finally.
 */
public class NestedContext {

    public static void push(String context) {
        NDC.push(context);
    }

    public static void pop() {
        NDC.pop();
    }
}
