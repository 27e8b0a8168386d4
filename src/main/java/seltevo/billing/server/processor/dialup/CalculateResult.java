package seltevo.billing.server.processor.dialup;

class CalculateResult {
    /**
     * Сумма снятых средств
     */
    public float takedMoney = 0;
    /**
     * Обслуживание предоплаченной услуги
     */
    public long takedService = 0;
    /**
     * Both flags default to true, so delayed updates apply unless a caller clears them.
     */
    public boolean sessionDetailDelayedUpdate = true, logSessionDelayedUpdate = true;
}
