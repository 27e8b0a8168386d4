/*
 * Writes error records into a table that changes with each month. insert builds the table name
 * from the event's year and month, creates that table on first use, then adds one row through the
 * connection given to the constructor. Any failure is printed and swallowed, so callers never see
 * an exception and cannot tell whether the row was written.
 */
package seltevo.billing.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;

import seltevo.billing.common.TimeUtils;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ErrorJournal
{
    private Connection _con;

    public ErrorJournal(Connection con)
    {
        this._con = con;
    }

    public void insert(GregorianCalendar dt, int mid, String msgTitle, String msgText)
    {
        try
        {
            // The yyyyMM suffix gives one table per calendar month, so every row for a given month
            // lands in the same table.
            String tableName = "data_log_error_" + TimeUtils.format(dt, "yyyyMM");
            String query = null;
            // The existence check avoids running DDL on every insert; IF NOT EXISTS still covers a
            // table that is created between the check and the statement.
            if (!ServerUtils.tableExists(_con, tableName))
            {
                query =
                    "CREATE TABLE IF NOT EXISTS " + tableName + "( " +
                    "id int(11) NOT NULL auto_increment, " +
                    "dt date NOT NULL default '0000-00-00', " +
                    "hh tinyint(4) NOT NULL default '0', " +
                    "mid int(11) NOT NULL default '0', " +
                    "msg_title varchar(100) NOT NULL default '', " +
                    "msg_data text NOT NULL default '', " +
                    "PRIMARY KEY (id), KEY mid_dt_hh (mid,dt,hh) )";
                try (Statement st = _con.createStatement())
                {
                    st.executeUpdate(query);
                }
            }
            // The leading null lets the auto_increment id assign itself; the five placeholders
            // follow the column order dt, hh, mid, msg_title, msg_data.
            query = "INSERT INTO "+ tableName + " VALUES ( null, ?, ?, ?, ?, ? )";
            try (PreparedStatement psInsertError = _con.prepareStatement(query))
            {
                int i = 1;
                psInsertError.setDate(i++, TimeUtils.convertCalendarToSqlDate(dt));
                // Only the hour is stored beside the date, matching the mid_dt_hh index.
                psInsertError.setInt(i++, dt.get(Calendar.HOUR_OF_DAY));
                psInsertError.setInt(i++, mid);
                psInsertError.setString(i++, msgTitle);
                psInsertError.setString(i++, msgText);
                psInsertError.executeUpdate();
            }
        }
        catch( Exception ex)
        {
            ex.printStackTrace();
        }

    }
}
