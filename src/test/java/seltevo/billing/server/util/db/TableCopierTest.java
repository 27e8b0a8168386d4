/*
 * Copies one contract row with TableCopier, with some columns overridden by SQL expressions, then
 * changes the copy with updateColumns and updateColumn and reads it back. Each ColumnValue returns
 * SQL text that the database evaluates against the source row. Columns that are not overridden,
 * such as date1 and closesumma, are copied unchanged. The finally block deletes both the source
 * row and the copy.
 */
package seltevo.billing.server.util.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.SetupTest;

class TableCopierTest
{
	@Test
	void copiesRowWithOverriddenColumns() throws Exception
	{
		// The instance initializer starts the connection pool before a connection is taken from
		// it.
		DefaultServerSetup db = new DefaultServerSetup("radius")
		{
			{
				initConnectionPool();
			}
		};
		try (Connection con = db.getDBConnectionFromPool())
		{
			SetupTest.createSchema(con);
			PreparedStatement ps = con.prepareStatement("INSERT INTO contract (title, pswd, date1, closesumma) VALUES ('copier-test', 'p1', '2024-01-02', 12.5)",
				Statement.RETURN_GENERATED_KEYS);
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			keys.next();
			int id = keys.getInt(1);
			try
			{
				// The expression runs on the source row, so the title becomes copier-test-copy.
				Map<String, ColumnValue> values = Map.of("title", () -> "CONCAT(title, '-copy')");
				TableCopier copier = new TableCopier(con);
				// The condition is plain SQL text, and the copy gets a new generated id.
				int copy = copier.copyRecord("contract", "id=" + id, values);
				assertNotEquals(id, copy);
				copier.updateColumns("contract", Map.of("status", () -> "3"), "id=" + copy);
				// The value contains an apostrophe and is stored as it is.
				copier.updateColumn("contract", "pswd", "it's", "id=" + copy);

				PreparedStatement read = con.prepareStatement("SELECT title, pswd, date1, closesumma, status FROM contract WHERE id=?");
				read.setInt(1, copy);
				ResultSet rs = read.executeQuery();
				rs.next();
				// closesumma was inserted as 12.5 and reads back as 12.50.
				assertEquals("copier-test-copy it's 2024-01-02 12.50 3",
					rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5));

				// a bad condition reaches the caller
				assertThrows(SQLException.class, () -> copier.copyRecord("contract", "no_such_column=1", values));
			}
			finally
			{
				// The LIKE pattern matches both the source row and its copy.
				con.createStatement().executeUpdate("DELETE FROM contract WHERE title LIKE 'copier-test%'");
			}
		}
	}
}
