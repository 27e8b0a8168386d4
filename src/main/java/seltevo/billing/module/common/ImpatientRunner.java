package seltevo.billing.module.common;

/**
 * Утилита для запуска долговыполняемых методов.
 */
public class ImpatientRunner
{
	/**
	 * Any Throwable from run is caught in the action thread and stored.
	 */
	public interface ImpatientRunnable
	{
		public void run() throws Throwable;
	}
	
	/**
	 * Конструктор. Запуск метода(действия) в отдельном потоке с отслеживанием допустимого времени ожидания.
	 * @param runnableAction выполняемое действие
	 * @param maxPatience допустимое время ожидания 
	 * @throws Throwable
	 */
	public ImpatientRunner(
		final ImpatientRunnable runnableAction,
		final long maxPatience
	)
	throws Throwable
	{
		// The constructor waits for the action to end, then rethrows what the action threw.
		final long startTime = System.currentTimeMillis();
		final ThrowableStore throwableStore = new ThrowableStore();
		
		final Thread threadAction = new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						System.out.println("\nSTART");
						runnableAction.run();
						System.out.println("\nSTOP");
					}
					catch (Throwable t)
					{
						throwableStore.setThrowable(t);
					}
				}
			},
			"Impatient Runner Action"
		);
		threadAction.start();
		
		Thread threadImpatientManager = new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					// Busy-loops while the action runs, printing on every pass once maxPatience ms
					// have elapsed. The action is never stopped.
					while (threadAction.isAlive())
					{
						if (System.currentTimeMillis() - startTime > maxPatience)
						{
							System.out.println("1");
						}
					}
				}
			},
			"Impatient Runner Manager"
		);
		threadImpatientManager.start();
		
		threadAction.join();
		throwableStore.throwThrowable();
	}
	
	private class ThrowableStore
	{
		private Throwable throwable = null;
		
		public void setThrowable(Throwable throwable)
		{
			this.throwable = throwable;
		}
		
		public void throwThrowable()
		throws Throwable
		{
			if (throwable != null)
			{
				throw throwable;
			}
		}
	}
}
