/*
 * A base frame that loads its window icon from a classpath resource and offers helpers to centre
 * the frame, fill the screen and open help keyed by an id.
 */
package seltevo.billing.module.common;

import seltevo.help.HelpViewer;

import java.awt.Dimension;
import java.net.URL;

import javax.swing.JFrame;

import ru.seltevo.bgbilling.client.util.ClientSetup;

/**
 * Окно контроллера.
 * Собраны общие методы.
 */

public class BGFrame extends JFrame
{
	private static final String icon = "/img/bg.gif";
	protected boolean fl = false;
	protected ClientSetup setup = null;

	public BGFrame()
	{
		super();

		URL url = BGFrame.class.getResource(BGFrame.icon);
		// When the resource is not found the frame keeps the default window icon.
		if( url != null )
			this.setIconImage(getToolkit().createImage(url));
	}

	/**
	 * Вынос в центр экрана.
	 */
	protected void moveWindowToCenterScreen()
	{
		final Dimension _ScreenSize = this.getToolkit().getScreenSize();
		final Dimension _CurrentSize = getSize();
		int width = (_ScreenSize.width - _CurrentSize.width);
		int height = (_ScreenSize.height - _CurrentSize.height);
		// Same centring as in BGDialog: halves the spare width and height, and clamps to 0 when
		// the frame is larger than the screen.
		this.setLocation((width > 0) ? width >>> 1 : 0, (height > 0) ? height >>> 1 : 0);
	}

	/**
	 * Разворачивает окно на весь экран.
	 */
	protected void fitWindowToScreen()
	{
		this.setLocation(0, 0);
		// Uses the whole screen size from the toolkit, placed at the top-left corner.
		this.setSize(this.getToolkit().getScreenSize());
	}

	protected void openHelp(String id)
	{
		// The help viewer is owned by this frame.
		HelpViewer helpViewer = new HelpViewer(this, id);
		helpViewer.setVisible(true);
	}
}
