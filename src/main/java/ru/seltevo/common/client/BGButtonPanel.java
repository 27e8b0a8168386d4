/*
 * Builds a right-aligned row of buttons from alternating title and command strings. A press on any
 * button is passed to every listener added through addActionListener, so listeners tell buttons
 * apart by the event's action command.
 */
package ru.seltevo.common.client;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import seltevo.billing.module.common.ActionPerformer;

/**
 * Row of buttons, right-aligned; a press, or fireActionPerformed, goes to the panel's listeners
 * with the button's command.
 */
public class BGButtonPanel extends JPanel implements ActionPerformer
{
    /** A button's command. */
    public static class ButtonCommand
    {
        public final String command;

        public ButtonCommand(String command)
        {
            this.command = command;
        }
    }

    public BGButtonPanel(String... titlesAndCommands)
    {
        super(new FlowLayout(FlowLayout.RIGHT));
        // Arguments are read in pairs (title, command); a trailing title with no command is
        // dropped, so three arguments give one button.
        for (int i = 0; i + 1 < titlesAndCommands.length; i += 2)
        {
            JButton button = new JButton(titlesAndCommands[i]);
            button.setActionCommand(titlesAndCommands[i + 1]);
            button.addActionListener(e -> fireActionPerformed(e));
            add(button);
        }
    }

    public void addActionListener(ActionListener listener)
    {
        // Listeners go into JComponent's own listenerList, which fireActionPerformed reads.
        listenerList.add(ActionListener.class, listener);
    }

    public void fireActionPerformed(ActionEvent e)
    {
        for (ActionListener listener : listenerList.getListeners(ActionListener.class))
            listener.actionPerformed(e);
    }
}
