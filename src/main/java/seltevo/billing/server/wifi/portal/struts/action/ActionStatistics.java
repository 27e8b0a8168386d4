/*
 * Prepares the statistics page. It picks the HTTPS statistics and portal URLs when the request
 * came over HTTPS, and passes them to the view with the login and password stored for the client
 * IP and the configured mid.
 */
package seltevo.billing.server.wifi.portal.struts.action;

import seltevo.billing.server.wifi.GlobalConfig;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ActionStatistics extends ActionBase {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		GlobalConfig cfg = (GlobalConfig) servlet.getServletContext().getAttribute("cfg");
		String statUrl = cfg.getStatHttpUrl();
		String backUrl = cfg.getPortalHttpUrl();
		String ip = request.getRemoteAddr();
		String login = getUserLogin(ip);
		String password = getUserPasswd(ip);
        // The check is on the request URL's scheme prefix, so any URL that starts with "https"
        // switches both the stat URL and the back link together.
        if(request.getRequestURL().toString().startsWith("https")) {
        	statUrl = cfg.getStatHttpsUrl();
        	backUrl = cfg.getPortalHttpsUrl();
        }
		// the page posts these to statUrl, so the password stays out of the URL
		request.setAttribute("statUrl", statUrl);
		request.setAttribute("login", login);
		request.setAttribute("password", password);
		request.setAttribute("midAuth", cfg.getMid());
		request.setAttribute("backUrl", backUrl);
		return mapping.findForward("statistics");
	}
}
