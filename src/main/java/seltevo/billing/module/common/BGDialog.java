/*
 * A base dialog that turns button action commands into a result and offers window-placement
 * helpers. A "help" command opens a HelpViewer keyed by the concrete class name. Any other command
 * is stored in result and hides the dialog, and showDialog then returns it. Pressing Escape on the
 * dialog hides and disposes it without changing result. getContext lazily finds or builds a
 * ClientContext and caches it.
 */
package seltevo.billing.module.common;

import seltevo.billing.module.admin.TransferManager;
import seltevo.help.HelpViewer;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientSetup;

/**
 * Диалоговое окно контроллера.
 * Собраны общие методы.
 */
public class BGDialog extends JDialog implements ActionListener
{
	public static final String OK = "ok";
	public static final String CANCEL = "cancel";

	/**
	 * Starts as CANCEL, so a dialog closed by Escape, or never answered, reports CANCEL from
	 * showDialog.
	 */
	protected String result = CANCEL;
	/**
	 * Holds the moment the dialog was constructed, not the moment it is shown.
	 */
	protected Calendar nowDate = new GregorianCalendar();
	protected boolean fl = false;
	protected String id = null;
	protected Document doc = null;
	protected ClientSetup setup = null;
	protected JFrame frame;

	private ClientContext context;

	/**
	 * Базовый конструктор.
	 */
	public BGDialog()
	{
		// The no-argument form leaves frame and setup null.
		init();
	}

	public BGDialog(JFrame frame)
	{
		super(frame);

		this.frame = frame;
		this.setup = ClientSetup.getInstance();
		init();
	}

	public ClientContext getContext()
	{
		// The first call caches its outcome, so later calls return the same object. If
		// ClientContext.get() yields null, a context built from null and zero arguments takes its
		// place.
		if( context != null )
			return context;

		if( (context = ClientContext.get()) == null )
			context = new ClientContext(null, 0, 0, null, null);

		return context;
	}

	/**
	 * Устаревший конструктор.
	 */
	@Deprecated
	public BGDialog(JFrame frame, ClientSetup setup)
	{
		super(frame);

		this.frame = frame;
		this.setup = setup;
		init();
	}

	public BGDialog(JDialog dialog, ClientSetup setup)
	{
		super(dialog);

		// A dialog owned by another dialog leaves frame null.
		this.setup = setup;
		init();
	}

	private void init()
	{
		this.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				this_keyPressed(e);
			}
		});
	}

	public void setID(String id)
	{
		this.id = id;
	}

	public void setData()
	{
	}

	protected Document getDocument()
	{
		return doc;
	}

	@Deprecated
	protected Document getDocument(Request request)
	{
		// Delegates the request to TransferManager, passing this dialog along with it.
		return TransferManager.getDocument(request, this);
	}

	/**
	 * Переход в центр экрана.
	 */
	protected void moveWindowToCenterScreen()
	{
		final Dimension _ScreenSize = this.getToolkit().getScreenSize();
		final Dimension _CurrentSize = getSize();
		int width = (_ScreenSize.width - _CurrentSize.width);
		int height = (_ScreenSize.height - _CurrentSize.height);
		// Example: on a 1920x1080 screen a 400x300 dialog gives 1520 and 780, which the unsigned
		// shift halves to 760 and 390. A dimension larger than the screen clamps to 0 rather than
		// going negative.
		this.setLocation((width > 0) ? width >>> 1 : 0, (height > 0) ? height >>> 1 : 0);
	}

	/**
	 * Выравнивание по правому нижнему углу окна window со смещением.
	 * 
	 * @param window
	 *            Не <b>this</b> родитель.
	 * @param shiftX
	 *            Смещение по горизонтали.
	 * @param shiftY
	 *            Смещение по вертикали.
	 */
	protected void moveWindowRelative(final Window window, final int shiftX, final int shiftY)
	{
		final Dimension _CurrentSize = this.getSize();
		final Point location = window.getLocation();
		final Dimension size = window.getSize();
		// Puts this dialog's bottom-right corner at the window's bottom-right plus the shift.
		// Example: a window at (100,100) sized 800x600, a 200x100 dialog and a shift of -10,-10
		// give x = 690 and y = 590.
		this.setLocation(location.x + size.width + shiftX - _CurrentSize.width, location.y + size.height + shiftY
				- _CurrentSize.height);
	}

	protected void this_keyPressed(KeyEvent e)
	{
		if( e.getKeyCode() == KeyEvent.VK_ESCAPE )
		{
			this.setVisible(false);
			// dispose after hiding releases the window's native resources. result is left as it
			// was, so it stays CANCEL unless an action already set it.
			this.dispose();
		}
	}

	protected void openHelp(String id)
	{
		HelpViewer helpViewer = new HelpViewer(this, id);
		helpViewer.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		final String cmd = event.getActionCommand();
		if( "help".equals(cmd) )
			openHelp(this.getClass().getName());
		else
		{
			// Every command except "help" is stored, including custom ones, so callers compare the
			// result against OK or their own command strings.
			result = cmd;
			this.setVisible(false);
		}
	}

	public String showDialog()
	{
		// result holds the chosen command only once the dialog has been hidden; for a modal dialog
		// that happens before setVisible returns.
		setVisible(true);
		return result;
	}
}
