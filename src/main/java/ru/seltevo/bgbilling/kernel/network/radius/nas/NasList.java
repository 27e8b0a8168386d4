/*
 * Keeps the registry of NAS devices and lets other code look one up by database id, by IP address
 * or by NAS identifier, through three concurrent maps that always point at the same objects. load
 * reads the NAS rows from the database and calls setNas for each row. setNas builds a replacement
 * NAS that takes over the old device's connection map, and moves the old inspector's pending work
 * to the new inspector. Only one subclass instance may ever be constructed, and getInstance
 * returns it. The connections view walks the live connection maps of every registered NAS.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import seltevo.billing.server.call.bean.NAS;
import seltevo.billing.server.call.bean.NasManager;
import seltevo.billing.server.radius.RadiusSetup;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Контейнер для списка {@link Nas}. Рассчитан на существование единственного экземпляра, а при его отсутствии - только
 * первого.
 * 
 * 
 * @param <C> класс {@link NasConnection}
 * @param <N> класс {@link Nas}
 */
public abstract class NasList<C extends NasConnection<?>, N extends Nas<C, ?, ?>>
{
    /**
     * Shared by all subclasses; errors while loading or replacing a NAS are logged here rather
     * than thrown.
     */
    private static final Logger logger = Logger.getLogger(NasList.class);

    /**
     * Package-visible primary index; nases() and connections() iterate this map, so a NAS appears
     * there once even though it is also keyed by IP and identifier.
     */
    final ConcurrentMap<Integer, N> nasID;
    private final ConcurrentMap<InetAddress, N> nasIP;
    private final ConcurrentMap<String, N> nasIdentifier;

    /**
     * Set by the first constructor call and never cleared, so getInstance returns null until a
     * subclass has been built.
     */
    private static NasList<? extends NasConnection<?>, ? extends Nas<? extends NasConnection<?>, ?, ?>> instance = null;

    protected NasList()
    {
        nasID = new ConcurrentHashMap<Integer, N>();
        nasIP = new ConcurrentHashMap<InetAddress, N>();
        nasIdentifier = new ConcurrentHashMap<String, N>();

        // A second construction throws, so a subclass must be created exactly once per process.
        if( instance == null )
        {
            instance = this;
        }
        else
        {
            throw new IllegalStateException( "Current implementation doesn't support many nas list" );
        }
    }

    @SuppressWarnings("unchecked")
    public static NasList<NasConnection<?>, Nas<NasConnection<?>, ?, ?>> getInstance()
    {
        // The cast through NasList<?, ?> erases the concrete generic arguments; callers that need
        // the subclass's own types must cast again.
        return (NasList<NasConnection<?>, Nas<NasConnection<?>, ?, ?>>)(NasList<?, ?>)instance;
    }

    /**
     * Factory supplied by the subclass; oldNas, connections and inspector come from setNas so the
     * new object can continue the old device's state.
     */
    protected abstract N newNas( RadiusSetup setup, RadiusProcessor<C, N, ?> processor, int id, N oldNas, InetAddress nasIP, String identifier,
                                 int vendor, ParameterMap config, byte[] secret, ConcurrentMap<String, C> connections, String script,
                                 NasConnectionInspector inspector );

    /**
     * Загрузка списка NAS-устройств
     */
    public synchronized void load( RadiusSetup setup, RadiusProcessor<C, N, ?> processor, Connection con, int mid )
    {
        logger.info( "Loading NAS list..." );

        try
        {
            // Rows are read for the current moment (new GregorianCalendar()); setNasConfig fills
            // in each row's configuration before its fields are read.
            NasManager nasManager = new NasManager( con, mid );
            for( NAS n : nasManager.getNasList( new GregorianCalendar() ) )
            {
                // A failure in one row is logged and the loop moves on, so one bad NAS does not
                // stop the rest from loading.
                try
                {
                    nasManager.setNasConfig( n );

                    int id = n.getId();
                    long nasIPLong = n.getIpAddress();
                    // The address is stored as a long and unpacked big-endian: 167772161 gives
                    // bytes 10, 0, 0, 1.
                    byte[] nasIP = new byte[4];
                    nasIP[0] = ( byte )( ( nasIPLong >> 24 ) & 0xFF );
                    nasIP[1] = ( byte )( ( nasIPLong >> 16 ) & 0xFF );
                    nasIP[2] = ( byte )( ( nasIPLong >> 8 ) & 0xFF );
                    nasIP[3] = ( byte )( nasIPLong & 0xFF );
                    String nasIdentifier = n.getIdentifier();
                    // The secret string is turned into bytes with the platform default charset.
                    byte[] secret = n.getSecret().getBytes();
                    int vendor = n.getVendor();
                    String script = n.getScript();
                    InetAddress nasIPAddress = InetAddress.getByAddress( nasIP );

                    setNas( setup, processor, id, nasIPAddress, nasIdentifier, secret, vendor, n.getConfigString(), script );
                }
                catch( Exception e )
                {
                    logger.error( e.getMessage(), e );
                }
            }
        }
        catch( Exception e )
        {
            logger.error( e.getMessage(), e );
        }
    }

