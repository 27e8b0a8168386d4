/*
 * Drives a command/response exchange over a pair of streams: commands are written as text and
 * flushed, then input is polled and collected until the text received so far matches a pattern.
 * setEndString and setRegexp both end in one compiled DOTALL pattern, the literal end string being
 * quoted first, and readFromInput needs that pattern set before it is called.
 */
package seltevo.billing.server.util.terminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TerminalManager
{
    private static Logger log = Logger.getLogger( TerminalManager.class );

    private InputStream input = null;
    private String endString = null;

    private String regexp   = null;
    Pattern pattern = null;

    private int timeout = 0;
    private OutputStreamWriter writer;

    public TerminalManager( InputStream input, OutputStream out )
    {
        this.input = input;

        // Commands are encoded with the platform default charset.
        writer = new OutputStreamWriter( out );
    }

    /**
     * Do command
     * @param command
     * @return Command output
     * @throws Exception
     */
    public String doCommand( String command )  throws Exception
    {
        doCommandAsync( command );
        return readFromInput();
    }


    /**
     * Returns everything read since the call began, including the text that matched the end
     * condition.
     */
    public String readFromInput() throws IOException, TimeoutException {
        StringBuffer buffer = new StringBuffer();
        long start = System.currentTimeMillis() ;

        while( true )
        {
            {
                try {
                    // Polls every 100 ms instead of blocking in read(), so the timeout check runs
                    // even when the host sends nothing.
                    Thread.sleep( 100 );
                }
                catch ( InterruptedException e ) {       
                    e.printStackTrace();
                }

                // Only bytes already available are read, so read() here does not wait for more.
                while( input.available() > 0 )
                {
                int b = input.read();
                if( b == -1 )
                    break;

                // Each byte becomes one char, so the buffer is a byte-for-byte ISO-8859-1 view of
                // the input.
                buffer.append( (char)b );
                start = System.currentTimeMillis();
                }

                // find() searches the whole accumulated buffer, so the end text may match anywhere
                // in it, not only at the end; DOTALL lets '.' cross line breaks.
                if ( pattern.matcher( buffer ).find() )
                    break;

                // timeout counts from the last received byte
                if( timeout > 0 && (System.currentTimeMillis() - start) > timeout )
                {
                    // With timeout 3000 and a last byte arriving at 10 s, the first poll after 13
                    // s reaches this point and throws.
                    log.error( " timeout wait exceeded("+timeout+")....Last buffer="+buffer.toString()+"#" );
                    throw new TimeoutException();
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Do command without reading result
     * @param command
     * @throws Exception
     */
    public void doCommandAsync( String command ) throws Exception {
        writer.write( command );
        writer.flush();
    }


    /**
     * Get endString
     * @return String
     */
    public String getEndString()
    {
        return endString;
    }

    /**
     * Set endString
     * @param endString
     */
    public void setEndString( String endString )
    {
        this.endString = endString;
        if( endString != null )
            setRegexp(Pattern.quote(endString));
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp( String regexp ) {
        this.regexp = regexp;
        if( regexp != null )
            pattern = Pattern.compile( regexp, Pattern.DOTALL);
    }

    @Deprecated
    public void setRegexp( String regexp, int regexpBufferSize ) {
        setRegexp( regexp );
    }

    /**
     * Get timeout
     * @return int
     */
    public int getTimeout()
    {
        return timeout;
    }

    /**
     * Set timeout
     * @param timeout
     */
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    @Deprecated
    public int getRegexpBufferSize() {
        return 0;
    }

    @Deprecated
    public void setRegexpBufferSize( int regexpBufferSize ) {
    }
}
