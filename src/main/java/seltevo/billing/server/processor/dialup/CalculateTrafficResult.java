package seltevo.billing.server.processor.dialup;

class CalculateTrafficResult {
    /**
     * true - продолжать тарифицировать трафик false - тарифицировать трафик не надо.
     */
    public boolean status = false;
    /**
     * Сумма снятых средств
     */
    public float takedMoney = 0;
    /**
     * Defaults to true; unlike the other results, this one has no takedService field.
     */
    public boolean logSessionDelayedUpdate = true;
}
