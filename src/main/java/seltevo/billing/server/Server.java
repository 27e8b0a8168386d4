package seltevo.billing.server;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * The server process as seen by its web parts and tools.
 */
public class Server
{
    /** Settings bundle of this server: radius.properties holds its database. */
    private static final String BUNDLE = "radius";

    /**
     * The server's shared Setup. The server's start sets it (Setup.setSetup); when none is set yet,
     * one is made from the bundle with its connection pool and becomes the shared one.
     */
    public static synchronized Setup getSetupData()
    {
        if( Setup.getSetup() == null )
        {
            Setup.setSetup( new Setup( BUNDLE )
            {
                {
                    initConnectionPool();
                }
            } );
        }
        return Setup.getSetup();
    }
}
