/*
 * A month picker with an optional day range: arrow and label buttons choose the month held in
 * date, and two integer fields narrow it to a span of days inside that month. An empty field
 * stands for the edge of the month. getBeginDate and getEndDate turn blank or out-of-range text
 * into day 1 and maxDay, the month's last day, which setDate recomputes for each new month. Month
 * steps and popup picks notify the ActionListeners added through addActionListener, and those
 * listeners are also attached to both day fields. getPeriod builds a Period from the two resulting
 * calendars.
 */
package seltevo.billing.module.common;

import seltevo.billing.common.TimeUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.text.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public class BGControlPanelMonthAndDays extends JPanel {
    /**
     * Output pattern for getDateString1 and getDateString2.
     */
    private SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Number of days in the current month, set by setDate, for example 30 for a 30-day month; it
     * is the upper bound for both days and the value that an empty end field stands for.
     */
    private int maxDay = 1;
    private Calendar date = new GregorianCalendar();
    /**
     * Results of the last getBeginDate and getEndDate calls, returned unchanged while date is
     * null.
     */
    private Calendar beginDate;
    private Calendar endDate;

    /**
     * The last resolved day bounds; getEndDate checks the end field against beginDay, so its
     * result depends on getBeginDate or setBeginDay having run first.
     */
    private int beginDay;
    private int endDay;

    private IntTextField fromDay = new IntTextField();
    private IntTextField toDay = new IntTextField();

    private BGButton decMonth = new BGButton();
    private BGButton addMonth = new BGButton();
    private BGButton monthYearButton = new BGButton();

    /**
     * Chooses a single-row layout instead of the buttons above a days row; fixed at construction.
     */
    private boolean        inRow       = false;
    private BGPopup  popup       = null;

    public BGControlPanelMonthAndDays() {
        this(false);
    }

    public BGControlPanelMonthAndDays(boolean inRow) {
        this.inRow = inRow;
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts at the current month, which also sets maxDay before any day is resolved.
        setDate(new GregorianCalendar());

        Dimension dimension = monthYearButton.getPreferredSize();
        dimension.width = 150;
        monthYearButton.setPreferredSize(dimension);

        monthYearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setPopupVisible(true);
            }
        });
    }

    private void jbInit() throws Exception {
        MonthActionListener monthActionListener = new MonthActionListener();
        addMonth.setIcon(ClientUtils.getIcon("to_next"));
        addMonth.setText("");
        addMonth.setActionCommand("1");
        addMonth.addActionListener(monthActionListener);

        decMonth.setIcon(ClientUtils.getIcon("to_prev"));
        decMonth.setText("");
        decMonth.setActionCommand("-1");
        decMonth.addActionListener(monthActionListener);

        fromDay.setColumns(5);
        fromDay.setHorizontalAlignment(SwingConstants.CENTER);
        // The fields accept 1 to 31 whatever the month; the month's real limit is applied later
        // against maxDay.
        fromDay.setMaxValue(31);
        fromDay.setMinValue(1);

        toDay.setColumns(5);
        toDay.setHorizontalAlignment(SwingConstants.CENTER);
        toDay.setMaxValue(31);
        toDay.setMinValue(1);
        JPanel daysPanel = new JPanel(new GridBagLayout());
        daysPanel.add(new JLabel("дни: c "),
                       new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        daysPanel.add(fromDay,
                       new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                              GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        daysPanel.add(new JLabel(" до "),
                       new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        daysPanel.add(toDay,
                       new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                              GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
        setLayout(new GridBagLayout());

        // In one row every cell gets vertical weight 1 and horizontal fill; otherwise the three
        // buttons fill their cells in row 0, and the days panel spans all three columns in row 1,
        // aligned right.
        if (inRow) {
            add(decMonth,
                new GridBagConstraints(0, 0, 1, 1, 0, 1.0, GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
            add(monthYearButton,
                new GridBagConstraints(1, 0, 1, 1, 0, 1.0,
                                       GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                       new Insets(5, 0, 0, 5), 0, 0));
            add(addMonth,
                new GridBagConstraints(2, 0, 1, 1, 0, 1.0,
                                       GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                       new Insets(5, 0, 0, 5), 0, 0));
            add(daysPanel,
                new GridBagConstraints(3, 0, 1, 1, 0, 1.0,
                                       GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                       new Insets(5, 0, 0, 0), 0, 0));
        } else {
            add(decMonth,
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                       GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
            add(monthYearButton,
                new GridBagConstraints(1, 0, 1, 1, 0, 0,
                                       GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                       new Insets(5, 0, 0, 5), 0, 0));
            add(addMonth,
                new GridBagConstraints(2, 0, 1, 1, 0, 0,
                                       GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                       new Insets(5, 0, 0, 5), 0, 0));
            add(daysPanel,
                new GridBagConstraints(0, 1, 3, 1, 0, 0,
                                       GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
                                       new Insets(10, 0, 5, 0), 0, 0));
        }
    }

    private class MonthActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            month_actionPerformed(Integer.parseInt(e.getActionCommand()));
        }
    }

    /**
     * Shifts the shared date in place, recomputes maxDay and the label through setDate, then
     * notifies listeners; the day fields keep their text and are checked against the new maxDay
     * only when read.
     */
    private void month_actionPerformed(int step) {
        if (step != 0) {
            date.add(Calendar.MONTH, step);
            setDate(date);
            fireActionPerformed();
        }
    }

    /**
     * Out-of-range input falls back to 1, and day 1 is shown as an empty field, which the readers
     * turn back into 1. With maxDay 30, setBeginDay(0) and setBeginDay(1) both clear the field,
     * while setBeginDay(12) shows 12.
     */
    public void setBeginDay(int beginDay) {
        this.beginDay = (beginDay >= 1 && beginDay <= maxDay) ? beginDay : 1;
        if (this.beginDay == 1) {
            try {
                Document doc = fromDay.getDocument();
                doc.remove(0, doc.getLength());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            fromDay.setValue(this.beginDay);
        }
    }

    /**
     * The end day must lie between beginDay and maxDay or it becomes maxDay, which shows as an
     * empty field. With beginDay 10 and maxDay 30, setEndDay(5) and setEndDay(30) clear it, while
     * setEndDay(20) shows 20, so call setBeginDay first.
     */
    public void setEndDay(int endDay) {
        this.endDay = (endDay >= beginDay && endDay <= maxDay) ? endDay : maxDay;
        if (this.endDay == maxDay) {
            try {
                Document doc = toDay.getDocument();
                doc.remove(0, doc.getLength());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            toDay.setValue(this.endDay);
        }
    }

    public Calendar getBeginDate() {
        if (date != null) {
            // Parsing defaults to 0, so blank or non-numeric text yields day 1; this call also
            // updates beginDay, which getEndDate then uses.
            int value = Utils.parseInt(fromDay.getText(), 0);
            beginDay = value >= 1 && value <= maxDay ? value : 1;
            // Works on a clone so that date itself keeps its own day.
            beginDate = (Calendar) date.clone();
            beginDate.set(Calendar.DAY_OF_MONTH, beginDay);
            TimeUtils.clear_HOUR_MIN_MIL_SEC(beginDate);
        }
        return beginDate;
    }

    public String getBeginDateToString(DateFormat dateFormat) {
        return getDateToString(getBeginDate(), dateFormat);
    }

    public Calendar getEndDate() {
        if (date != null) {
            int value = Utils.parseInt(toDay.getText(), 0);
            // With beginDay 10 and maxDay 30, the text "25" gives 25, while "5", "31" or a blank
            // field give 30.
            endDay = value >= beginDay && value <= maxDay ? value : maxDay;
            endDate = (Calendar) date.clone();
            endDate.set(Calendar.DAY_OF_MONTH, endDay);
            TimeUtils.clear_HOUR_MIN_MIL_SEC(endDate);
        }
        return endDate;
    }

    public String getEndDateToString(DateFormat dateFormat) {
        return getDateToString(getEndDate(), dateFormat);
    }

    public String getDateString1() {
        Calendar cal = getBeginDate();
        // The result is empty only while date is null and no begin date has been resolved yet.
        return cal == null ? "" : format.format(cal.getTime());
    }

    public String getDateString2() {
        Calendar cal = getEndDate();
        return cal == null ? "" : format.format(cal.getTime());
    }

    public void setDate(Calendar date) {
        this.date = date;
        // A null date keeps the previous maxDay and label.
        if (date != null) {
            maxDay = date.getActualMaximum(Calendar.DAY_OF_MONTH);
            monthYearButton.setText(new SimpleDateFormat("MMMMM yyyy").format(date.getTime()));
        }
    }

    protected String getDateToString(Calendar calendar, DateFormat dateFormat) {
        // Stays null when either argument is null.
        String result = null;
        if (dateFormat != null && calendar != null) {
            result = dateFormat.format(calendar.getTime());
        }
        return result;
    }

    private Vector<ActionListener> listeners = new Vector<ActionListener>();

    public void addActionListener(ActionListener l) {
        // The listener hears the day fields' own action events as well as the month changes sent
        // by fireActionPerformed.
        fromDay.addActionListener(l);
        toDay.addActionListener(l);
        listeners.addElement(l);
    }

    private void fireActionPerformed() {
        // Every event has this panel as source, id 0 and an empty command, so listeners cannot
        // tell a month step from a popup pick.
        ActionEvent e = new ActionEvent(this, 0, "");
        for (ActionListener l : listeners) {
            l.actionPerformed(e);
        }
    }

    public void removeActionListener(ActionListener l) {
        fromDay.removeActionListener(l);
        toDay.removeActionListener(l);
        listeners.remove(l);
    }

    public Period getPeriod() {
        // Java evaluates arguments left to right, so getBeginDate refreshes beginDay before
        // getEndDate checks against it.
        Period period=new Period(TimeUtils.convertCalendarToDate(getBeginDate()),
                TimeUtils.convertCalendarToDate(getEndDate()));
        return period;
    }

    /**
     * Each opening builds a new BGPopup, hands it the current date object and shows it just below
     * the previous-month button.
     */
    public void setPopupVisible(boolean visible) {
        if (visible) {
            popup = new BGPopup();
            popup.addPropertyChangeListener(new MYPropertyChangeListener());
            popup.setCalendar((date == null) ? new GregorianCalendar() : date);

            popup.show(decMonth, 0, decMonth.getHeight()+1);

        } else if (popup != null) {
            popup.setVisible(false);
            popup = null;
        }
    }

    /**
     * Unlike BGControlPanelMonth, here "currentSelectDate" also replaces date and maxDay, only
     * without notifying listeners; "selectDate" replaces them and notifies.
     */
    private class MYPropertyChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent event) {
            String propertyName = event.getPropertyName();
            if ("currentSelectDate".equals(propertyName)) {
                setDate((Calendar) event.getNewValue());
            } else if ("selectDate".equals(propertyName)) {
                setDate((Calendar) event.getNewValue());
                fireActionPerformed();
            }
        }
    }
}
