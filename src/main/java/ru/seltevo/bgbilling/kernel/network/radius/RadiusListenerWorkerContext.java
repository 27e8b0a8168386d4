/*
 * Empty per-thread context for the radius pool workers; init and destroy do nothing.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import ru.seltevo.common.worker.ThreadContext;

public class RadiusListenerWorkerContext
    extends ThreadContext
{

    @Override
    public void init()
    {
    }

    @Override
    public void destroy()
    {
    }
}
