/*
 * Keeps the date only as the button's own text and parses it back through pattern whenever a value
 * is needed, so the only other state is the one-step undo held in previous. A click calls
 * showPopup, which builds a new popup each time: a header with month arrows and a seven-column
 * grid of day buttons that fill rebuilds for the month shown. Picking a day hides the popup and
 * goes through setCalendar, which fires the property change. Subclasses change pattern and can
 * replace showPopup.
 */
package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import seltevo.billing.common.TimeUtils;

/**
 * Button showing a date as dd.MM.yyyy (empty: no date). A click opens a month of days to pick
 * from. Every change fires "updateCalendar" (old, new calendar); undoCalendar goes back one change.
 */
public class BGCalendarButton extends BGButton
{
    /**
     * Protected so that subclasses can change the format; the same pattern both formats the text
     * and parses it back in getCalendar.
     */
    protected String pattern = "dd.MM.yyyy";
    private Calendar previous = null;

    public BGCalendarButton()
    {
        setText(" ");
        addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showPopup();
            }
        });
    }

    /** The date shown, or null when the text is not a date. */
    public Calendar getCalendar()
    {
        Calendar calendar = TimeUtils.parseCalendar(getText().trim(), pattern);
        if (calendar != null)
            TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
        return calendar;
    }

    /** Shows the date; null clears it. */
    public void setCalendar(Calendar calendar)
    {
        // The old value is read back from the text before it is replaced; it becomes both the undo
        // target and the event's old value.
        Calendar old = getCalendar();
        previous = old;
        setText(calendar == null ? " " : TimeUtils.format(calendar, pattern));
        firePropertyChange("updateCalendar", old, calendar);
    }

    /** Shows the date held before the last setCalendar. */
    public void undoCalendar()
    {
        // Undo goes back one step only, because setCalendar stores the current value as previous
        // again; calling undo twice swaps between the last two values.
        setCalendar(previous);
    }

    protected void showPopup()
    {
        final JPopupMenu popup = new JPopupMenu();
        final Calendar month = getCalendar() != null ? getCalendar() : Calendar.getInstance();
        // Moved to day 1 so that the weekday and the month length computed in fill describe the
        // whole month; the arrows then shift this object in place.
        month.set(Calendar.DAY_OF_MONTH, 1);
        final JPanel days = new JPanel(new GridLayout(0, 7));
        final JLabel title = new JLabel("", SwingConstants.CENTER);
        final Runnable fill = new Runnable()
        {
            public void run()
            {
                days.removeAll();
                title.setText(TimeUtils.format(month, "LLLL yyyy"));
                // Monday first: blank cells up to the first day of the month.
                int blank = (month.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                for (int i = 0; i < blank; i++)
                    days.add(new JLabel());
                for (int d = 1; d <= month.getActualMaximum(Calendar.DAY_OF_MONTH); d++)
                {
                    // A final copy of d that the anonymous listener can capture.
                    final int day = d;
                    JButton button = new JButton(String.valueOf(d));
                    button.setMargin(new java.awt.Insets(1, 1, 1, 1));
                    button.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            // Cloned so that the chosen date stays independent of month, which the
                            // arrows keep changing.
                            Calendar calendar = (Calendar) month.clone();
                            calendar.set(Calendar.DAY_OF_MONTH, day);
                            popup.setVisible(false);
                            setCalendar(calendar);
                        }
                    });
                    days.add(button);
                }
                // Packs again because the grid can gain or lose a row from one month to the next.
                popup.pack();
            }
        };
        JButton prev = new JButton("<");
        JButton next = new JButton(">");
        ActionListener shift = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Both arrows share this listener and are told apart by their action command,
                // which defaults to the button text "<" or ">".
                month.add(Calendar.MONTH, "<".equals(e.getActionCommand()) ? -1 : 1);
                fill.run();
            }
        };
        prev.addActionListener(shift);
        next.addActionListener(shift);
        JPanel head = new JPanel(new BorderLayout());
        head.add(prev, BorderLayout.WEST);
        head.add(title, BorderLayout.CENTER);
        head.add(next, BorderLayout.EAST);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(head, BorderLayout.NORTH);
        panel.add(days, BorderLayout.CENTER);
        popup.add(panel);
        fill.run();
        // Opens just below the button.
        popup.show(this, 0, getHeight());
    }
}
