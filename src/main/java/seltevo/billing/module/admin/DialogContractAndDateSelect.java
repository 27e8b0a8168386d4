package seltevo.billing.module.admin;

import javax.swing.JFrame;
import javax.swing.JLabel;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.common.BGCalendarButton;

/**
 * Asks for a contract id and the date (dd.MM.yyyy) from which a record moves to it.
 */
public class DialogContractAndDateSelect extends DialogContractSelect
{
    private BGCalendarButton date = new BGCalendarButton();

    public DialogContractAndDateSelect(JFrame frame, String cid)
    {
        super(frame, true, true, cid);
        fields.add(new JLabel("с даты:"));
        fields.add(date);
        pack();
    }

    /** The chosen date, or an empty string when none. */
    public String getDate()
    {
        return date.getCalendar() == null ? "" : TimeUtils.formatDate(date.getCalendar());
    }
}