    public synchronized void setNas( RadiusSetup setup, RadiusProcessor<C, N, ?> processor, int id, InetAddress nasIPAddress,
                                     String nasIdentifier, byte[] secret, int vendor, String configString, String script )
    {

        // The stored configuration is one key=value per line separated by "\r\n", then passed
        // through setup.inherit before any key is read.
        ParameterMap config = new DefaultSetup( configString, "\r\n" );
        config = setup.inherit( config );

        // The previous device is matched first by id and then by identifier, so a NAS whose id or
        // identifier changed still inherits its old state.
        N oldNas = nasID.get( id );
        if( oldNas == null )
        {
            oldNas = this.nasIdentifier.get( nasIdentifier );
        }

        NasConnectionInspector oldInspector = oldNas != null ? oldNas.inspector : null;

        // Reusing the old map keeps active sessions across a reload; a brand new device starts
        // with an empty map of initial capacity 256.
        ConcurrentMap<String, C> connections = oldNas != null ? oldNas.connections : new ConcurrentHashMap<String, C>( 256 );

        final NasConnectionInspector inspector;
        // An inspector exists only when nas.inspector.class is set; it sees a read-only view of
        // the connection map and receives the old inspector.
        final String inspectorClassName = config.get( "nas.inspector.class", null );
        if( Utils.notBlankString( inspectorClassName ) )
        {
            NasConnectionInspector insp;
            try
            {
                insp = NasConnectionInspector.newInstance( inspectorClassName, setup, nasIPAddress, secret, Collections.unmodifiableMap( connections ),
                                                           config, oldInspector );
            }
            catch( Throwable e )
            {
                insp = null;
                logger.error( e.getMessage(), e );
            }
            inspector = insp;
        }
        else
        {
            inspector = null;
        }

        N nas = newNas( setup, processor, id, oldNas, nasIPAddress, nasIdentifier, vendor, config, secret, connections, script, inspector );

        // The new NAS goes into all three maps before anything old is destroyed, so lookups never
        // miss during a reload. Keys of the old NAS that the new one does not share (a changed id,
        // identifier or address) are dropped.
        nasID.put( nas.getId(), nas );
        this.nasIdentifier.put( nas.getNasIdentifier(), nas );
        nasIP.put( nas.getNasIPAddress(), nas );
        if( oldNas != null )
        {
            // The two-argument remove deletes a key only while it still maps to oldNas, so keys
            // that the new NAS has just overwritten stay in place.
            nasID.remove( oldNas.getId(), oldNas );
            this.nasIdentifier.remove( oldNas.getNasIdentifier(), oldNas );
            nasIP.remove( oldNas.getNasIPAddress(), oldNas );
        }

        if( oldInspector != null )
        {
            if( inspector != null )
            {
                // Before the old inspector is destroyed, a listener forwards its unfinished modify
                // and kill operations to the new inspector, so they are not lost in the switch.
                oldInspector.addListener( new NasConnectionListener()
                {
                    public void notModified( NasConnection<?> con )
                    {
                        inspector.modify( con );
                    }

                    public void notKilled( NasConnection<?> con )
                    {
                        inspector.kill( con );
                    }
                } );
            }
            oldInspector.destroy();
        }

        if( inspector != null )
        {
            // The new inspector starts only after the old one has been destroyed and the new NAS
            // is visible in all maps.
            inspector.init( nas );
        }

        if( oldNas != null )
        {
            // The old NAS is destroyed last, after every map already points at its replacement.
            oldNas.destroy();
        }

        logger.info( new StringBuilder( "LOADED NAS: " ).append( nas.toString() ).append( "\nCONFIG: " ).append( configString ).toString() );
    }

    public N get( String nasIdentifier )
    {
        // The ConcurrentHashMap lookup throws NullPointerException for a null key and returns null
        // for an unknown one.
        return this.nasIdentifier.get( nasIdentifier );
    }

    public N get( InetAddress ip )
    {
        return nasIP.get( ip );
    }

    public N get( int id )
    {
        return nasID.get( id );
    }

    public Iterable<N> nases()
    {
        // Live view of the id map: it reflects NASes added or replaced during iteration and is
        // never copied.
        return nasID.values();
    }

    /**
     * Flattens the connection maps of all NASes in nasID order into one sequence without copying
     * anything; removal is not supported.
     */
    public Iterable<C> connections()
    {
        return new Iterable<C>()
        {
            public Iterator<C> iterator()
            {
                return new Iterator<C>()
                {
                    private final Iterator<N> nasIter = nases().iterator();
                    // Positioned on the first NAS when the iterator is created; null means no NAS
                    // was registered, so hasNext is false and next throws.
                    private Iterator<C> curIter = nasIter.hasNext() ? nasIter.next().connections.values().iterator() : null;

                    public boolean hasNext()
                    {
                        if( curIter == null )
                            return false;

                        if( curIter.hasNext() )
                            return true;

                        // Skips over NASes that have no connections. For NASes holding 0 and then
                        // 2 connections, the first map is passed over and hasNext returns true on
                        // the second.
                        if( nasIter.hasNext() )
                        {
                            do
                            {
                                curIter = nasIter.next().connections.values().iterator();
                                if( curIter.hasNext() )
                                    return true;
                            }
                            while( nasIter.hasNext() );
                        }

                        return false;
                    }

                    public C next()
                    {
                        if( curIter == null )
                            throw new NoSuchElementException( "no more" );

                        if( curIter.hasNext() )
                            return curIter.next();

                        // Repeats the skipping done in hasNext, so next also works when hasNext
                        // was not called first.
                        while( nasIter.hasNext() )
                        {
                            curIter = nasIter.next().connections.values().iterator();
                            if( curIter.hasNext() )
                                return curIter.next();
                        }

                        throw new NoSuchElementException( "no more" );
                    }

                    public void remove()
                    {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }
}
