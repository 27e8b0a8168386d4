/*
 * A panel that maps Ctrl+Enter to the OK command and Escape to the Cancel command of an embedded
 * button panel. Each add overload passes the component to prepare, which remembers a direct child
 * that is an ActionPerformer and one of three button panel classes. Key presses reach keyPressed
 * through one WeakKeyListener. That listener sits on the panel and, from the first time the panel
 * is shown, on nested input fields. It holds the panel only weakly, and once the panel is gone it
 * removes itself on the next key press.
 */
package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.ref.WeakReference;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import ru.seltevo.common.client.BGButtonPanel;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

/**
 * Более удобная реализация {@link JPanel} с листенером для вставки в окна, которые хочется закрывать по Esc.
 * Дополнительно передергивает кнопку при Ctrl+Enter.
 */
public final class BGEditPanel extends JPanel implements KeyListener, ComponentListener
{
	/**
	 * Holds the last matching component added directly to this panel; button panels nested inside
	 * child containers are never seen by prepare.
	 */
	private ActionPerformer okCancel = null;
	/**
	 * Кэш того, что уже установлено, для того что не устанавливать листенеры повторно.
	 */
	private boolean keyListenerSet = false;
	/**
	 * One shared wrapper is registered on every component, so the listeners do not keep this panel
	 * alive.
	 */
	private final WeakKeyListener keyListener = new WeakKeyListener(this);

	private static final class WeakKeyListener extends KeyAdapter
	{
		private final WeakReference<KeyListener> ref;

		private WeakKeyListener(KeyListener l)
		{
			ref = new WeakReference<KeyListener>(l);
		}

		@Override
		public void keyPressed(KeyEvent e)
		{
			KeyListener keyListener = ref.get();
			if( keyListener != null )
				keyListener.keyPressed(e);
			else
				e.getComponent().removeKeyListener(this);
		}
	}

	private void addKeyListenerRecursively(final Component comp)
	{
		// Recursion goes only into JPanel children; other container types are skipped whole. Text
		// fields, combo boxes and text areas get the listener directly.
		if( comp instanceof JPanel )
			for( Component component : ((Container)comp).getComponents() )
				addKeyListenerRecursively(component);
		else if( comp instanceof JTextField || comp instanceof JComboBox || comp instanceof JTextArea )
			comp.addKeyListener(keyListener);
		else if( comp instanceof JScrollPane )
		{
			// Only the scroll pane's view receives the listener, not the scroll pane or anything
			// nested inside the view.
			Component view = ((JScrollPane)comp).getViewport().getView();
			if( view != null )
				view.addKeyListener(keyListener);
		}
	}

	public BGEditPanel(LayoutManager layout)
	{
		super(layout);
		this.addKeyListener(keyListener);
		addComponentListener(this);
		// Makes Tab traversal cycle within this panel instead of leaving it.
		setFocusCycleRoot(true);
	}

	public BGEditPanel()
	{
		this.addKeyListener(keyListener);
		addComponentListener(this);
		setFocusCycleRoot(true);
	}

	public Component add(Component comp, int index)
	{
		prepare(comp);
		return super.add(comp, index);
	}

	public void add(Component comp, Object constraints, int index)
	{
		prepare(comp);
		super.add(comp, constraints, index);
	}

	public void add(Component comp, Object constraints)
	{
		prepare(comp);
		super.add(comp, constraints);
	}

	public Component add(Component comp)
	{
		prepare(comp);
		return super.add(comp);
	}

	public void prepare(Component comp)
	{
		if( (comp instanceof ActionPerformer)
				&& (comp instanceof BGButtonPanelOkCancel || comp instanceof BGButtonPanel || comp instanceof BGButtonPanelRestoreOkCancelHelp) )
			okCancel = (ActionPerformer)comp;
	}

	public void keyTyped(KeyEvent e)
	{
	}

	public void keyPressed(KeyEvent e)
	{
		if( okCancel != null )
		{
			if( e.isControlDown() )
			{
				// With Ctrl held only Enter acts, so Ctrl+Escape does nothing. The command strings
				// come from BGButtonPanelOkCancel even when the stored panel is one of the other
				// two classes.
				if( e.getKeyCode() == KeyEvent.VK_ENTER )
					okCancel.fireActionPerformed(new ActionEvent(okCancel, 0, BGButtonPanelOkCancel.OK.command));
			}
			else if( e.getKeyCode() == KeyEvent.VK_ESCAPE )
				okCancel.fireActionPerformed(new ActionEvent(okCancel, 0, BGButtonPanelOkCancel.CANCEL.command));
		}
	}

	public void keyReleased(KeyEvent e)
	{
	}

	public void componentResized(ComponentEvent e)
	{
	}

	public void componentMoved(ComponentEvent e)
	{
	}

	/**
	 * При первом показе добавляет листенер во вложенные компоненты ввода.
	 */
	public void componentShown(ComponentEvent e)
	{
		// The flag limits the recursive walk to the first show. Input components added after that
		// get no listener.
		if( !keyListenerSet )
		{
			keyListenerSet = true;
			addKeyListenerRecursively(this);
		}
	}

	public void componentHidden(ComponentEvent e)
	{
	}
}
