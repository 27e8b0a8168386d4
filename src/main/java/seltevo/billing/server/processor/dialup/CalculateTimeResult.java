package seltevo.billing.server.processor.dialup;

class CalculateTimeResult {
    /**
     * true - продолжать тарифицировать трафик false - тарифицировать трафик не надо.
     */
    public boolean status = false;
    /**
     * Сумма снятых средств
     */
    public float takedMoney = 0;
    /**
     * Обслуживание предоплаченной услуги
     */
    public int takedService = 0;
    /**
     * Defaults to true, so the session log update is delayed unless cleared.
     */
    public boolean logSessionDelayedUpdate = true;
}
