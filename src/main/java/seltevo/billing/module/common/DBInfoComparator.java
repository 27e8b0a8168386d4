/*
 * Sorts servers by title and treats a null title as empty, so it sorts before any non-empty title;
 * the comparison is case-sensitive String.compareTo.
 */
package seltevo.billing.module.common;

import java.util.Comparator;

import seltevo.billing.module.admin.DBInfo;

/** Orders servers by title (null titles first). */
public class DBInfoComparator implements Comparator<DBInfo>
{
    public int compare(DBInfo o1, DBInfo o2)
    {
        String t1 = o1.getDbServerTitle() == null ? "" : o1.getDbServerTitle();
        String t2 = o2.getDbServerTitle() == null ? "" : o2.getDbServerTitle();
        return t1.compareTo(t2);
    }
}
