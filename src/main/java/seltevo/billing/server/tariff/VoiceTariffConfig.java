package seltevo.billing.server.tariff;

/**
 * How a voice tariff rounds call time: up to whole quanta of "quantum" seconds. With "auth=1" the
 * time allowed at authorization is rounded down to whole quanta too.
 */
public class VoiceTariffConfig {

    private final boolean useForAuth;
    private final int quantum;

    public VoiceTariffConfig(boolean useForAuth, int quantum) {
        this.useForAuth = useForAuth;
        this.quantum = Math.max(1, quantum);
    }

    public boolean isUseForAuth() {
        return useForAuth;
    }

    /** The rounding quantum in seconds (at least 1) for a call of the given length; the same for any length. */
    public int getRoundQuantum(int time) {
        return quantum;
    }

    @Override
    public String toString() {
        return "VoiceTariffConfig useForAuth=" + useForAuth + " quantum=" + quantum;
    }
}
