/*
 * Runs a terminal session over SSH through JSch. initConnection logs in with a password, opens a
 * shell channel and joins it to the superclass streams through pipes. Channel output flows into
 * inputStream, wrapped in AnsiTerminalInputStream, and bytes written to outPutStream reach the
 * channel's input. endString "#" is the prompt text the superclass waits for.
 */
package seltevo.billing.server.util.ssh;

import seltevo.billing.common.BGException;
import seltevo.billing.server.util.terminal.AbstractTerminalSession;
import seltevo.billing.server.util.terminal.AnsiTerminalInputStream;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Properties;

public class SSHSession extends AbstractTerminalSession
{
	private String login;
	private String pswd;
	private Session session;
	private ChannelShell channel;

	public SSHSession(String hostname, int port, String login, String pswd)
	{
		super(hostname, port);

		//NOTE возможно тут могут прийти другие строки в зависимости от маршрутизатора
		this.endString="#";

		this.login=login;
		this.pswd=pswd;
	}

	@Override
	protected void initConnection() throws Exception
	{
		Properties pr=new Properties();
		// With "yes", JSch refuses a host whose key is not in the known_hosts file set below.
		pr.put("StrictHostKeyChecking", "yes");

		JSch jsch=new JSch();
		jsch.setKnownHosts("~/.ssh/known_hosts");
		session=jsch.getSession(login, host, port);
		session.setPassword(pswd);
		session.setConfig(pr);
		session.connect(timeout);

		channel=(ChannelShell)session.openChannel("shell");
		//Входной и выходной потоки для канала
		PipedInputStream pinput=new PipedInputStream();
		this.inputStream=pinput;
		// Readers get the wrapper, which reads from the same pipe.
		this.inputStream=new AnsiTerminalInputStream(this.inputStream);
		PipedOutputStream os=new PipedOutputStream(pinput);
		channel.setOutputStream(os);

		PipedInputStream commandStream = new PipedInputStream();
		this.outPutStream=new PipedOutputStream(commandStream);
		channel.setInputStream(commandStream);

		// The channel connects only once both pipes are attached.
		channel.connect();
	}

	@Deprecated
	public String command(String cmd) throws Exception
	{
		return doCommand(cmd);
	}

	@Deprecated
	public String command(String cmd, boolean waitEndCommand) throws Exception
	{
		if(waitEndCommand)
		{
			return doCommand(cmd);
		}
		else
		{
			doCommandAsync(cmd);
			// Without waiting there is no output to return, so the result is null.
			return null;
		}
	}

	@Override
	public void disconnect() throws BGException
	{
		//Закрываем потоки
		try
		{
			outPutStream.close();
			inputStream.close();
		}
		catch(IOException e)
		{
			throw new BGException(e);
		}
		// The session is closed after both streams.
		session.disconnect();
	}
}
