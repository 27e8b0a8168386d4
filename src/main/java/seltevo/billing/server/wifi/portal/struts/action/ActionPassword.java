/*
 * Handles the password reminder form. Once the form is submitted, it checks the e-mail address. A
 * valid address goes to the billing server as a "WiFiGetPassword" request in the "dialup" module
 * with the configured mid, and the status text of the reply decides between the "ok" and "input"
 * forwards. Each failure sets an "error" attribute and shows the form again.
 */
package seltevo.billing.server.wifi.portal.struts.action;

import seltevo.billing.module.common.Request;
import seltevo.billing.server.wifi.GlobalConfig;
import seltevo.billing.server.wifi.common.WiFiUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;

import ru.seltevo.common.Utils;

public class ActionPassword extends Action {

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {

		boolean submit = request.getParameter("submit") != null;
		if (submit) {
			String email = request.getParameter("email");
			String error = null;
			if (Utils.isEmptyString(email)) {
				error = "Вы забыли ввести e-mail";
				addError(request, error);
				return mapping.findForward("input");
			} else {
				if (email.matches("^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$")) {
					error = sendMail(email);
					if (error != null) {
						addError(request, error);
						return mapping.findForward("input");
					} else
						return mapping.findForward("ok");
				} else {
					error = "Введен неверный адрес. Пожалуйста повторите набор";
					addError(request, error);
					return mapping.findForward("input");
				}

			}

		} else {
			return mapping.findForward("input");
		}

	}

	private void addError(HttpServletRequest request, String error) {
		request.setAttribute("error", error);
	}

	/**
	 * Returns null when the server reports success and an error text otherwise; execute depends on
	 * that null to choose "ok".
	 */
	private String sendMail(String email) {
		Request request = new Request();
		GlobalConfig cfg = (GlobalConfig) servlet.getServletContext().getAttribute("cfg");
		int mid = cfg.getMid();
		String serverLogin = cfg.getServerLogin();
		String serverPasswd = cfg.getServerPasswd();
		String serverHttpUrl = cfg.getServerHttpUrl();
		String serverHttpsUrl = cfg.getServerHttpsUrl();
		boolean useHttps = cfg.isUseHttps();
		request.setModule("dialup");
		request.setAction("WiFiGetPassword");
		request.setAttribute("wifi.email", email);
		request.setAttribute("mid", mid);

		// Whether the request uses the HTTPS or the HTTP server URL depends on the config's
		// useHttps flag.
		Document doc = WiFiUtil.getDocument(request, useHttps ? serverHttpsUrl : serverHttpUrl, serverLogin, serverPasswd);
		return WiFiUtil.checkStatus(doc);
	}
}
