/*
 * Connects a JList of ListItem values to the mouse and keyboard so that a click or Space toggles
 * an item's checked flag. Both paths go through doCheck, which ignores index -1 and a disabled
 * list, flips the item and repaints the list.
 */
package seltevo.billing.module.common;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;

/**
 * Toggles the ListItem under a click, or the selected one on Space. Registers itself on the list.
 */
public class CheckListener
{
    protected JList list;

    public CheckListener(JList list)
    {
        this.list = list;
        list.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                CheckListener.this.mouseClicked(e);
            }
        });
        list.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                CheckListener.this.keyPressed(e);
            }
        });
    }

    public void mouseClicked(MouseEvent e)
    {
        // locationToIndex returns the nearest cell even for a click below the last row, so such a
        // click toggles the last item.
        doCheck(list.locationToIndex(e.getPoint()));
    }

    public void keyPressed(KeyEvent e)
    {
        if (e.getKeyCode() == KeyEvent.VK_SPACE)
            doCheck(list.getSelectedIndex());
    }

    protected void doCheck(int index)
    {
        if (index > -1 && list.isEnabled())
        {
            ((ListItem) list.getModel().getElementAt(index)).invertSelected();
            // Flipping the flag does not notify the list model, so this repaint is what makes the
            // new check mark appear.
            list.repaint();
        }
    }
}
