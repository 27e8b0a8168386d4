/*
 * Copies a table row into the same table with one INSERT ... SELECT, and updates columns of rows
 * chosen by a caller-supplied WHERE text. copyRecord first reads only the column names through a
 * one-row query, then builds matching insert and select lists, putting a caller-given ColumnValue
 * expression in place of any named column. Every statement runs on the Connection given to the
 * constructor, which this class never closes.
 */
package seltevo.billing.server.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
* Класс для создания простого DeepCopy записи.
* Позволяет задавать свои поля, которые будут проставлены при копировании.
* Фактически выполняет вставку вида
* INSERT INTO table (all_fields) SELECT (all_fields_with_userdefine) FROM table WHERE uid=100;
*/
public class TableCopier
{
	private static final Logger log = Logger.getLogger("server");
	private Connection con;

	public TableCopier(Connection con)
	{
		this.con=con;
	}

	public int copyRecord(String tableName, String where, Map<String, ColumnValue> valuesPairs) throws SQLException
	{
		int result=0;
		StringBuilder insertQuery=new StringBuilder(200);
		try
		{
			insertQuery.append("INSERT INTO ").append(tableName).append(" ( ");

			StringBuilder insertColumns=new StringBuilder(100);
			StringBuilder selectColumns=new StringBuilder(100);
			// Only the metadata of this result is used, so the number of rows it returns does not
			// matter.
			String query=new StringBuilder("SELECT * FROM ").append(tableName).append(" LIMIT 1").toString();
			PreparedStatement ps=con.prepareStatement(query);
			ResultSet rs=ps.executeQuery();
			ResultSetMetaData meta=rs.getMetaData();
			int size=meta.getColumnCount();
			for(int i=1; i<=size; i++)
			{
				String name=meta.getColumnName(i);
				//если это столбец id и не определено его значение
				if("id".equals(name) && !valuesPairs.containsKey("id"))
				{
					// Leaving id out of both lists means the new row does not get the source row's
					// id.
					continue;
				}
				if(insertColumns.length()!=0)
				{
					insertColumns.append(",");
				}
				insertColumns.append(name);

				if(selectColumns.length()!=0)
				{
					selectColumns.append(",");
				}
				// A mapped column takes its getInsertString text as written; any other column
				// copies its own source value. For columns id,name,cid and the map {cid}, the SQL
				// is "INSERT INTO t ( name,cid ) SELECT name,<expr> FROM t WHERE ...".
				ColumnValue value=valuesPairs.get(name);
				if(value!=null)
					selectColumns.append(value.getInsertString());
				else
					selectColumns.append(name);
			}
			// Closing the statement also closes its ResultSet under JDBC rules.
			ps.close();
			//Генерируем основной запрос
			insertQuery.append(insertColumns);
			insertQuery.append(" ) SELECT ").append(selectColumns);
			insertQuery.append(" FROM ").append(tableName).append(" WHERE ").append(where);

			//Добавляем запись
			PreparedStatement psInsert=con.prepareStatement(insertQuery.toString(), Statement.RETURN_GENERATED_KEYS);
			psInsert.executeUpdate();
			// The returned number is whatever ServerUtils.lastInsertId reads from this statement's
			// generated keys.
			result=ServerUtils.lastInsertId(psInsert);
			psInsert.close();

			return result;
		}
		catch(SQLException e)
		{
			// The log line holds the query text built so far, which is partial if the failure came
			// before the INSERT was finished; the exception is then rethrown.
			log.error(new StringBuilder(String.valueOf(e.getMessage())).append(" [").append(insertQuery.toString()).append("]").toString());
			throw e;
		}
	}

	/**
	 * Only value is bound as a parameter; table, column and where go into the SQL text as given.
	 */
	public void updateColumn(String table, String column, String value, String where) throws SQLException
	{
		StringBuilder query=new StringBuilder(100);
		query.append("UPDATE ").append(table).append(" SET ");
		query.append(column).append("=? WHERE ").append(where);

		PreparedStatement psUpdate=con.prepareStatement(query.toString());
		psUpdate.setString(1, value);
		psUpdate.executeUpdate();
		psUpdate.close();
	}

	public void updateColumns(String table, Map<String, ColumnValue> valuesPairs, String where) throws SQLException
	{
		StringBuilder query=new StringBuilder(100);
		query.append("UPDATE ").append(table).append(" SET ");
		//Проходимся по всем парам для вставки
		for(Map.Entry<String, ColumnValue> e : valuesPairs.entrySet())
		{
			query.append(e.getKey()).append("=").append(e.getValue().getInsertString()).append(',');
		}

		// Each pair adds "col=expr,", so {a,b} yields "a=x,b=y," before the last comma is cut.
		if(valuesPairs.size()>0)
			//Убираем последнюю запятую
			query.setLength(query.length()-1);

		query.append(" WHERE ").append(where);

		PreparedStatement psUpdate=con.prepareStatement(query.toString());
		psUpdate.executeUpdate();
		psUpdate.close();
	}
}
