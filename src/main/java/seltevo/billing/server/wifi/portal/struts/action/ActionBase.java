/*
 * Base action that finds the login or password stored for a client IP in the WiFiManager's IP map.
 * Each lookup returns null when the IP has no entry.
 */
package seltevo.billing.server.wifi.portal.struts.action;

import seltevo.billing.server.wifi.WiFiManager;
import seltevo.billing.server.wifi.common.IpInfo;
import seltevo.billing.server.wifi.common.WiFiUtil;

import org.apache.struts.action.Action;

public class ActionBase extends Action {
		
	protected String getUserLogin(String ip) {
		String result = null;		
		WiFiManager manager = (WiFiManager) servlet.getServletContext().getAttribute("manager");
		
		// The remote address string is converted with WiFiUtil.getIp so that it matches the keys
		// that ActionAuth stores.
		IpInfo info = manager.getIpHash().get(WiFiUtil.getIp(ip));
		if(info!=null) {
			result = info.getLogin();
		}
		return result;
	}
	protected String getUserPasswd(String ip) {
		String result = null;		
		WiFiManager manager = (WiFiManager) servlet.getServletContext().getAttribute("manager");		
		IpInfo info = manager.getIpHash().get(WiFiUtil.getIp(ip));
		if(info!=null) {
			result = info.getPasswd();
		}
		return result;
	}
}
