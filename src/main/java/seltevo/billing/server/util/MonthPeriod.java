/*
 * Deprecated holder of a year, a month from 1 to 12 and a range of days within that month. It
 * defaults to today for both ends of the range until setData replaces all four values. getDate1
 * and getDate2 format the start and end of the range as dd.MM.yyyy strings.
 */
package seltevo.billing.server.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Period info.
 */
@Deprecated
public class MonthPeriod
{
    private int year;
    private int month;
    private int day_from;
    private int day_to;

    public MonthPeriod()
    {
        GregorianCalendar now = new GregorianCalendar();
        year = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so one is added to store months as 1 to 12; setData
        // expects the same 1-based month.
        month = now.get(Calendar.MONTH) + 1;
        day_from = now.get(Calendar.DATE);
        day_to = now.get(Calendar.DATE);
    }

    public void setData(int year, int month, int firstDay, int lastDay)
    {
        this.year = year;
        this.month = month;
        this.day_from = firstDay;
        this.day_to = lastDay;
    }

    public String getDate1()
    {
        return getDate(day_from);
    }

    public String getDate2()
    {
        return getDate(day_to);
    }

    private String getDate(int day)
    {
        StringBuffer sb = new StringBuffer();

        // Day and month get a leading zero below 10, so day 5 of month 3 begins with 05.03 and the
        // year follows unpadded.
        sb.append(day < 10 ? "0" + day : String.valueOf(day));
        sb.append(".");
        sb.append(month < 10 ? "0" + month : String.valueOf(month));
        sb.append(".");
        sb.append(year);

        return sb.toString();
    }

    public int getYear()
    {
        return year;
    }

    public int getMonth()
    {
        return month;
    }

    public int getDayFrom()
    {
        return day_from;
    }

    public int getDayTo()
    {
        return day_to;
    }
}
