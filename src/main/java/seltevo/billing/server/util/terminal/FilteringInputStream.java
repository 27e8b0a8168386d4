package seltevo.billing.server.util.terminal;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

/**
 * A stream that passes on only the bytes its filter lets through. available() counts only those
 * bytes, so a reader polling it never blocks on bytes that are all filtered out.
 */
public abstract class FilteringInputStream
    extends FilterInputStream
{
    private final ArrayDeque<Integer> ready = new ArrayDeque<Integer>();

    protected FilteringInputStream( InputStream in )
    {
        super( in );
    }

    /** Feeds one byte; returns the byte to pass on, or -1 when it is filtered out. */
    protected abstract int filter( int b )
        throws IOException;

    @Override
    public int read()
        throws IOException
    {
        if( !ready.isEmpty() )
            return ready.poll();
        while( true )
        {
            int b = in.read();
            if( b == -1 )
                return -1;
            b = filter( b );
            if( b != -1 )
                return b;
        }
    }

    @Override
    public int read( byte[] buf, int off, int len )
        throws IOException
    {
        if( len == 0 )
            return 0;
        int b = read();
        if( b == -1 )
            return -1;
        buf[off] = (byte)b;
        int n = 1;
        while( n < len && available() > 0 )
            buf[off + n++] = (byte)read();
        return n;
    }

    /** Bytes that pass and can be read without blocking. */
    @Override
    public int available()
        throws IOException
    {
        while( in.available() > 0 )
        {
            int b = in.read();
            if( b == -1 )
                break;
            b = filter( b );
            if( b != -1 )
                ready.add( b );
        }
        return ready.size();
    }
}
