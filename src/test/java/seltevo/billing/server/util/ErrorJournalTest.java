package seltevo.billing.server.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

class ErrorJournalTest
{
    @Test
    void writesRowIntoTableOfTheMonth() throws Exception
    {
        DefaultServerSetup db = new DefaultServerSetup( "radius" )
        {
            {
                initConnectionPool();
            }
        };
        GregorianCalendar dt = new GregorianCalendar( 2001, 0, 15, 13, 5 );
        Connection con = db.getDBConnectionFromPool();
        try
        {
            con.createStatement().executeUpdate( "DROP TABLE IF EXISTS data_log_error_200101" );
            new ErrorJournal( con ).insert( dt, 7, "title", "text" );

            ResultSet rs = con.createStatement().executeQuery( "SELECT dt, hh, mid, msg_title, msg_data FROM data_log_error_200101" );
            rs.next();
            assertEquals( "2001-01-15 13 7 title text",
                rs.getString( 1 ) + " " + rs.getInt( 2 ) + " " + rs.getInt( 3 ) + " " + rs.getString( 4 ) + " " + rs.getString( 5 ) );
        }
        finally
        {
            con.createStatement().executeUpdate( "DROP TABLE IF EXISTS data_log_error_200101" );
            con.close();
        }
        // errors stay inside the journal
        assertDoesNotThrow( () -> new ErrorJournal( con ).insert( dt, 7, "title", "text" ) );
    }
}
