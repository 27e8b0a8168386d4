/*
 * Logs in to a local telnetd through TelnetSession. Before each call, the awaited end string is
 * moved to the prompt that call should stop on. A prompt that never comes must end connect with a
 * TimeoutException.
 */
package seltevo.billing.server.util.telnet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

/** Needs the local telnetd of .ci/run and its user bgtest (password bgtest, shell bash). */
class TelnetSessionTest
{
    @Test
    void logsInAndRunsCommand() throws Exception
    {
        TelnetSession telnet = new TelnetSession( "127.0.0.1", 23 );
        telnet.setTimeout( 10000 );
        telnet.setEndString( "login: " );
        try
        {
            // the server only shows its login prompt once the options are negotiated
            String banner = telnet.connect();
            // 0xFF is the telnet IAC byte, so finding it would mean option negotiation leaked into
            // the returned text.
            assertFalse( banner.contains( "\u00ff" ), banner );
            telnet.setEndString( "Password: " );
            telnet.doCommand( "bgtest" );
            telnet.setEndString( "$ " );
            telnet.doCommand( "bgtest" );
            // The empty quotes keep the echoed command line from matching hello, so only the
            // command's output can.
            String out = telnet.doCommand( "echo hel''lo" );
            assertTrue( out.contains( "hello\r\n" ), out );
            assertFalse( out.contains( "\u001b" ), out );
        }
        finally
        {
            telnet.disconnect();
        }
    }

    @Test
    void promptNeverShownTimesOut() throws Exception
    {
        TelnetSession telnet = new TelnetSession( "127.0.0.1", 23 );
        telnet.setTimeout( 1000 );
        telnet.setEndString( "no such prompt" );
        try
        {
            assertThrows( TimeoutException.class, telnet::connect );
        }
        finally
        {
            // disconnect runs even after connect timed out, so it must cope with a session that
            // never logged in.
            telnet.disconnect();
        }
    }
}
