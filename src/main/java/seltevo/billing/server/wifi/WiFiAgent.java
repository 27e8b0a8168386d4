/*
 * Starts and controls a WiFi access agent from the command line. The "start" command first checks
 * with the billing server via doit, which ends the process if the check fails. It then starts a
 * WiFiManager that listens for agent packets over UDP and a WiFiChecker that refreshes the
 * manager's client table. Next it starts an embedded Tomcat portal that shares the manager and
 * config through servlet-context attributes, an optional DHCP relay and an admin-port listener.
 * Any other command is sent as a UDP datagram to the local admin port, and the reply is printed.
 */
package seltevo.billing.server.wifi;

import seltevo.billing.module.common.Request;
import seltevo.billing.server.filters.SetCharacterEncodingFilter;
import seltevo.billing.server.wifi.common.WiFiUtil;
import seltevo.billing.server.wifi.dhcp.RelayAgent;
import seltevo.billing.server.wifi.portal.filter.AuthFilter;
import seltevo.billing.server.wifi.util.RadiusUtil;
import seltevo.billing.server.wifi.util.ScriptUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;

import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.deploy.FilterDef;
import org.apache.catalina.deploy.FilterMap;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.ssi.SSIServlet;
import org.apache.catalina.startup.Embedded;
import org.apache.jasper.servlet.JspServlet;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionServlet;
import org.w3c.dom.Document;

import ru.seltevo.common.Utils;

public class WiFiAgent
{
	public final static String RESOURCE_BUNDLE_NAME = "wifi_agent";
	public final static String PORTAL_LOG_NAME = "portal";
	public final static String AGENT_LOG_NAME = "wifiAgent";

	private static Logger log = Logger.getLogger(AGENT_LOG_NAME);
		

	/**
	 * The first argument picks the action and is trimmed first. With no arguments, only the help
	 * text is printed.
	 */
	public static void main(String[] args_)
	{
		GlobalConfig cfg = GlobalConfig.getGlobalConfig();
		int portAdmin = cfg.getAdminPort();
		if(args_.length > 0)
		{
			String command = args_[0].trim();
			if(command.equals("start"))
			{
				startAgent(args_);
			}
			else if(command.equals("help"))
			{
				showHelp();
			}
			else
			{
				// Any word other than "start" or "help", including "stop", is sent unchanged to
				// the running agent's admin port.
				executeCommand(command, portAdmin);
			}
		}
		else
		{
			showHelp();
		}
	}

