/*
 * Checks that ErrorJournal writes into a table named by the year and month of the given date,
 * closes every statement it opens on the caller's connection, and keeps its own failures inside.
 * The table is dropped before and after the test so that the one row read back is the one just
 * written.
 */
package seltevo.billing.server.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.SetupTest;

class ErrorJournalTest
{
    @Test
    void writesRowIntoTableOfTheMonth() throws Exception
    {
        // The instance initializer starts the connection pool before a connection is taken from
        // it.
        DefaultServerSetup db = new DefaultServerSetup( "radius" )
        {
            {
                initConnectionPool();
            }
        };
        // January 2001 selects table data_log_error_200101; hour 13 is stored in hh and the minute
        // is not read back.
        GregorianCalendar dt = new GregorianCalendar( 2001, 0, 15, 13, 5 );
        Connection con = db.getDBConnectionFromPool();
        try
        {
            con.createStatement().executeUpdate( "DROP TABLE IF EXISTS data_log_error_200101" );
            // the statements it opens on the caller's connection are closed again
            List<Statement> statements = new ArrayList<Statement>();
            // Statements opened through the wrapper are recorded, so each one can be checked for
            // closing afterwards.
            Connection watched = SetupTest.recording( con, statements );
            new ErrorJournal( watched ).insert( dt, 7, "title", "text" );
            for( Statement st : statements )
                assertTrue( st.isClosed() );

            ResultSet rs = con.createStatement().executeQuery( "SELECT dt, hh, mid, msg_title, msg_data FROM data_log_error_200101" );
            rs.next();
            assertEquals( "2001-01-15 13 7 title text",
                rs.getString( 1 ) + " " + rs.getInt( 2 ) + " " + rs.getInt( 3 ) + " " + rs.getString( 4 ) + " " + rs.getString( 5 ) );
        }
        finally
        {
            // The connection is closed here, so the insert after the finally block runs on a
            // closed connection and must not throw.
            con.createStatement().executeUpdate( "DROP TABLE IF EXISTS data_log_error_200101" );
            con.close();
        }
        // errors stay inside the journal
        assertDoesNotThrow( () -> new ErrorJournal( con ).insert( dt, 7, "title", "text" ) );
    }
}
