/*
 * Panel with a memory-status label that a one-second Swing timer refreshes once start() is called,
 * and a GC button that requests garbage collection.
 */
package ru.seltevo.common.client;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import ru.seltevo.common.Utils;

/** Shows the client's memory use, refreshed every second once started; a button runs the GC. */
public class BGMemoryPanel extends JPanel
{
    private final JLabel label = new JLabel();
    private final Timer timer = new Timer(1000, e -> label.setText(Utils.memoryStatus()));

    public BGMemoryPanel()
    {
        super(new BorderLayout());
        JButton gc = new JButton("GC");
        gc.addActionListener(e -> System.gc());
        add(label, BorderLayout.CENTER);
        add(gc, BorderLayout.EAST);
    }

    public void start()
    {
        // Sets the text at once, so the label is not blank during the first second before the
        // timer fires.
        label.setText(Utils.memoryStatus());
        timer.start();
    }
}
