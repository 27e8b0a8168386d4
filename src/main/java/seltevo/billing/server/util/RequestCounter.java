package seltevo.billing.server.util;

/**
 * Number of requests in the last N seconds (a sliding window of one-second slots). Thread-safe.
 */
public class RequestCounter
{
    private final int[] counts;
    private final long[] seconds;

    public RequestCounter(int seconds)
    {
        this.counts = new int[seconds];
        this.seconds = new long[seconds];
    }

    public synchronized void addRequestCount()
    {
        long now = System.currentTimeMillis() / 1000;
        int i = (int)(now % counts.length);
        if (seconds[i] != now)
        {
            seconds[i] = now;
            counts[i] = 0;
        }
        counts[i]++;
    }

    /** Requests of the current second and the N-1 before it. */
    public synchronized int getCount()
    {
        long now = System.currentTimeMillis() / 1000;
        int result = 0;
        for (int i = 0; i < counts.length; i++)
        {
            if (seconds[i] > now - counts.length)
            {
                result += counts[i];
            }
        }
        return result;
    }
}
