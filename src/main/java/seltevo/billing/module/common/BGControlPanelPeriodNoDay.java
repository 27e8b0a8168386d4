/*
 * A one-row date-range panel built on BGCalendarButtonNoDay pickers, each after a caption label.
 * Each picker's "updateCalendar" change is re-fired by the panel as "date1" or "date2". Unlike the
 * Date-based variant, it exposes only Calendar and text accessors plus undo, reset and enable. The
 * layout and listeners are built in jbInit; if that throws, the constructor prints the stack trace
 * and leaves the panel partly built.
 */
package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Панель выбора периода дат
 *
 */

public class BGControlPanelPeriodNoDay extends JPanel
{
  /**
   * The first picker is the start of the range and the second is the end; they are private, so
   * callers reach them only through the accessors.
   */
  private BGCalendarButtonNoDay dateTextField1 = new BGCalendarButtonNoDay();
  private BGCalendarButtonNoDay dateTextField2 = new BGCalendarButtonNoDay();

  public BGControlPanelPeriodNoDay()
  {
    try
    {
      // Any exception from building the layout is swallowed after printing, so a caller always
      // gets an instance back.
      jbInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception
  {
    this.setLayout(new GridBagLayout());
    this.add(new JLabel("с"), new GridBagConstraints(0, 0, 1, 1, 0.0
                                                     , 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH
                                                     , new Insets(0, 5, 0, 0), 0, 0));
    this.add(dateTextField1, new GridBagConstraints(1, 0, 1, 1, 0.0
                                                    , 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH
                                                    , new Insets(0, 5, 0, 0), 0, 0));
    this.add(new JLabel("по"), new GridBagConstraints(2, 0, 1, 1, 0.0
                                                    , 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH
                                                    , new Insets(0, 5, 0, 0), 0, 0));
    // The end picker also gets a 5-pixel right inset, so the row ends with a gap that the other
    // columns lack.
    this.add(dateTextField2, new GridBagConstraints(3, 0, 1, 1, 0.0
                                                    , 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH
                                                    , new Insets(0, 5, 0, 5), 0, 0));
   dateTextField1.addPropertyChangeListener(new PropertyChangeListener()
        {
          public void propertyChange(PropertyChangeEvent evt)
          {
            // Only "updateCalendar" events are forwarded, and the panel becomes the source; the
            // values pass through unchanged.
            if (evt.getPropertyName().equals("updateCalendar"))
            {
              firePropertyChange("date1", evt.getOldValue(), evt.getNewValue());
            }
          }
        });
   dateTextField2.addPropertyChangeListener(new PropertyChangeListener()
        {
          public void propertyChange(PropertyChangeEvent evt)
          {
            if (evt.getPropertyName().equals("updateCalendar"))
            {
              firePropertyChange("date2", evt.getOldValue(), evt.getNewValue());
            }
          }
        });
  }

  public void setDateCalendar1(Calendar dateCalendar1)
  {
    dateTextField1.setCalendar(dateCalendar1);
  }

  public void undoDateCalendar1()
  {
    // Restoring the previous value is left to the picker itself; the panel keeps no history of its
    // own.
    dateTextField1.undoCalendar();
  }

  public Calendar getDateCalendar1()
  {
    return dateTextField1.getCalendar();
  }

  public void setDateCalendar2(Calendar dateCalendar2)
  {
    dateTextField2.setCalendar(dateCalendar2);
  }

  public void undoDateCalendar2()
  {
    dateTextField2.undoCalendar();
  }

  public Calendar getDateCalendar2()
  {
    return dateTextField2.getCalendar();
  }

  public void setDateString1(String dateString1)
  {
    dateTextField1.setText(dateString1);
  }

  public String getDateString1()
  {
    // Surrounding whitespace is stripped, so a field holding only spaces reads as an empty string.
    return dateTextField1.getText().trim();
  }

  public void setDateString2(String dateString2)
  {
    dateTextField2.setText(dateString2);
  }

  public String getDateString2()
  {
    return dateTextField2.getText().trim();
  }

  public void setBorder(Border border)
  {
    super.setBorder(border);
  }

  /**
   * расставляет все по умолчанию
   */
  public void reset()
  {
    // Sets a null calendar on both pickers to return them to their default, empty state.
    dateTextField1.setCalendar(null);
    dateTextField2.setCalendar(null);
  }
  @Override
  public void setEnabled(boolean enable)
  {
	  	// Children are disabled one by one because JPanel.setEnabled does not reach them by
	  	// itself.
	  	dateTextField1.setEnabled(enable);
	  	dateTextField2.setEnabled(enable);
	  	super.setEnabled(enable);
  }
}
