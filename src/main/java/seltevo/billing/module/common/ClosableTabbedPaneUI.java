/*
 * Tab UI that paints a close icon on every tab and closes a tab when that icon is clicked, or when
 * the tab is clicked with the middle button. getIconRect places the icon at the left or right edge
 * according to closeButtonAlign, and both painting and hit-testing use it. The label shift and
 * extra tab width make room for the icon. Closing goes through the pane's CloseTabAction when the
 * pane is a ClosableTabbedPane; otherwise the tab is removed directly.
 */
package seltevo.billing.module.common;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class ClosableTabbedPaneUI extends BasicTabbedPaneUI {
	private ImageIcon closeImageIcon = null;
	private TabCloseButtonAlign closeButtonAlign = TabCloseButtonAlign.LEFT;

	public ClosableTabbedPaneUI() {
		super();
		closeImageIcon = ClientUtils.getIcon("close_tab");
	}

	public ClosableTabbedPaneUI( TabCloseButtonAlign closeButtonAlign) {
		this();
		this.closeButtonAlign = closeButtonAlign;
	}	

    protected void paintTab(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect) {
        super.paintTab(g, tabPlacement, rects, tabIndex, iconRect, textRect);
		Rectangle myIconRect = getIconRect(rects[tabIndex], textRect);
		g.drawImage(closeImageIcon.getImage(), myIconRect.x, myIconRect.y, null);
    }

    /**
     * Returns icon bounds in pane coordinates: LEFT puts the icon 5 pixels from the tab's left
     * edge, RIGHT 5 pixels from its right edge; a 16-pixel icon on a 100-pixel tab at x 200 lands
     * at x 279. With a text rectangle, y is 3 pixels above the text; without one, as in click
     * tests, it is 2 pixels below the tab's top.
     */
    private Rectangle getIconRect(Rectangle rect, Rectangle textRect) {
		Rectangle absIconRect = null;
		switch(closeButtonAlign) {
			case LEFT:
				absIconRect = new Rectangle(5, 2, 
					closeImageIcon.getIconWidth(), closeImageIcon.getIconHeight());	
				break;
			case RIGHT:
				absIconRect = new Rectangle(rect.width - closeImageIcon.getIconWidth() - 5, 2, 
					closeImageIcon.getIconWidth(), closeImageIcon.getIconHeight());	
				break;
		}
		absIconRect.x = rect.x + absIconRect.x;
		if (textRect != null) {
			absIconRect.y = textRect.y - 3;
		} else {
			absIconRect.y = rect.y + absIconRect.y;
		}
		return absIconRect;
    }

    /**
     * Moves the label away from the icon: right by 6 for LEFT alignment, left by 9 for RIGHT.
     */
    protected int getTabLabelShiftX(int tabPlacement, int tabIndex, boolean isSelected) {
		int shiftX = 0;
		switch(closeButtonAlign) {
			case LEFT:
				shiftX = 6;
				break;
			case RIGHT:
				shiftX = -9;
				break;
		}
		return super.getTabLabelShiftX(tabPlacement, tabIndex, isSelected) + shiftX;
    }

    protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics) {
        // Adds 15 pixels to each tab to hold the close icon.
        return super.calculateTabWidth(tabPlacement, tabIndex, metrics) + 15;
    }

    protected int calculateTabHeight(int tabPlacement, int tabIndex, FontMetrics metrics) {
        return super.calculateTabHeight(tabPlacement, tabIndex, metrics.getHeight());
    }

	protected MouseListener createMouseListener() {
		return new MyMouseHandler();
	}

    class MyMouseHandler extends BasicTabbedPaneUI.MouseHandler {
		public MyMouseHandler() {
			super();
		}
		/**
		 * Only clicks are overridden, so the base handler's press handling, such as tab selection,
		 * is kept.
		 */
		public void mouseClicked(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			int tabIndex = -1;
			int tabCount = tabPane.getTabCount();
			for (int i = 0; i < tabCount; i++) {
				if (rects[i].contains(x, y)) {
					tabIndex = i;
					break;
				}
			}
			if(tabIndex >= 0) {
				Rectangle iconRect = getIconRect(rects[tabIndex], null);	
				if (SwingUtilities.isMiddleMouseButton(e) || iconRect.contains(x, y)) {
					if (tabPane instanceof ClosableTabbedPane) {
						ClosableTabbedPane closableTabbedPane = (ClosableTabbedPane) tabPane;
						CloseTabAction closeTabAction = closableTabbedPane.getCloseTabAction();
						// With a ClosableTabbedPane but no CloseTabAction, the click does nothing.
						if(closeTabAction != null) closeTabAction.act(closableTabbedPane, tabIndex);
					} else {
						tabPane.removeTabAt(tabIndex);
					}
				}
			}
		}
	}

	public enum TabCloseButtonAlign {
		LEFT, RIGHT;
	}
}
