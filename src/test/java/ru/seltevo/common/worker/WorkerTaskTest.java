/*
 * Verifies WorkerTask.newFixedThreadPool. Each pool thread gets its own context from the factory,
 * initialised on that thread before tasks run, and has "test" on its log4j NDC. Threads are named
 * from a prefix and a counter, and each context is destroyed when its thread ends. Two tasks block
 * on a latch, so both threads must exist at the same time. After shutdown the test joins each
 * thread and checks its context. CURRENT and CONTEXTS are static and shared by all threads.
 */
package ru.seltevo.common.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.NDC;
import org.junit.jupiter.api.Test;

class WorkerTaskTest {

    /**
     * Set by init on the thread that runs it, so a task can find its own thread's context.
     */
    static final ThreadLocal<TestContext> CURRENT = new ThreadLocal<>();
    /**
     * Copy-on-write list, because pool threads add to it through the factory while the test thread
     * reads it afterwards.
     */
    static final List<TestContext> CONTEXTS = new CopyOnWriteArrayList<>();

    static class TestContext extends ThreadContext {
        Thread thread;
        /**
         * Written by the pool thread in destroy and read by the test thread.
         */
        volatile boolean destroyed;

        @Override
        public void init() {
            thread = Thread.currentThread();
            CURRENT.set(this);
        }

        @Override
        public void destroy() {
            destroyed = true;
        }
    }

    @Test
    void threadsHaveOwnInitialisedContexts() throws Exception {
        ThreadContextFactory<TestContext> factory = () -> {
            TestContext context = new TestContext();
            CONTEXTS.add(context);
            return context;
        };
        // Threads are named from "worker", "test" is pushed on each thread's NDC, and two threads
        // are created.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) WorkerTask.newFixedThreadPool("worker", "test", factory, 2);

        Set<String> threadNames = ConcurrentHashMap.newKeySet();
        CountDownLatch started = new CountDownLatch(2);
        // release keeps both tasks running until started reaches zero, so the second task cannot
        // reuse the first task's thread.
        CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < 2; i++) {
            pool.execute(new WorkerTask<TestContext>() {
                @Override
                public void run() {
                    // The context this thread made for itself, already initialised.
                    assertSame(Thread.currentThread(), CURRENT.get().thread);
                    assertEquals("test", NDC.peek());
                    threadNames.add(Thread.currentThread().getName());
                    started.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            });
        }
        // Both tasks run at once, so they are on two threads.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        release.countDown();
        pool.shutdown();
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));

        // Names are the prefix, a dash and a counter starting at 1.
        assertEquals(Set.of("worker-1", "worker-2"), threadNames);
        // Exactly two contexts: one per thread, not one per task.
        assertEquals(2, CONTEXTS.size());
        for (TestContext context : CONTEXTS) {
            // The pool counts as terminated a moment before its threads destroy their contexts.
            context.thread.join(5000);
            assertTrue(context.destroyed);
        }
    }
}
