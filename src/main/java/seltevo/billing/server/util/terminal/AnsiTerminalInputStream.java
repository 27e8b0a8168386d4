package seltevo.billing.server.util.terminal;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a terminal's output on without its ANSI (ECMA-48) escape sequences: ESC [ ... final
 * byte (CSI), ESC ] ... BEL or ESC \ (OSC), and ESC with intermediates and a final byte.
 * A sequence may come split over several reads. available() counts only the bytes that pass,
 * so a reader polling it (TerminalManager) never blocks on a sequence alone.
 */
public class AnsiTerminalInputStream
    extends FilteringInputStream
{
    private static final int ESC = 0x1B;
    private static final int BEL = 0x07;

    private static final int TEXT = 0, AFTER_ESC = 1, CSI = 2, OSC = 3, OSC_ESC = 4;

    private int state = TEXT;

    public AnsiTerminalInputStream( InputStream in )
    {
        super( in );
    }

    /** Feeds one byte; returns it when it is text, -1 when it belongs to a sequence. */
    @Override
    protected int filter( int b )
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
}
