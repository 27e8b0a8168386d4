package seltevo.billing.server.util.terminal;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

/**
 * Passes a terminal's output on without its ANSI (ECMA-48) escape sequences: ESC [ ... final
 * byte (CSI), ESC ] ... BEL or ESC \ (OSC), and ESC with intermediates and a final byte.
 * A sequence may come split over several reads. available() counts only the bytes that pass,
 * so a reader polling it (TerminalManager) never blocks on a sequence alone.
 */
public class AnsiTerminalInputStream
    extends FilterInputStream
{
    private static final int ESC = 0x1B;
    private static final int BEL = 0x07;

    private static final int TEXT = 0, AFTER_ESC = 1, CSI = 2, OSC = 3, OSC_ESC = 4;

    private int state = TEXT;
    private final ArrayDeque<Integer> ready = new ArrayDeque<Integer>();

    public AnsiTerminalInputStream( InputStream in )
    {
        super( in );
    }

    /** Feeds one byte; returns it when it is text, -1 when it belongs to a sequence. */
    private int filter( int b )
    {
        switch( state )
        {
            case AFTER_ESC:
                if( b == '[' )
                    state = CSI;
                else if( b == ']' )
                    state = OSC;
                else if( b < 0x20 || b > 0x2F ) // intermediates go on, any other byte ends it
                    state = TEXT;
                return -1;
            case CSI:
                if( b >= 0x40 && b <= 0x7E )
                    state = TEXT;
                return -1;
            case OSC:
                if( b == BEL )
                    state = TEXT;
                else if( b == ESC )
                    state = OSC_ESC;
                return -1;
            case OSC_ESC:
                state = b == '\\' ? TEXT : OSC;
                return -1;
            default:
                if( b == ESC )
                {
                    state = AFTER_ESC;
                    return -1;
                }
                return b;
        }
    }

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
