package seltevo.billing.server.util.db;

/**
 * A column's value for TableCopier: an SQL expression or quoted literal, put into the query as it is.
 */
public interface ColumnValue
{
	public String getInsertString();
}
