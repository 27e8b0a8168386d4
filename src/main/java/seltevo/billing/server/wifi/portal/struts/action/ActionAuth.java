/*
 * Handles the portal login form. A submitted form passes when the client IP is already alive in
 * the WiFiManager or when RADIUS accepts the login and password. After an accept, the IP is
 * registered in the manager with its credentials and session id, and then the start script runs
 * with values taken from the RADIUS reply. A pass redirects to the stored originalTarget or to
 * "/". Anything else shows the form again, with config-driven attributes and an error message
 * where one was set.
 */
package seltevo.billing.server.wifi.portal.struts.action;

import seltevo.billing.server.wifi.GlobalConfig;
import seltevo.billing.server.wifi.WiFiManager;
import seltevo.billing.server.wifi.common.IpInfo;
import seltevo.billing.server.wifi.common.WiFiUtil;
import seltevo.billing.server.wifi.util.RadiusUtil;
import seltevo.billing.server.wifi.util.ScriptUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.common.Utils;

public class ActionAuth extends Action {
	
	private static Logger log = Logger.getLogger("portal");

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String login = request.getParameter("login");
		String passwd = request.getParameter("password");
		GlobalConfig cfg = (GlobalConfig) servlet.getServletContext().getAttribute("cfg");
		String realm = cfg.isUseRealm()?request.getParameter("realm"):null;
		String ip = request.getRemoteAddr();
		boolean submitted = request.getParameter("submitted") != null;
		WiFiManager manager = (WiFiManager) servlet.getServletContext().getAttribute("manager");
		// если уже авторизовались, пускаем дальше

		if(submitted) {
			// The alive check comes first, so an IP that is already registered is not sent to
			// RADIUS again.
			if(manager.isIpAlive(WiFiUtil.getIp(ip), false) || checkAuth(login, passwd, ip, realm, request)) {
				String target = (String) request.getSession().getAttribute("originalTarget");
				if (!Utils.isEmptyString(target)) {
					return new ActionForward(target, true);
				} else {
					request.getSession().removeAttribute("originalTarget");
					return new ActionForward("/", true);
				}
			}
		}
		// Reached on the first display of the form and after a failed submit; both use the
		// "authFailed" forward.
		request.setAttribute("cardLink", cfg.getCardLink());
		if(cfg.isUseRealm()) {
			request.setAttribute("realms", cfg.getRealms());
		}
		if(cfg.isRemindPassword()) {
			request.setAttribute("remindPassword", cfg.isRemindPassword());
		}
		if(!Utils.isEmptyString(cfg.getPortalHttpsUrl())) {
			request.setAttribute("securityLink", cfg.getPortalHttpsUrl());
		}
		return mapping.findForward("authFailed");
	}

	/**
	 * Returns true only after RADIUS sends ACCESS_ACCEPT. Empty fields, a rejection, a null reply
	 * and any exception all return false, and an exception adds no error attribute.
	 */
	private boolean checkAuth(String login, String passwd, String ip, String realm, HttpServletRequest request) {

		RadiusUtil radiusUtil = (RadiusUtil) servlet.getServletContext().getAttribute("radiusUtil");
		boolean result = false;
		
		if(!Utils.isEmptyString(login) && !Utils.isEmptyString(passwd)) {
			try {
				String acctSessionId = ip + "_" + System.currentTimeMillis();
				RadiusPacket response = radiusUtil.authUser(login, passwd, ip, realm, acctSessionId);
				log.info("checking aunthecation...");
				if(response!=null && response.getCode() == RadiusPacket.ACCESS_ACCEPT ) {
					log.info("aunthecation accepted!!");
					// Registration happens before the script runs, so the manager already knows
					// the IP when the start script starts.
					sendWiFiAddSignal(ip, login, passwd, acctSessionId);
					runScript(response, ip);
					result = true;
				} else {
					log.info("aunthecation rejected!!");	
					addAuthErrorToRequest(request, response);					
				}									
			} catch (Exception e) {							
				e.printStackTrace();			
			}			
		} else {						
			String error = "Вы должны заполнить логин и пароль";	
			request.setAttribute("error", error);
		}
		return result;
	}

	/**
	 * Builds one string per configured auth attribute, in config order, from the RADIUS reply. It
	 * reads an integer or a string value according to the configured "type".
	 */
	private void runScript(RadiusPacket response, String ip) {		
		GlobalConfig cfg = (GlobalConfig) servlet.getServletContext().getAttribute("cfg");
		List<Map<String, String>> authAttrs = cfg.getAuthAttrs();
		RadiusUtil radiusUtil = (RadiusUtil) servlet.getServletContext().getAttribute("radiusUtil");
		ScriptUtil scriptUtil = (ScriptUtil) servlet.getServletContext().getAttribute("scriptUtil");
		List<String> atrList = new ArrayList<String>();
		try {
			for(Map<String, String> map : authAttrs) {
				Integer vendorCode = Integer.valueOf(map.get("vendorCode"));
				Integer attrCode = Integer.valueOf(map.get("attrCode"));
				String type = map.get("type");
				String param = null;
				if(type.equals("integer")) {
					Integer value = radiusUtil.getIntAtrrubuteValue(response, vendorCode,  attrCode);
					if(value != null) {
						param = value.toString();
					}
				} else if(type.equals("string")) {
					param = radiusUtil.getStringAtrrubuteValue(response, vendorCode, attrCode);
				}
				// A missing value, or a type other than integer or string, clears the list. That
				// makes the script run with no arguments instead of a partial list.
				if(param == null) {
					atrList.clear();
					throw new RuntimeException("Value for vendor code = " + vendorCode + " and attribute code = " + attrCode +" is NULL!!");
				}
				atrList.add(param);
			}			
		} catch (Exception e) {
			log.error("", e);
		}
		scriptUtil.runStartScript(ip, atrList);
	}

	private void sendWiFiAddSignal(String ip, String login, String passwd, String acctSessionId) throws IOException {
		WiFiManager manager = (WiFiManager) servlet.getServletContext().getAttribute("manager");
		// The current time and the password are stored with the login. ActionBase reads the login
		// and the password back by IP for later pages.
		IpInfo info = new IpInfo(WiFiUtil.getIp(ip), new Date().getTime(), login, acctSessionId);
		info.setPasswd(passwd);
		manager.add(info);	
	}

	private void addAuthErrorToRequest(HttpServletRequest request, RadiusPacket response) {		
		if(response==null) {
			String error = "Ошибка авторизации - обратитесь к администратору";	
			request.setAttribute("error", error);				
			return;
		}
		if(response.getCode() != RadiusPacket.ACCESS_ACCEPT ) {
			String error = "";
			// attribute 18 = Reply-Message
			int errorCode = Utils.parseInt(response.getStringAttribute(-1, 18, null));
			switch (errorCode) {
			case 2:
				error = "Неверный пароль ";
				break;

			case 4:
				error = "У вас недостаточно средств на счету  " ;		
				break;

			case 14:
				error = "Неверный логин ";

				break;

			default:
				error = "Ошибка авторизации - обратитесь к администратору ";
				break;
			}
			request.setAttribute("error", error);
		}		
	}
}
