/*
 * Runs SSHSession against a local sshd in three cases: a command whose output carries ANSI colour
 * codes, a login with a wrong password, and a login to a host that has no known_hosts entry.
 */
package seltevo.billing.server.util.ssh;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.JSchUnknownHostKeyException;

/** Needs the local sshd of .ci/run, its host key in ~/.ssh/known_hosts and its user bgtest (password bgtest, shell bash). */
class SSHSessionTest
{
	@Test
	void commandOutputWithoutAnsiSequences() throws Exception
	{
		SSHSession ssh = new SSHSession("127.0.0.1", 22, "bgtest", "bgtest");
		ssh.setEndString("$ ");
		ssh.setTimeout(10000);
		ssh.connect();
		try
		{
			// The echoed command line still reads hel''lo, so only the shell's output can contain
			// hello followed by CRLF. The printf wraps that output in colour sequences the session
			// must remove.
			String out = ssh.doCommand("printf '\\033[31m%s\\033[0m\\n' hel''lo");
			assertTrue(out.contains("hello\r\n"), out);
			assertFalse(out.contains("\u001b"), out);
		}
		finally
		{
			ssh.disconnect();
		}
	}

	@Test
	void wrongPasswordIsRefused() throws Exception
	{
		SSHSession ssh = new SSHSession("127.0.0.1", 22, "bgtest", "wrong");
		ssh.setTimeout(10000);
		assertThrows(JSchException.class, ssh::connect);
	}

	@Test
	void hostMissingFromKnownHostsIsRefused() throws Exception
	{
		String home = System.getProperty("user.home");
		// The test relies on known_hosts being looked up under user.home, so an empty temporary
		// directory leaves the host unknown. The property is JVM-wide, so it is restored in
		// finally.
		System.setProperty("user.home", Files.createTempDirectory("ssh-home").toString());
		try
		{
			SSHSession ssh = new SSHSession("127.0.0.1", 22, "bgtest", "bgtest");
			ssh.setTimeout(10000);
			assertThrows(JSchUnknownHostKeyException.class, ssh::connect);
		}
		finally
		{
			System.setProperty("user.home", home);
		}
	}
}
