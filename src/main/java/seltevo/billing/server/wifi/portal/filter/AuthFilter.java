/*
 * Sends any client whose IP the WiFiManager does not report as alive to /auth.do, but still lets
 * through the auth and password pages and static files. A "target" request parameter is first
 * saved in the session as originalTarget, where the auth action later reads it to choose its
 * redirect.
 */
package seltevo.billing.server.wifi.portal.filter;

import seltevo.billing.server.wifi.WiFiManager;
import seltevo.billing.server.wifi.common.WiFiUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ru.seltevo.common.Utils;

public class AuthFilter implements Filter {

	ServletContext context = null;
	private WiFiManager manager = null;

	public void destroy() {};
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		String target = request.getParameter("target");
		if (!Utils.isEmptyString(target))
			request.getSession().setAttribute("originalTarget", target);
		// doAuth returns true only when it has already sent a redirect, and in that case the rest
		// of the chain must not run.
		if (!doAuth(request, response))
			chain.doFilter(request, response);
	}

	private boolean doAuth(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String ip = request.getRemoteAddr();
		// The URI is lower-cased before the checks, so "/Img/LOGO.PNG" counts as a .png and is let
		// through.
		String uri = request.getRequestURI().toLowerCase();
		if (!isUserLoged(ip) && 						// new user
			!uri.startsWith("/auth") &&					// not the auth action
			!uri.endsWith(".css") &&					// static resources
			!uri.endsWith(".jpg") &&
			!uri.endsWith(".gif") &&
			!uri.endsWith(".html") &&
			!uri.endsWith(".shtml") &&
			!uri.startsWith("/password.do") &&			//also password
			!uri.endsWith(".js") &&  					//  js-script
			!uri.endsWith(".png")) {
			response.sendRedirect("/auth.do");
			return true;
		}
		return false;
	}

	/**
	 * The "manager" context attribute must be set before the filter starts, because isUserLoged
	 * calls it on each request.
	 */
	public void init(FilterConfig cfg) throws ServletException {
		context = cfg.getServletContext();
		manager = (WiFiManager) context.getAttribute("manager");
	}

	private boolean isUserLoged(String ip) {
		return manager.isIpAlive(WiFiUtil.getIp(ip), false);
	}

}
