/*
 * Keeps BGCalendarButton's text storage, undo and event but uses a month pattern, and replaces the
 * day grid with BGPopup. The popup reports a pick as a "selectDate" property change. The picked
 * value is cloned and set to day 1 before setCalendar, so a month picked here always starts on its
 * first day.
 */
package seltevo.billing.module.common;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;

/**
 * Calendar button for a month (MM.yyyy): a click opens the BGPopup month grid.
 */
public class BGCalendarButtonNoDay extends BGCalendarButton
{
    public BGCalendarButtonNoDay()
    {
        // Runs after the parent constructor, so getCalendar and setCalendar use MM.yyyy from here
        // on.
        pattern = "MM.yyyy";
    }

    protected void showPopup()
    {
        final BGPopup popup = new BGPopup();
        popup.setCalendar(getCalendar() != null ? getCalendar() : Calendar.getInstance());
        popup.addPropertyChangeListener("selectDate", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                // The clone keeps the change of day off the object the event carries.
                Calendar calendar = (Calendar) ((Calendar) evt.getNewValue()).clone();
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                setCalendar(calendar);
            }
        });
        popup.show(this, 0, getHeight());
    }
}
