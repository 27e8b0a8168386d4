/*
 * Holds a date range as two mutable Date references stored as given; the no-argument constructor
 * leaves both ends null.
 */
package ru.seltevo.common.model;

import java.util.Date;

/**
 * A date range; either bound may be null.
 */
public class Period {

    private Date dateFrom;
    private Date dateTo;

    public Period() {
    }

    public Period(Date dateFrom, Date dateTo) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    /**
     * The setter names differ from the getters' names (setFromDate against getDateFrom), so use
     * each name as written.
     */
    public void setFromDate(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setToDate(Date dateTo) {
        this.dateTo = dateTo;
    }
}
