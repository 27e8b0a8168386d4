package seltevo.billing.server.util.exslt;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;

/**
 * Выборка из БД для использования в EXSLT скриптах
 * При этом подключение к БД берется из пула соединений.
 */
public class SQLQuery
{
	private static final Logger logger=Logger.getLogger("server");

	/**
	 * Сервер конфигурации
	 */
	private Setup setup;

	public SQLQuery()
	{
		setup=Setup.getSetup();
	}

	/**
	 * Вернуть результат запроса
	 * @param query SQL запрос
	 * @return Элемент для возвращения в XML выборку
	 */
	public Element select(String query)
	{
		Element result=null;
		Document doc=XMLUtils.newDocument();
		Connection con=setup.getDBConnectionFromPool();
		try
		{
			result=doc.createElement("data");
			doc.appendChild(result);

			try(PreparedStatement ps=con.prepareStatement(query); ResultSet rs=ps.executeQuery())
			{
				ServerUtils.resultSetToXML(rs, result, "row");
			}
		}
		catch(Exception e)
		{
			logger.error(new StringBuilder("Error on query: ").append(query).append(" ").append(e.getMessage()).toString(), e);
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
		return result;
	}
}
