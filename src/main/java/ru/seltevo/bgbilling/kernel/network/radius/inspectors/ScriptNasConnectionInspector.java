package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import seltevo.billing.common.MacrosProcessor;
import seltevo.billing.server.processor.NASSession;
import seltevo.billing.server.radius.RadiusSetup;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Nas connections inspector that runs scripts.
 * Parameters "nas.inspector.check.command" and "nas.inspector.kill.command" are used.
 */
public class ScriptNasConnectionInspector extends NasConnectionInspector {

	/**
	 * Only checked for null: a null checkMacros means no check command is configured, and
	 * sendCheckRequest then just logs an error.
	 */
	private MacrosProcessor checkMacros;
	private MacrosProcessor killMacros;
	private String[] checkArgs;
	private String[] killArgs;

	public ScriptNasConnectionInspector(
			RadiusSetup setup,
			InetAddress nasIPAddress,
			byte[] secret,
			Map<String, ? extends NasConnection<?>> connections,
			final ParameterMap params,
			NasConnectionInspector old) {
		super(setup, nasIPAddress, secret, connections, params, old);

		// A blank or missing command leaves both check fields null, so the inspector can be built
		// without a check script.
		String checkCommand = params.get("nas.inspector.check.command", "");
		if (Utils.notBlankString(checkCommand)) {
			checkMacros = new MacrosProcessor(checkCommand);
			// The template is split before macro substitution. A substituted value containing
			// spaces therefore stays one argument, and the argument count always equals the
			// template's token count.
			checkArgs = tokenize(checkCommand);
		}

		String killCommand = params.get("nas.inspector.kill.command", "");
		if (Utils.notBlankString(killCommand)) {
			killMacros = new MacrosProcessor(killCommand);
			killArgs = tokenize(killCommand);
		}
	}

	@Override
	protected void sendCheckRequest(NasConnection<?> con) {
		final NASSession session = (NASSession) con.getSession();
		if (checkMacros == null) {
			session.addLogError("Can't run check script");
			session.addLogError("Param nas.inspector.check.command is empty for ScriptNASConnectionInspector");
			return;
		}

		// Parameters are rebuilt on every call because login, session id and port differ per
		// connection.
		final String[] checkCommand = processArgs(checkArgs, getParams(con));
		session.addLogDebug("Execute check script " + join(checkCommand));

		// exit code 0 means the connection is alive
		Process proc = runProcess(checkCommand, con);
		// A script that could not be started leaves the status as it is; the error is logged.
		if (proc == null) {
			return;
		}
		try {
			// Blocks the inspector until the script exits. An interrupt is only logged.
			proc.waitFor();
		} catch (InterruptedException e) {
			session.addLogError(e.getMessage());
			e.printStackTrace();
		}
		int exVal = proc.exitValue();
		session.addLogDebug("Return value: " + exVal);
		// Any non-zero exit code suspends the connection. The script's output is discarded.
		if (exVal == 0)
			con.setStatus(NasConnection.Status.working);
		else 
			con.setStatus(NasConnection.Status.suspended);
	}

	@Override
	protected long sendKillRequest(NasConnection<?> con) {
		final NASSession session = (NASSession) con.getSession();
		if (killMacros == null) {
			session.addLogError("Can't run kill script");
			session.addLogError("Param nas.inspector.kill.command is empty for ScriptNASConnectionInspector");
		} else {
			final String[] killCommand = processArgs(killArgs, getParams(con));
			session.addLogInfo("Execute kill script " + join(killCommand));
			// The kill script is started without waiting for it. Its exit code is ignored, and the
			// method returns 0 in every case.
			runProcess(killCommand, con);
		}

		return 0;
	}

	/**
	 * Process execution method.
	 * 
	 * @return started process or null if it couldn't be started
	 */
	private Process runProcess(String cmd, NasConnection<?> con) {
		Process proc = null;
		final NASSession session = (NASSession) con.getSession();
		try {
			proc = Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			session.addLogError(e.getMessage());
			e.printStackTrace();
		}
		return proc;
	}

	/**
	 * Process execution method with separate arguments. The output of the process is discarded,
	 * so a script that writes much is not blocked on a full pipe.
	 * 
	 * @return started process or null if it couldn't be started
	 */
	private Process runProcess(String[] cmdarray, NasConnection<?> con) {
		Process proc = null;
		final NASSession session = (NASSession) con.getSession();
		try {
			proc = new ProcessBuilder(cmdarray).redirectOutput(ProcessBuilder.Redirect.DISCARD)
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		} catch (Exception e) {
			session.addLogError(e.getMessage());
			e.printStackTrace();
		}
		return proc;
	}

	/**
	 * Splits command template into arguments the same way Runtime.exec(String) does.
	 */
	private static String[] tokenize(String command) {
		// Default delimiters are space, tab, newline, carriage return and form feed. Quotes are
		// not honoured, so "a 'b c'" gives three tokens.
		StringTokenizer st = new StringTokenizer(command);
		String[] result = new String[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); i++) {
			result[i] = st.nextToken();
		}
		return result;
	}

	/**
	 * Substitutes macros in every argument separately.
	 */
	private static String[] processArgs(String[] template, Map<String, String> params) {
		String[] result = new String[template.length];
		for (int i = 0; i < template.length; i++) {
			result[i] = new MacrosProcessor(template[i]).getProcessedString(params);
		}
		return result;
	}

	/**
	 * Used only to build log lines; the joined string is never executed.
	 */
	private static String join(String[] args) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(args[i]);
		}
		return sb.toString();
	}

	/**
	 * Getting script parameters for macros processor.
	 */
	private Map<String, String> getParams(NasConnection<?> connection) {
		// These keys are the only macros available to both scripts. NAS values come from the
		// inspector's NAS, user values from the connection's session.
		Map<String, String> params = new HashMap<String, String>(20);

		final NASSession session = (NASSession) connection.getSession();

		params.put("NAS_IP", nas.getNasIPAddress().getHostAddress());
		params.put("NAS_ID", nas.getNasIdentifier());

		params.put("USER_LOGIN", session.getLoginName());
		params.put("USER_SESSION", session.getAcctSessionID());
		params.put("USER_PORT", session.getNasPort());

		return params;
	}

}
