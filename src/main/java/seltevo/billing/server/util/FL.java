/*
 * Pairs an expiry moment with a contract count; isValid is true only for dates strictly before
 * that expiry, so a date equal to it already counts as expired.
 */
package seltevo.billing.server.util;

import java.util.Calendar;

class FL
{
    private Calendar _toDate;
    private int _contrCol;

    public FL(Calendar toDate, int contrCol)
    {
        this._toDate = toDate;
        this._contrCol = contrCol;
    }

    public boolean isValid(Calendar date)
    {
        return date.before(_toDate);
    }

    public int getCol()
    {
        return this._contrCol;
    }

    public Calendar getCalendar()
    {
        return this._toDate;
    }
}
