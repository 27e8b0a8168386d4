package seltevo.billing.server.util.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import seltevo.billing.server.util.terminal.FilteringInputStream;

/**
 * Reads the data of a telnet connection (RFC 854) and answers the option negotiation on out:
 * the server may echo and suppress go-ahead (ECHO, SGA), every other option is refused.
 * Subnegotiations and other commands are dropped, IAC IAC gives 255, CR NUL gives CR.
 * available() counts only data bytes, so a reader polling it never blocks on negotiation alone.
 */
public class TelnetInputStream
    extends FilteringInputStream
{
    private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;
    private static final int ECHO = 1, SGA = 3;

    private static final int DATA = 0, CR = 1, COMMAND = 2, OPTION = 3, SUB = 4, SUB_IAC = 5;

    private final OutputStream out;
    private int state = DATA;
    private int verb;

    public TelnetInputStream( InputStream in, OutputStream out )
    {
        super( in );
        this.out = out;
    }

    /** Feeds one byte; returns it when it is data, -1 when it belongs to the protocol. */
    @Override
    protected int filter( int b )
        throws IOException
    {
        switch( state )
        {
            case CR:
                state = DATA;
                if( b == 0 )
                    return -1;
                return filter( b );
            case COMMAND:
                state = DATA;
                if( b == IAC )
                    return IAC;
                if( b >= WILL && b <= DONT )
                {
                    verb = b;
                    state = OPTION;
                }
                else if( b == SB )
                    state = SUB;
                return -1;
            case OPTION:
                state = DATA;
                answer( verb, b );
                return -1;
            case SUB:
                if( b == IAC )
                    state = SUB_IAC;
                return -1;
            case SUB_IAC:
                state = b == SE ? DATA : SUB;
                return -1;
            default:
                if( b == IAC )
                {
                    state = COMMAND;
                    return -1;
                }
                if( b == '\r' )
                    state = CR;
                return b;
        }
    }

    private void answer( int verb, int option )
        throws IOException
    {
        int reply;
        if( verb == WILL )
            reply = option == ECHO || option == SGA ? DO : DONT;
        else if( verb == DO )
            reply = option == SGA ? WILL : WONT;
        else
            return; // WONT and DONT confirm what was refused
        out.write( new byte[] { (byte)IAC, (byte)reply, (byte)option } );
        out.flush();
    }
}
