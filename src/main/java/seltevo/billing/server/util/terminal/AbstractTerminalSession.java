/*
 * Base for terminal sessions: a subclass opens the streams in initConnection, and connect() hands
 * them to a TerminalManager that writes commands and collects output until an end condition
 * matches. The end condition is either a literal endString (default ">") or a regexp, and each
 * setter clears the other. connect() must run before any command method, since they all use the
 * manager it creates.
 */
package seltevo.billing.server.util.terminal;

import seltevo.billing.common.BGException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

public class AbstractTerminalSession
{
    protected int port;
    protected int timeout = 0;
    protected int socketTimeTimeout = 10000;
    protected String host;

    protected String endString = ">";

    protected TerminalManager finder = null;
    protected String regexp = null;
    protected InputStream inputStream = null;
    protected OutputStream outPutStream = null;

    public AbstractTerminalSession( String host, int port ) {
        this.host = host;
        this.port = port;
    }

    /**
     * Connect to host
     * @return initial output read from the host
     * @throws Exception
     */
    public String connect() throws Exception
    {
        // Subclass hook; this base version does nothing, so the streams stay null.
        initConnection();

        finder = new TerminalManager( inputStream, outPutStream );
        // The timeout reaches the manager only here, so setTimeout after connect() does not change
        // the running session.
        finder.setTimeout( timeout );
        setEndCondition();

        // Blocks until the initial output matches the end condition or the timeout passes.
        return finder.readFromInput();
    }

    protected void initConnection() throws Exception
    {

    }

    private void setEndCondition()
    {
        // endString wins when both are set; if both are null the manager keeps whatever condition
        // it had before.
        if( endString != null )
            finder.setEndString( endString );
        else if( regexp != null )
            finder.setRegexp( regexp );
    }

    /**
     * Do command
     * @param command
     * @return Command result
     * @throws java.io.IOException
     * @throws java.util.concurrent.TimeoutException
     */
    public String doCommand( String command ) throws Exception
    {
        // Re-applied on each call because setEndString only updates this field and reaches the
        // manager only through this step.
        setEndCondition();
        // A carriage return is appended to submit the line; doCommandWithoutEndSymbol sends the
        // text unchanged.
        return finder.doCommand( command + "\r" );
    }

    public void doCommandAsync( String command ) throws Exception
    {
        // Nothing is read and the end condition is not re-applied; this command's output stays in
        // the stream and becomes the start of what the next read returns.
        finder.doCommandAsync( command + "\r" );
    }


    public String doCommandWithoutEndSymbol( String command ) throws Exception
    {
        setEndCondition();
        return finder.doCommand( command );
    }

    /**
     * Disconnect from host
     * @throws seltevo.billing.common.BGException
     */
    public void disconnect()throws BGException
    {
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
        // Clearing regexp makes endString the active condition from the next command on.
        this.regexp =null;
        this.endString = endString;
    }

    /**
     * Get loginPromptSequence
     * @return String
     */
    @Deprecated
    public String getLoginPromptSequence()
    {
        return getEndString();
    }

    /**
     * Set loginPromptSequence
     * @param loginPromptSequence
     */
    @Deprecated
    public void setLoginPromptSequence( String loginPromptSequence )
    {
        setEndString( loginPromptSequence );
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp( String regexp ) {
        this.regexp = regexp;
        endString = null;
        // Unlike setEndString, a new regexp is pushed to an existing manager at once.
        if( finder != null )
            finder.setRegexp( regexp );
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
    public void setTimeout(int timeout)throws SocketException
    {
        // Milliseconds of silence allowed while waiting for a match; 0 waits without limit.
        this.timeout = timeout;
    }

    public int getSocketTimeTimeout()
    {
        return socketTimeTimeout;
    }

    public void setSocketTimeTimeout(int socketTimeTimeout)
    {
        this.socketTimeTimeout = socketTimeTimeout;
    }

    @Deprecated
    public int getRegexpBufferSize() {
        return 0;
    }

    @Deprecated
    public void setRegexpBufferSize( int regexpBufferSize ) {
    }

}
