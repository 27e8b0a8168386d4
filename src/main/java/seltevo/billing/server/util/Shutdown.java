/*
 * Counts registered JVM shutdown hooks and, when the last of them finishes, notifies every
 * registered OnShutdown listener. Each hook is wrapped in a thread that runs it and then
 * decrements the shared counter. The static block registers one empty hook, so the counter is at
 * least one and listeners still run when no other hook was added.
 */
package seltevo.billing.server.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Shutdown
{
    private static AtomicInteger shutdownHooks = new AtomicInteger( 0 );
    
    public static void addShutdownHook( final Runnable hook )
    {
        Thread thread = new Thread() 
                {
                    @Override
                    public void run() {
                        hook.run();
                        shutdownHookStopped();
                    }
                };
        shutdownHooks.incrementAndGet();
        Runtime.getRuntime().addShutdownHook( thread );
    }
    
    private static void shutdownHookStopped()
    {
        // Only the hook thread that brings the counter down to zero runs the listeners, so they
        // run after the final hook has finished its own work.
        if( shutdownHooks.decrementAndGet() <= 0 )
        {
            for( OnShutdown onShutdown : onShutdownList )
            {
                onShutdown.onShutdown();
            }
        }
    }
    
    /**
     * Объекты, которые нужно уведомить о выключении системы
     */
    private static List<OnShutdown> onShutdownList = new ArrayList<OnShutdown>( 3 );
    
    public static interface OnShutdown
    {
        public void onShutdown();
    }
    
    /**
     * Static initialisers run in textual order, so both the counter and the listener list exist
     * before this placeholder hook is registered.
     */
    static 
    {
        addShutdownHook( 
                new Runnable() 
                {   
                    @Override
                    public void run() 
                    {
                    }
                } );
    }

    /**
     * Listeners must be added before shutdown begins, because the list is only read once the final
     * hook finishes.
     */
    public synchronized static void addOnShutdown( OnShutdown onShutdown )
    {
        onShutdownList.add( onShutdown );
    }
}
