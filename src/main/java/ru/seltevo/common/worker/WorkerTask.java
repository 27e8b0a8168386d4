package ru.seltevo.common.worker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.seltevo.common.logging.NestedContext;

/**
 * A task for a pool made by newFixedThreadPool, whose threads each hold a context of type C.
 */
public abstract class WorkerTask<C extends ThreadContext> implements Runnable {

    /**
     * A pool of n threads with an unbounded queue; the result is a ThreadPoolExecutor. Threads are
     * named "name-1", "name-2", ... Each thread pushes the logging context ctx, then creates and
     * inits its own context from the factory, and destroys it when the thread ends.
     */
    public static <C extends ThreadContext> ExecutorService newFixedThreadPool(final String name, final String ctx,
            final ThreadContextFactory<C> factory, int n) {
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger number = new AtomicInteger();

            @Override
            public Thread newThread(final Runnable worker) {
                Runnable body = new Runnable() {
                    @Override
                    public void run() {
                        NestedContext.push(ctx);
                        try {
                            C context = factory.newThreadContext();
                            context.init();
                            try {
                                worker.run();
                            } finally {
                                context.destroy();
                            }
                        } finally {
                            NestedContext.pop();
                        }
                    }
                };
                return new Thread(body, name + "-" + number.incrementAndGet());
            }
        };
        return new ThreadPoolExecutor(n, n, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
    }
}
