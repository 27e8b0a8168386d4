package seltevo.billing.server.dialup.bean.event;

import java.util.Calendar;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.script.bean.event.Event;

/**
 * Asks the event scripts for the calculate period of a contract that holds the request date. A
 * script answers with setPeriod; an event nobody answered is not processed.
 */
public class OpenPeriodRequestEvent extends Event {

    private final String login;
    private Calendar requestDate;
    private Calendar periodStart;
    private Calendar periodEnd;
    private boolean processed;

    public OpenPeriodRequestEvent(int mid, Contract contract, String login) {
        this.moduleId = mid;
        this.contractId = contract.getID();
        this.login = login;
    }

    /** The login name of the session asking. */
    public String getLogin() {
        return login;
    }

    public Calendar getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(Calendar requestDate) {
        this.requestDate = requestDate;
    }

    /** The script's answer; marks the event processed. */
    public void setPeriod(Calendar periodStart, Calendar periodEnd) {
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
        this.processed = true;
    }

    public boolean isProcessed() {
        return processed;
    }

    public Calendar getPeriodStart() {
        return periodStart;
    }

    public Calendar getPeriodEnd() {
        return periodEnd;
    }
}
