/*
 * Runs an embedded Tomcat on the loopback address so BGAuthFilter can be tried out. main switches
 * contract logins to title mode and calls start. start wires engine, host, context, servlet and
 * filter in that order and only then calls tomcat.start(). service answers both mapped paths.
 */
package seltevo.billing.server.filters;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.deploy.FilterDef;
import org.apache.catalina.deploy.FilterMap;
import org.apache.catalina.startup.Embedded;

import seltevo.billing.server.Server;

/**
 * Example host of BGAuthFilter: an embedded Tomcat on 127.0.0.1:&lt;port&gt; (default 8080) with the
 * filter in front of /webexecuter and an open /pubexecuter, both served by this servlet, which
 * prints the contract of the session or the login error. Settings: Server.getSetupData(), with
 * contracts logging in by title (web.auth.modes=0:1).
 */
public class BGAuthFilterExample extends HttpServlet {

    public static void main(String[] args) throws Exception {
        // The settings are updated before Tomcat starts, so they are already in place when the
        // first request arrives.
        Server.getSetupData().updateData(Map.of("web.auth.modes", "0:1"));
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Thread.currentThread().join(); // Tomcat's threads are daemons
    }

    public static void start(int port) throws Exception {
        // A fresh temporary directory serves as the Catalina home, the Catalina base and the base
        // directory of both the host and the context.
        String dir = Files.createTempDirectory("bgauth").toString();
        Embedded tomcat = new Embedded();
        tomcat.setCatalinaHome(dir);
        tomcat.setCatalinaBase(dir);
        Engine engine = tomcat.createEngine();
        engine.setDefaultHost("localhost");
        // Tomcat loads this servlet and BGAuthFilter by class name, so it is given the class
        // loader that loaded this example as parent.
        engine.setParentClassLoader(BGAuthFilterExample.class.getClassLoader());
        Host host = tomcat.createHost("localhost", dir);
        engine.addChild(host);
        // The empty path makes this the root context, so the two mappings below answer at
        // /webexecuter and /pubexecuter.
        StandardContext context = (StandardContext) tomcat.createContext("", dir);
        Wrapper wrapper = context.createWrapper();
        wrapper.setName("page");
        wrapper.setServletClass(BGAuthFilterExample.class.getName());
        context.addChild(wrapper);
        context.addServletMapping("/webexecuter", "page");
        context.addServletMapping("/pubexecuter", "page");
        FilterDef filterDef = new FilterDef();
        filterDef.setFilterName("auth");
        filterDef.setFilterClass(BGAuthFilter.class.getName());
        context.addFilterDef(filterDef);
        FilterMap filterMap = new FilterMap();
        filterMap.setFilterName("auth");
        // Only /webexecuter goes through the filter, while /pubexecuter reaches the servlet
        // directly.
        filterMap.addURLPattern("/webexecuter");
        context.addFilterMap(filterMap);
        host.addChild(context);
        tomcat.addEngine(engine);
        tomcat.addConnector(tomcat.createConnector("127.0.0.1", port, false));
        tomcat.start();
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // false means no session is created here, and the session is read only on the /webexecuter
        // branch.
        HttpSession session = request.getSession(false);
        response.setContentType("text/plain");
        // The values are joined with string concatenation, so a parameter or attribute that was
        // never set prints as "null".
        response.getWriter().println("/webexecuter".equals(request.getServletPath())
            ? "contract " + session.getAttribute("clientid")
            : "login page: action=" + request.getParameter("action") + " error=" + request.getAttribute("error") + " lockTime=" + request.getAttribute("lockTime"));
    }
}
