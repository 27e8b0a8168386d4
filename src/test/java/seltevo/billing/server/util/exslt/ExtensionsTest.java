/*
 * Runs a Xalan stylesheet that calls ConfigReader and SQLQuery as Java extensions. The global
 * Setup is replaced with a test Setup so that these extensions read its configuration and its
 * database; the old Setup is put back in the finally block. The expected text joins the four
 * results with pipes: a module setting, a setup setting, the contract row and the row count of a
 * failing query.
 */
package seltevo.billing.server.util.exslt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.processor.TransformerFactoryImpl;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.SetupTest;

class ExtensionsTest
{
	/**
	 * getValue reads a key for module 77 or, with module 0, from the setup. sql:select returns row
	 * elements with one attribute per column.
	 */
	private static final String XSL =
		"<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
		+ " xmlns:cfg='xalan://seltevo.billing.server.util.exslt.ConfigReader'"
		+ " xmlns:sql='xalan://seltevo.billing.server.util.exslt.SQLQuery'>"
		+ "<xsl:output method='text'/><xsl:param name='id'/>"
		+ "<xsl:template match='/'>"
		+ "<xsl:value-of select=\"cfg:getValue(cfg:new(), 77, 'xslt.test')\"/>|"
		+ "<xsl:value-of select=\"cfg:getValue(cfg:new(), 0, 'db.user')\"/>"
		+ "<xsl:for-each select=\"sql:select(sql:new(), concat('SELECT title, status FROM contract WHERE id=', $id))/row\">"
		+ "|<xsl:value-of select='@title'/>:<xsl:value-of select='@status'/></xsl:for-each>"
		+ "|<xsl:value-of select=\"count(sql:select(sql:new(), 'SELECT * FROM no_such_table')/row)\"/>"
		+ "</xsl:template></xsl:stylesheet>";

	@Test
	void stylesheetReadsSettingsAndRows() throws Exception
	{
		// The old Setup is saved here and restored in the finally block, so later tests see it
		// again.
		Setup old = Setup.getSetup();
		Setup setup = new Setup("radius")
		{
			{
				initConnectionPool();
			}
		};
		// cfg:new() and sql:new() pick up this Setup.
		Setup.setSetup(setup);
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			SetupTest.createSchema(con);
			// REPLACE keeps a rerun from hitting a duplicate key.
			con.createStatement().executeUpdate("REPLACE INTO module_config (mid, `key`, value) VALUES (77, 'xslt.test', 'from module')");
			PreparedStatement ps = con.prepareStatement("INSERT INTO contract (title, date1, status) VALUES ('xslt-test', '2024-01-01', 3)",
				Statement.RETURN_GENERATED_KEYS);
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			keys.next();

			Transformer transformer = new TransformerFactoryImpl().newTransformer(new StreamSource(new StringReader(XSL)));
			// The id goes in as text and is concatenated into the query inside the stylesheet.
			transformer.setParameter("id", keys.getString(1));
			StringWriter out = new StringWriter();
			// The input document only triggers the root template.
			transformer.transform(new StreamSource(new StringReader("<x/>")), new StreamResult(out));
			// a query that fails gives no rows
			assertEquals("from module|billing|xslt-test:3|0", out.toString());
		}
		finally
		{
			con.createStatement().executeUpdate("DELETE FROM contract WHERE title='xslt-test'");
			con.createStatement().executeUpdate("DELETE FROM module_config WHERE mid=77");
			con.close();
			Setup.setSetup(old);
		}
	}
}
