/*
 * Read-only, fixed-size, centered text field that shows a Calendar as day.month.year and keeps the
 * Calendar it was given.
 */
package seltevo.billing.module.common;

import java.awt.Dimension;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.swing.JTextField;

import ru.seltevo.common.Utils;

public class DateTextField extends JTextField {
	private Calendar calendar = null;
	
	public DateTextField() {
		setEditable(false);
		setHorizontalAlignment(JTextField.CENTER);
		setMinimumSize(new Dimension(75, 21));
		setPreferredSize(new Dimension(75, 21));
		setMaximumSize(new Dimension(75, 21));
	}
	
	/**
	 * Null clears the text; day and month are zero-padded, the year not, so day 5 with month index
	 * 2 shows "05.03." then the year.
	 */
	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
		
		if(calendar==null)
			setText("");
		else {
			int dd = calendar.get(Calendar.DAY_OF_MONTH);
			int mm = calendar.get(Calendar.MONTH)+1;
			int yy = calendar.get(Calendar.YEAR);
			setText(
					(dd<10?"0"+dd:dd+"")+"."+
					(mm<10?"0"+mm:mm+"")+"."+yy );
		}
	}
	
	/**
	 * Non-numeric parts become 0; out-of-range values yield a null calendar, which clears the
	 * field, as "15.13.1" does.
	 */
	public void setCalendar(String dateText) {
		GregorianCalendar calendar = null;
		if (dateText != null) {
			StringTokenizer st = new StringTokenizer(dateText, ".");
			int dd = Utils.parseInt(st.nextToken(), 0);
			int mm = Utils.parseInt(st.nextToken(), 0) - 1;
			int yy = Utils.parseInt(st.nextToken(), 0);
			if (dd > 0 && dd < 32 && mm >= 0 && mm < 12 && yy > 0) {
				calendar = new GregorianCalendar(yy, mm, dd);
			}
		}
		setCalendar(calendar);
	}

	public Calendar getCalendar() {
		return calendar;
	}
	
}
