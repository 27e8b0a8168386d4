package seltevo.billing.server.processor;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * One time slot of a login limit (a row of user_login_condition_<module>): month 1-12, day of
 * week 1-7 (Monday = 1), day of month 1-31 and hour 0-23. A negative value matches any.
 */
public class LC_TimeCondition {

    private final int mm;
    private final int dw;
    private final int dm;
    private final int hh;

    public LC_TimeCondition(int mm, int dw, int dm, int hh) {
        this.mm = mm;
        this.dw = dw;
        this.dm = dm;
        this.hh = hh;
    }

    /** Day of week, day of month and hour of time; the month is checked by check_month. */
    public boolean check(Calendar time) {
        int weekDay = (time.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        return matches(dw, weekDay) && matches(dm, time.get(Calendar.DAY_OF_MONTH)) && matches(hh, time.get(Calendar.HOUR_OF_DAY));
    }

    /** As check(Calendar) for that hour; month0 counts from 0 as in Calendar. */
    public boolean check(int year, int month0, int dm, int hh) {
        return check(new GregorianCalendar(year, month0, dm, hh, 0));
    }

    /** month0 counts from 0 as in Calendar. */
    public boolean check_month(int month0) {
        return matches(mm, month0 + 1);
    }

    private static boolean matches(int slot, int value) {
        return slot < 0 || slot == value;
    }
}
