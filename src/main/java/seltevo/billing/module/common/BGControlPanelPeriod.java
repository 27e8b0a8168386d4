/*
 * Adds a titled " Период " border and date getters to the period panel inherited from
 * BGControlPanelPeriodNoB. Its two inherited date fields supply the start and end dates.
 */
package seltevo.billing.module.common;

import seltevo.billing.common.TimeUtils;

import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class BGControlPanelPeriod extends BGControlPanelPeriodNoB
{
  public BGControlPanelPeriod()
  {
    setBorder(BorderFactory.createCompoundBorder(new BGTitleBorder(" Период "), BorderFactory.createEmptyBorder(0, 0, 5, 5)));
  }

  public void setTitleBorderName(String title)
  {
    // Renames the title in place when the border, or the outer part of a compound border, is
    // titled. A new titled border is built only when there is no border at all.
    Border b = getBorder();
    if ((b instanceof CompoundBorder)) {
      b = ((CompoundBorder)b).getOutsideBorder();
    }
    if ((b instanceof TitledBorder))
      ((TitledBorder)b).setTitle(title);
    else if (b == null)
      setBorder(BorderFactory.createCompoundBorder(new BGTitleBorder(title), new EmptyBorder(0, 0, 5, 5)));
  }

  public String getTitleBorderName()
  {
    Border b = getBorder();
    if ((b instanceof CompoundBorder))
      return ((TitledBorder)((CompoundBorder)b).getOutsideBorder()).getTitle();
    if ((b instanceof TitledBorder)) {
      return ((TitledBorder)b).getTitle();
    }
    return "";
  }

  public Date getDateFrom()
  {
    // Converts the calendar of the inherited first date field through TimeUtils. getDateTo does
    // the same with the second field.
    return TimeUtils.convertCalendarToDate(this.dateTextField1.getCalendar());
  }

  public Date getDateTo() {
    return TimeUtils.convertCalendarToDate(this.dateTextField2.getCalendar());
  }
}
