/*
 * Four threads each add 1000 requests, so the count is 4000 at once. After 2.1 seconds with no
 * requests it reads 0, which shows that only requests inside the window given to the constructor
 * are counted.
 */
package seltevo.billing.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RequestCounterTest
{
    @Test
    void countsConcurrentRequestsWithinWindowOnly() throws Exception
    {
        RequestCounter counter = new RequestCounter(2);
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++)
        {
            threads[i] = new Thread(() -> {
                for (int j = 0; j < 1000; j++)
                {
                    counter.addRequestCount();
                }
            });
            threads[i].start();
        }
        for (Thread t : threads)
        {
            t.join();
        }
        assertEquals(4000, counter.getCount());
        Thread.sleep(2100);
        assertEquals(0, counter.getCount());
    }
}
