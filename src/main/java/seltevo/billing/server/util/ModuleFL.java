/*
 * Collects FL entries and answers three questions about them. Two are checked against the current
 * time: whether any entry is still valid, and the sum of the counts of the valid entries. The
 * third is the latest expiry among all entries, valid or not.
 */
package seltevo.billing.server.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

class ModuleFL
{
    private List<FL> _licenses;

    public ModuleFL()
    {
        _licenses = new ArrayList<FL>();
    }

    public void addLicense(FL lic)
    {
        this._licenses.add(lic);
    }

    public boolean hasValidLicense()
    {
        boolean result = false;
        Calendar now = new GregorianCalendar();
        for (FL lic : _licenses)
        {
            // The assignment inside the test keeps the last result, so the loop stops at the first
            // valid entry; an empty list gives false.
            if ((result = lic.isValid(now)) == true)
            {
                break;
            }
        }
        return result;
    }

    public int getCompetentContractCount()
    {
        int cnt = 0;
        GregorianCalendar now = new GregorianCalendar();
        for (FL lic : _licenses)
        {
            if (lic.isValid(now))
            {
                cnt += lic.getCol();
            }
        }
        return cnt;
    }

    Calendar getAvailDate()
    {
        Calendar result = null;
        for (FL lic : _licenses)
        {
            Calendar c = lic.getCalendar();
            if (result == null || result.before(c))
            {
                // A fresh copy is returned so callers can change it without moving an entry's
                // stored expiry; the result is null when no entries exist.
                result = Calendar.getInstance();
                result.setTimeInMillis(c.getTimeInMillis());
            }
        }
        return result;
    }
}
