/*
 * A month picker: a label button showing month and year between previous and next arrow buttons,
 * backed by a Calendar that callers read through getCalendar or getDateString. The arrows shift
 * that calendar by one month in place. Clicking the label opens a BGPopup whose property changes
 * either only relabel the button or replace the calendar. Each committed change fires a "date"
 * property change whose old value is a clone of the previous calendar.
 */
package seltevo.billing.module.common;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class BGControlPanelMonth extends JPanel {
    /**
     * calendarNew is the current value; calendarOld holds a clone taken before each change and
     * serves as the old value of "date" events.
     */
    private Calendar calendarNew = new GregorianCalendar();
    private Calendar calendarOld = new GregorianCalendar();

    private BGButton decMonth = new BGButton();
    private BGButton addMonth = new BGButton();
    private BGButton monthYearButton = new BGButton();

    private BGPopup popup = null;

    public BGControlPanelMonth() {
        super(new GridBagLayout());

        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With the day pinned to 1, stepping by whole months never lands on a day the target month
        // lacks.
        calendarNew.set(Calendar.DAY_OF_MONTH, 1);
        setDate(calendarNew);

        // Only the width is fixed, at 150 pixels; the preferred height is kept.
        Dimension dimension = monthYearButton.getPreferredSize();
        dimension.width = 150;
        monthYearButton.setPreferredSize(dimension);

        monthYearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setPopupVisible(true);
            }
        });
    }

    /**
     * "currentSelectDate" from the popup only changes the label text and leaves calendarNew as it
     * is; "selectDate" commits through setCalendar and so fires "date".
     */
    private class MYPropertyChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent event) {
            String propertyName = event.getPropertyName();
            if ("currentSelectDate".equals(propertyName)) {
                setDate((Calendar) event.getNewValue());
            } else if ("selectDate".equals(propertyName)) {
                setCalendar((Calendar) event.getNewValue());
            }
        }
    }

    private void jbInit() throws Exception {
        MonthActionListener monthActionListener = new MonthActionListener();

        addMonth.setIcon(ClientUtils.getIcon("to_next"));
        addMonth.setText("");
        // The action command is the month step that MonthActionListener parses: "1" moves forward,
        // "-1" moves back.
        addMonth.setActionCommand("1");
        addMonth.addActionListener(monthActionListener);

        decMonth.setIcon(ClientUtils.getIcon("to_prev"));
        decMonth.setText("");
        decMonth.setActionCommand("-1");
        decMonth.addActionListener(monthActionListener);

        setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
        add(decMonth, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 10),
            0, 0));
        add(monthYearButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0,
            0, 10), 0, 0
        ));
        add(addMonth, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
            0), 0, 0
        ));
    }

    private class MonthActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            month_actionPerformed(Integer.parseInt(e.getActionCommand()));
        }
    }

    public Calendar getCalendar() {
        return calendarNew;
    }

    /**
     * Clones the current calendar as the old value, stores the given calendar object itself as the
     * new one, then fires "date" and relabels.
     */
    public void setCalendar(Calendar calendar) {
        calendarOld = (Calendar) calendarNew.clone();
        calendarNew = calendar;
        firePropertyChange("date", calendarOld, calendarNew);
        setDate(calendarNew);
    }

    public void setDate() {
        setDate(calendarNew);
    }

    /**
     * Only changes the button text to the full month name and four-digit year; the stored calendar
     * is left untouched.
     */
    public void setDate(Calendar calendar) {
        monthYearButton.setText(new SimpleDateFormat("MMMMM yyyy")
            .format(calendar.getTime()));
    }

    private void month_actionPerformed(int step) {
        if (step != 0) {
            // The clone is needed because add mutates calendarNew in place; without it old and new
            // would be the same object, and the equal values would suppress the event.
            calendarOld = (Calendar) calendarNew.clone();
            calendarNew.add(Calendar.MONTH, step);
            firePropertyChange("date", calendarOld, calendarNew);
            setDate(calendarNew);
        }
    }

    /**
     * The day part is 1 unless a popup selection has set another day.
     */
    public String getDateString() {
        return new SimpleDateFormat("dd.MM.yyyy").format(getCalendar().getTime());
    }

    /**
     * Each opening builds a new BGPopup with its own listener and places it just below the
     * previous-month button; closing hides the current popup and drops it.
     */
    public void setPopupVisible(boolean visible) {
        if (visible) {
            popup = new BGPopup();
            popup.addPropertyChangeListener(new MYPropertyChangeListener());
            popup.setCalendar(
                (calendarNew == null) ? new GregorianCalendar() : calendarNew
            );
            popup.show(decMonth, 0, decMonth.getHeight() + 1);
        } else if (popup != null) {
            popup.setVisible(false);
            popup = null;
        }
    }

}
