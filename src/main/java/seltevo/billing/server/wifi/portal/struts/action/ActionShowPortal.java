/*
 * Shows the portal start page for the client. It finds the login stored for the client IP, asks
 * the billing server for that login's balance, and passes the balance and the showStatistics flag
 * to the "accessOk" view.
 */
package seltevo.billing.server.wifi.portal.struts.action;

import seltevo.billing.module.common.Request;
import seltevo.billing.server.wifi.GlobalConfig;
import seltevo.billing.server.wifi.common.WiFiUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ru.seltevo.common.XMLUtils;

public class ActionShowPortal extends ActionBase {
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	
		GlobalConfig cfg = (GlobalConfig) servlet.getServletContext().getAttribute("cfg");
		String ip = request.getRemoteAddr();		
		// The login is null when the IP is not registered, and the balance request is then still
		// sent with that null.
		String login = getUserLogin(ip);		
		double balance = getBalance(login);
		request.setAttribute("balance", balance);
		request.setAttribute("showStatistics", cfg.isShowStatistics());
		return mapping.findForward("accessOk");
		
	}

	/**
	 * Sends a "WiFiGetBalanceInfo" request for the login. It returns the "value" attribute of the
	 * "balance" node when the status check passes, and 0 when it fails. A missing or non-numeric
	 * value also gives 0 through getFloatValue, whose float result is widened to double.
	 */
	private double getBalance(String login) {
		GlobalConfig cfg = (GlobalConfig) servlet.getServletContext().getAttribute("cfg");

		Request request = new Request();
		request.setModule("dialup");
		request.setAction("WiFiGetBalanceInfo");
		request.setAttribute("userLogin", login);
		request.setAttribute("mid", cfg.getMid());		
		Document doc = WiFiUtil.getDocument(request, cfg.isUseHttps()?cfg.getServerHttpsUrl():cfg.getServerHttpUrl(), cfg.getServerLogin(), cfg.getServerPasswd());
		if (WiFiUtil.checkStatus(doc) == null) {
			Node balance = XMLUtils.getNode(doc, "balance");
			String balStr = XMLUtils.getAttributeValue(balance, "value", "");
			return getFloatValue(balStr, 0);
		}
		return 0;
	}
	/**
	 * Parses a float, returning the default value if parsing fails.
	 *
	 * @param value
	 * @param def
	 * @return
	 */
	public final float getFloatValue(String value, float def)
	{
		try
		{
			return	Float.parseFloat(value);
		}
		catch(Exception ex)
		{
			return	def;
		}
	}
}
