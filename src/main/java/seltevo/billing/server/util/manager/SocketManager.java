package seltevo.billing.server.util.manager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Класс для запуска процессов на одном из портов сервера и возможности отсылать в приложение команды через сокет.
 *
 */
public abstract class SocketManager
{
	/**
	 * Хост приложения, которому отсылаются команды.
	 */
	protected String host="127.0.0.1";
	/**
	 * Номер порта для старта приложения и слушания команд. Парсится из аргументов командной строки.
	 * 0 означает что порт не задан.
	 */
	protected int port=0;

	/**
	 * Разбор аргументов командной строки и выполнение команды
	 * @param args аргументы командной строки
	 */
	public void executeCommand(String[] args)
	{
		//Парсинг и распределение комманд
		analizeArgs(parseParams(args));
	}

	/**
	 * Парсинг параметров запуска. Параметры заданы как -h<host>, -p<port>, -e<command>, -help или -?
	 * @param args Массив значений параметров (аргументы)
	 * @return параметры по ключам host, port, command, help или error
	 */
	private Map<String, String> parseParams(String[] args)
	{
		Map<String, String> result=new HashMap<String, String>();
		String param=null;

		if(args == null || args.length <= 0)
		{
			return result;
		}

		try
		{
			for(int i=0; i<args.length; i++)
			{
				param=args[i];
				if(param.startsWith("-help") || param.startsWith("-?"))
				{
					result.put("help", "");
				}
				else if(param.startsWith("-h"))
				{
					result.put("host", param.substring(2, param.length()));
				}
				else if(param.startsWith("-p"))
				{
					result.put("port", param.substring(2, param.length()));
				}
				else if(param.startsWith("-e"))
				{
					String command=param.substring(2, param.length());
					result.put("command", command);
				}
				else
				{
					result.put("error", new StringBuilder("unknown parameter: ").append(param).toString());
					return result;
				}
			}
		}
		catch(Exception ex)
		{
			result.put("error", ex.getLocalizedMessage());
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Разбор параметров.
	 */
	private void analizeArgs(Map<String, String> args)
	{
		try
		{
			//Устанавливаем параметры запуска
			if(args.size()==0)
			{
				System.out.println(getHelpMessage());
			}
			else if(args.containsKey("error"))
			{
				System.out.println(new StringBuilder("Params parse ERROR: ").append(args.get("error")).toString());
			}
			else if(args.containsKey("help"))
			{
				System.out.println(getHelpMessage());
			}
			else
			{
				if(args.containsKey("host"))
				{
					host=args.get("host");
				}
				if(args.containsKey("port"))
				{
					port=Integer.parseInt(args.get("port"));
				}
				if(args.containsKey("command"))
				{
					String command=args.get("command");
					if(command.equals("start"))
					{
						//Если порт свободен то запускаем
						if(checkPort())
						{
							startApplication();
						}
					}
					else //Все остальное отсылаем как сообщение
					{
						System.out.println(new StringBuilder("Sending '").append(command).append("' on ").append(host).append(":").append(port).toString());
						String result=sendCommand(command);
						System.out.println(new StringBuilder("Result: ").append(result).toString());
					}
				}

			}
		}
		catch(Exception ex)
		{
			System.out.println(new StringBuilder("ERROR: ").append(ex.getLocalizedMessage()).toString());
			ex.printStackTrace();
		}
	}


	private boolean checkPort()
	{
		boolean result=true;

		System.out.println(new StringBuilder("Checking port ").append(port).append("...").toString());
		try
		{
			ServerSocket s=new ServerSocket(port);
			s.close();
		}
		catch(Exception ex)
		{
			result=false;
		}
		if(!result)
		{
			System.out.println("Port is already bisy.");
		}
		else
		{
			System.out.println("Port is free starting the applicalion...");
		}

		return result;
	}

	/**
	 * Отсылает сообщение в приложение через сокет
	 * @param command строка с сообщением
	 * @return ответ
	 */
	private String sendCommand(String command)
	{
		String result="";

		Socket socket=null;

        try
		{
			InetAddress addr=InetAddress.getByName(host);
			socket = new Socket(addr, port);

			BufferedReader in =new BufferedReader(new InputStreamReader(socket.getInputStream()));

            PrintWriter out=
            	new PrintWriter(
            		new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

			out.println(command);

			result=in.readLine().replace('$', '\n');

			socket.close();
		}
		catch(Exception ex)
		{
			result=new StringBuilder("Port ").append(port).append(" is empty.").toString();
		}

		return result;
	}

	/**
	 * Сообщение о параметрах запуска
	 * @return текст справки
	 */
	protected abstract String getHelpMessage();


	/**
	 * Запуск приложения
	 */
	protected abstract void startApplication();

}
