package seltevo.billing.server.dialup;

/**
 * Rules that move or drop hourly session detail records. No rules are configured, so every record
 * keeps its own hour.
 */
public class DetailCompressRules {

    private static final DetailCompressRules rules = new DetailCompressRules();

    public static DetailCompressRules getCompressRules() {
        return rules;
    }

    /** The hour to record an amount of service sid used in hour; below 0 means not recorded. */
    public int getRecordHour(int hour, int sid) {
        return hour;
    }
}
