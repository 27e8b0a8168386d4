package ru.seltevo.bgbilling.server.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Servlet helpers.
 */
public class ServletUtils {

    /**
     * Client address: the first address of the header named by web.ip.header (a proxy's
     * X-Forwarded-For, for example) when set and present, else the remote address.
     */
    public static String getIpFromHeader(HttpServletRequest request, Setup setup) {
        String header = setup.get("web.ip.header", null);
        String value = header == null ? null : request.getHeader(header);
        if (value == null || value.trim().length() == 0) {
            return request.getRemoteAddr();
        }
        return value.split(",")[0].trim();
    }
}