	private static void executeCommand(String command_, int portAdmin_)
	{
		try
		{
			byte[] data = command_.getBytes("ISO-8859-1");
			DatagramPacket packet = new DatagramPacket(data, data.length);
			packet.setAddress(InetAddress.getByName("127.0.0.1"));
			packet.setPort(portAdmin_);

			DatagramSocket socket = new DatagramSocket();
			
			socket.send(packet);

			// The reply buffer holds up to 1,000,000 bytes. Only getLength() bytes of it are
			// turned into the printed string.
			byte[] buffer = new byte[1000000];
			DatagramPacket responsePacket = new DatagramPacket(buffer, buffer.length);
			// Waits at most 10,000 ms for the reply. After that, receive throws
			// SocketTimeoutException, which the catch below prints.
			socket.setSoTimeout(10000);
			socket.receive(responsePacket);
			socket.close();
			System.out.println(new String(responsePacket.getData(), 0, responsePacket
					.getLength(), "ISO-8859-1"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The billing check runs before anything else is started, because a failed check calls
	 * System.exit.
	 */
	private static void startAgent(String[] args_)
	{
		GlobalConfig cfg = GlobalConfig.getGlobalConfig();
		doit(cfg);
		log.info("starting agent.... ");
		int port = cfg.getAgentPort();

		WiFiManager manager = new WiFiManager();
		// init must run before start, and before checker.init, because the checker reads the
		// manager's iptables helper as soon as it runs.
		manager.init(port);
		manager.start();

		WiFiChecker checker = new WiFiChecker();
		checker.init(manager);
		checker.start();

		startServlet(cfg, manager, args_);
		// The DHCP relay is only started when the config enables it.
		if(cfg.isDhcp())
		{
			RelayAgent relayAgent = new RelayAgent();
			relayAgent.start();
		}

		int adminPort = cfg.getAdminPort();
		log.info("Starting listen admin port " + adminPort);
		// Created last, after the manager it is given has been initialised and started.
		new AdminPortListener(adminPort, manager);
	}

	/**
	 * Builds a single-host Tomcat with one root context. On any setup failure it logs the error
	 * and exits the process with status 1.
	 */
	private static void startServlet(GlobalConfig cfg_, WiFiManager manager_, String[] args_)
	{
		try
		{
			Embedded server = new Embedded();

			String catalinaHome = null;
			// A second command-line argument overrides the portal directory. Otherwise the
			// classpath resource "/portal" is used.
			if(args_.length > 1)
				catalinaHome = args_[1];
			else
				catalinaHome = WiFiAgent.class.getResource("/portal").getPath();
			
			log.info("catalinaHome=" + catalinaHome);
			System.setProperty("catalina.base", catalinaHome);
			server.setCatalinaHome(catalinaHome);

			String hostname = "localhost";
			Engine engine = server.createEngine();
			engine.setDefaultHost(hostname);
			Host host = server.createHost(hostname, catalinaHome);
			engine.addChild(host);

			String contextPath = "";
			// An empty context path makes this the root web application for the host.
			StandardContext rootContext = (StandardContext)server.createContext(contextPath, catalinaHome);
			rootContext.setReloadable(false);
			rootContext.addWelcomeFile("index.html");
			rootContext.addWelcomeFile("index.htm");
			rootContext.addWelcomeFile("index.jsp");
			rootContext.setWorkDir("tmp");
			rootContext.setAllowLinking(cfg_.isAllowLinking());
				

			// These objects are stored under these attribute names so that code in the context can
			// look them up. The RadiusUtil and ScriptUtil here are new instances, separate from
			// the ones the manager creates for itself.
			rootContext.getServletContext().setAttribute( "manager", manager_);
			RadiusUtil radiusUtil = new RadiusUtil();				
			rootContext.getServletContext().setAttribute( "radiusUtil", radiusUtil);
			ScriptUtil scriptUtil = new ScriptUtil();
			rootContext.getServletContext().setAttribute( "scriptUtil", scriptUtil);
			rootContext.getServletContext().setAttribute( "cfg", cfg_);


			host.addChild(rootContext);
			server.addEngine(engine);

			initConnectors(cfg_, server);

			String className = DefaultServlet.class.getName();
			addServlet(className, rootContext, null, null);
			// DefaultServlet on "/" serves any request not matched by the extension mappings
			// below.
			rootContext.addServletMapping("/", className);

			Map<String, String> params = new HashMap<String, String>();
			params.put("inputEncoding", "windows-1251");
			params.put("outputEncoding", "windows-1251");
			// The SSI servlet is registered only when enabled, with windows-1251 as its input and
			// output encoding. The context is marked privileged in that case.
			if(cfg_.isUseSSI())
			{
				className = SSIServlet.class.getName();
				addServlet(className, rootContext, null, params);
				rootContext.addServletMapping("*.shtml", className);
                rootContext.setPrivileged( true);
			}

			className = ActionServlet.class.getName();
			addServlet(className, rootContext, null, null);
			rootContext.addServletMapping("*.do", className);

			className = JspServlet.class.getName();
			addServlet(className, rootContext, null, null);
			rootContext.addServletMapping("*.jsp", className);

			Map<String, String> filterParams = new HashMap<String, String>();
			filterParams.put("encoding", "Cp1251");
			
			// Filters run in the order their mappings are added. The encoding filter therefore
			// sets the request encoding before AuthFilter reads the request. Both filters get the
			// same Cp1251 init parameter map.
			addFilter(SetCharacterEncodingFilter.class.getName(), rootContext, filterParams, "/*");

			addFilter(AuthFilter.class.getName(), rootContext, filterParams, "/*");

			server.start();
		}
		catch(Exception e)
		{
			log.error("HTTP server start alarm: " + e.getMessage() + " exiting..");
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Registers a filter whose name equals its class name and maps it to every given URL pattern.
	 * Null init parameters are allowed and simply skipped.
	 */
	private static void addFilter(String className_, StandardContext rootContext_,
			Map<String, String> initParams_, String... mapping_)
	{
		FilterDef filter = new FilterDef();
		filter.setFilterClass(className_);
		filter.setFilterName(className_);

		if(initParams_ != null)
		{
			for(Map.Entry<String, String> entry : initParams_.entrySet())
				filter.addInitParameter(entry.getKey(), entry.getValue());
		}

		FilterMap filterMap = new FilterMap();
		for(String pattern : mapping_)
			filterMap.addURLPattern(pattern);

		filterMap.setFilterName(className_);

		rootContext_.addFilterDef(filter);
		rootContext_.addFilterMap(filterMap);
	}

	private static void initConnectors(GlobalConfig cfg_, Embedded server_)
	{
		int portHTTP = cfg_.getHttpPort();
		log.info("HTTP port: " + portHTTP);

		log.info("Starting HTTP connector..");
		// The HTTP connector is always created, with no bind address given, DNS lookups off and at
		// most 10 request threads.
		Connector connector = server_.createConnector((String) null, portHTTP, false);
		connector.setEnableLookups(false);
		connector.setProperty("maxThreads", "10");
		setCommonConnectorOptions(connector);
		server_.addConnector(connector);

		int portHTTPS = cfg_.getHttpsPort();
		log.info("HTTPS port: " + portHTTPS);

		// HTTPS is added only for a positive port, so a port of zero or below disables it.
		if(portHTTPS > 0)
		{
			log.info("Starting HTTPS connector..");

			String password = cfg_.getSetup().get( "portal.https.keystore.password", "bgbilling" );			


			Connector sslConnector = server_.createConnector((String) null, portHTTPS, false);
			sslConnector.setEnableLookups(false);

			// The keystore comes from the classpath resource "/.keystore". The configured password
			// also serves as the key alias.
			sslConnector.setProperty("keystoreFile", WiFiAgent.class.getResource("/.keystore").getPath());
			sslConnector.setProperty("keystorePass", password);
			sslConnector.setProperty("keyAlias", password);		
			
			if(cfg_.isUseHttpsClientAuth())
			{
				// "want" asks the browser for a client certificate but still accepts connections
				// that send none.
				sslConnector.setProperty("clientAuth", "want");					
			}
			sslConnector.setScheme("https");

			sslConnector.setProperty("SSLEnabled", "true");

			sslConnector.setProperty("maxThreads", "10");
			setCommonConnectorOptions(sslConnector);

			server_.addConnector(sslConnector);
		}
	}

	/**
	 * Creates a servlet instance only to check that the class loads. The wrapper is registered by
	 * class name, so the container makes its own instance. A null instance means nothing is
	 * registered. Exceptions are logged and swallowed, so the portal still starts without that
	 * servlet.
	 */
	private static void addServlet(String servletClass_,
			StandardContext rootContext_, Wrapper wrapper_, Map<String, String> params_)
	{
		try
		{
			Servlet servlet = Utils.newInstance(servletClass_, Servlet.class);
			if(servlet != null)
			{
				Wrapper wrapper = wrapper_;
				// Every call in this class passes null here, so a fresh wrapper is created from
				// the context.
				if(wrapper == null)
					wrapper = rootContext_.createWrapper();
					
				wrapper.setName(servletClass_);
				wrapper.setServletClass(servletClass_);

				if(params_ != null)
				{
					for(Map.Entry<String, String> entry : params_.entrySet())
						wrapper.addInitParameter(entry.getKey(), entry.getValue());
				}

				rootContext_.addChild(wrapper);
				
			}
		}
		catch(Exception e)
		{
			log.error("Error while init class " + servletClass_ , e);
		}
	}

	/**
	 * Applied to both HTTP and HTTPS connectors. useBodyEncodingForURI makes query strings decode
	 * with the request encoding set by the encoding filter.
	 */
	private static void setCommonConnectorOptions(Connector connector)
	{
		connector.setEmptySessionPath(true);
		connector.setUseBodyEncodingForURI(true);
		// POST bodies are capped at 10,000,000 bytes, and at most 1,000,000 bytes are saved across
		// an authentication step.
		connector.setMaxPostSize(10 * 1000 * 1000);
		connector.setMaxSavePostSize(1 * 1000 * 1000);
	}

	private static void showHelp()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nUsage: [start|stop|help]");

		sb.append("\nParameters:");
		sb.append("\n\t help                       - show this help");
		sb.append("\n\t start                      - starting WiFi agent");
		sb.append("\n\t stop                       - stopping WiFi agent");
		
		sb.append("\n\nExample: wifi_agent.sh start");
		sb.append("\nExample: wifi_agent.sh stop");
		
		System.out.println(sb.toString());
	}

	/**
	 * Asks the billing server for a check of the "dialup.wifi" module for this agent's mid. If no
	 * document comes back or checkStatus returns error text, it logs and ends the process with
	 * status 1.
	 */
	private static double doit( GlobalConfig cfg_)
   {
	   
	   Document doc = null;
	   try
		{	   
		   
	   	   Request request;
	   	   	request  = new Request();
	   		
	   		String serverLogin = cfg_.getServerLogin();
	   		String serverPasswd = cfg_.getServerPasswd();
	   		String serverHttpUrl = cfg_.getServerHttpUrl();
	   		String serverHttpsUrl = cfg_.getServerHttpsUrl();
	   		int mid = cfg_.getMid();
	   		// An optional start delay in milliseconds, read from setup. It defaults to 0, meaning
	   		// no wait.
	   		int sleep = cfg_.getSetup().getInt( "wifi.agent.start.sleep", 0 );	   		
	   		Thread.sleep( sleep);
	   		
	   		request.setModule("dialup");
	   		request.setAction("Temp");
	   		request.setAttribute("checkedModule", "dialup.wifi");
	   		request.setAttribute("mid", mid);

	   	   	
	   		// The config flag picks the HTTPS or HTTP server URL. Both use the same login and
	   		// password.
	   		if( cfg_.isUseHttps())
	   		{
	   			doc = WiFiUtil.getDocument( request, serverHttpsUrl, serverLogin, serverPasswd);	
	   		}
	   		else
	   		{
	   			doc = WiFiUtil.getDocument( request, serverHttpUrl, serverLogin, serverPasswd );
	   		}		   
		}
		catch(Exception e_)
		{
			log.error( Utils.swapWords( "reor rhwli eocnnceitgnw ti hesvrre"), e_);
		}
		
		String err = null; 
		// An exception above leaves doc null, so connection failures also end in exit(1). err is
		// only assigned when a document exists.
		if( doc == null || ( err = WiFiUtil.checkStatus( doc)) != null )
		{
			log.info( Utils.swapWords( "oY uahev'n tocnnceitnot  ogbibllni gesvrreo  rileccn eof romudeld aiulp"));	
			if( err != null)
				log.info( err);
			System.exit(1);
		}
		return 0.0;
	}
}
