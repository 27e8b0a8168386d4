/*
 * A one-row Swing panel for picking a date range with two BGCalendarButton pickers, each after a
 * caption label. Each picker's "updateCalendar" change is re-fired by the panel as "date1" or
 * "date2", so callers listen to the panel and not to the buttons. Both ends can be set and read as
 * Date, Calendar, text or a Period. The Date getters give null when a picker holds no calendar.
 */
package seltevo.billing.module.common;

import seltevo.billing.common.TimeUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import ru.seltevo.common.model.Period;

public class BGControlPanelPeriodNoB extends JPanel
{
	/**
	 * The first picker holds the start of the period and the second holds the end; every accessor
	 * below keeps to that pairing.
	 */
	protected BGCalendarButton dateTextField1 = new BGCalendarButton();
	protected BGCalendarButton dateTextField2 = new BGCalendarButton();

	public BGControlPanelPeriodNoB() {
		this.setLayout(new GridBagLayout());
		// Label, start picker, label and end picker sit in columns 0 to 3 of row 0. Each has zero
		// weight and a 5-pixel left inset, so the row keeps its preferred width instead of
		// stretching.
		this.add(new JLabel("с"), new GridBagConstraints(0, 0, 1, 1, 0.0
				, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH
				, new Insets(0, 5, 0, 0), 0, 0));
		this.add(dateTextField1, new GridBagConstraints(1, 0, 1, 1, 0.0
				, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH
				, new Insets(0, 5, 0, 0), 0, 0));
		this.add(new JLabel("по"), new GridBagConstraints(2, 0, 1, 1, 0.0
				, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH
				, new Insets(0, 5, 0, 0), 0, 0));
		this.add(dateTextField2, new GridBagConstraints(3, 0, 1, 1, 0.0
				, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH
				, new Insets(0, 5, 0, 0), 0, 0));
	   dateTextField1.addPropertyChangeListener(new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent evt)
				{
					// Other property changes from the picker are ignored. Because
					// firePropertyChange is the panel's own, the event source becomes the panel
					// and the old and new values pass through as they are.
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

  /**
   * Goes through TimeUtils.convertDateToCalendar, which setPeriod also relies on when it clears a
   * period with null.
   */
  public void setDateFrom(Date date){
    dateTextField1.setCalendar(TimeUtils.convertDateToCalendar(date));
  }

  public void setDateCalendar1(Calendar dateCalendar1)
  {
    dateTextField1.setCalendar(dateCalendar1);
  }

  public void undoDateCalendar1()
  {
    dateTextField1.undoCalendar();
  }

  /**
   * Gives null instead of failing when the start picker has no calendar.
   */
  public Date getDate1(){
    return getDate(dateTextField1.getCalendar());
  }

  public Date getDate2(){
    return getDate(dateTextField2.getCalendar());
  }

  /**
   * Builds a new Period on every call from the current picker values, so either end may be null.
   */
  public Period getPeriod(){
    Period period = new Period();
    period.setFromDate(getDate1());
    period.setToDate(getDate2());
    return period;
  }

  public void setPeriod(Period period){
    // A null period clears both ends by passing null dates rather than leaving the old values in
    // place.
    if(period != null){
      setDateFrom(period.getDateFrom());
      setDateTo(period.getDateTo());
    } else {
      setDateFrom(null);
      setDateTo(null);
    }
  }

  public void setDateTo(Date date){
    dateTextField2.setCalendar(TimeUtils.convertDateToCalendar(date));
  }

  private Date getDate(Calendar calendar){
    Date date = null;
    if(calendar != null){
      date = calendar.getTime();
    }
    return date;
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
    // Clears both pickers by setting a null calendar, which getDate1 and getDate2 then report as
    // null.
    dateTextField1.setCalendar(null);
    dateTextField2.setCalendar(null);
  }
  @Override
  public void setEnabled(boolean enable)
  {
	  	// JPanel.setEnabled does not cascade to child components, so both pickers are switched
	  	// explicitly before the panel itself.
	  	dateTextField1.setEnabled(enable);
	  	dateTextField2.setEnabled(enable);
	  	super.setEnabled(enable);
  }
}
