package seltevo.billing.server.card.bean;

import java.util.Date;

import seltevo.billing.common.TimeUtils;

/**
 * A prepaid card of a card module: code and PIN, series, the contract pattern a new contract is
 * made from, type (1 = the card is a login), the service a NAS must allow to activate it, the
 * contract it went to, its period and status: 0 locked, 1 ready, 2 activated on a contract,
 * 3 activated for balance. A row of table card.
 */
public class Card {

    int id;
    String cardCode;
    String cardPinCode;
    int seriesId;
    int patternId;
    int type;
    int serviceActivateID;
    int contractID;
    int status;
    Date date1;
    Date date2;

    public String getCardCode() {
        return cardCode;
    }

    public String getCardPinCode() {
        return cardPinCode;
    }

    public int getSeriesId() {
        return seriesId;
    }

    public int getPatternId() {
        return patternId;
    }

    public int getType() {
        return type;
    }

    public int getServiceActivateID() {
        return serviceActivateID;
    }

    public int getContractID() {
        return contractID;
    }

    public void setContractID(int contractID) {
        this.contractID = contractID;
    }

    public int getStatus() {
        return status;
    }

    /** True when the date lies in the card's period (by day; null = open). */
    public boolean checkPeriod(Date date) {
        return (date1 == null || !TimeUtils.dateBefore(date, date1)) && (date2 == null || !TimeUtils.dateBefore(date2, date));
    }
}
