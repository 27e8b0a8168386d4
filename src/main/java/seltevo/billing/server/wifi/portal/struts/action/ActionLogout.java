/*
 * Logs a client out by telling the WiFiManager to kill its IP, then invalidates the HTTP session
 * and redirects to "/".
 */
package seltevo.billing.server.wifi.portal.struts.action;

import seltevo.billing.server.wifi.WiFiManager;
import seltevo.billing.server.wifi.common.WiFiUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ActionLogout extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String ip = request.getRemoteAddr();
		sendWiFiKillSignal(ip);
		request.getSession().invalidate();
		return new ActionForward("/", true);
	}

	 /**
	  * A failure in kill is only printed, so the session is still invalidated and the redirect
	  * still happens.
	  */
	 private void sendWiFiKillSignal(String ip) {
		WiFiManager manager = (WiFiManager) servlet.getServletContext().getAttribute("manager");

		try {
			manager.kill(WiFiUtil.getIp(ip));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
