package seltevo.billing.server.processor;

import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.radius.RadiusSetup;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Login limit checker of a module, held by RadiusSetup; the dial-up processor builds it. A login's
 * limits are read at its authorization and kept for billing its sessions until the next one.
 */
public class LC_LimitChecker
{
    private final RadiusSetup setup;
    private final Map<Integer, LC_CheckingLogin> logins = new ConcurrentHashMap<Integer, LC_CheckingLogin>();

    /** Creates the module's limit tables when they are missing. */
    public LC_LimitChecker(RadiusSetup setup)
    {
        this.setup = setup;
        int mid = setup.getModuleId();
        Connection con = setup.getDBConnectionFromPool();
        try {
            setup.checkAndCreatePeriodicTableName(con, "user_login_limit_" + mid, "CREATE TABLE user_login_limit_" + mid
                    + " (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, lid INT NOT NULL, date1 DATE NULL, date2 DATE NULL,"
                    + " type_con INT NOT NULL, num INT NOT NULL DEFAULT 0, param1 VARCHAR(100) NOT NULL DEFAULT '',"
                    + " param2 VARCHAR(100) NOT NULL DEFAULT '', sid VARCHAR(255) NULL, KEY lid (lid))");
            setup.checkAndCreatePeriodicTableName(con, "user_login_condition_" + mid, "CREATE TABLE user_login_condition_" + mid
                    + " (llid INT NOT NULL, mm INT NOT NULL DEFAULT -1, dw INT NOT NULL DEFAULT -1,"
                    + " dm INT NOT NULL DEFAULT -1, hh INT NOT NULL DEFAULT -1, KEY llid (llid))");
        } finally {
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * Reads the login's limits as of now and checks them for a new session, given the number of
     * sessions the login already has open. params: "time" (Calendar, cleared to the hour here),
     * optional "phone" and "from_phone". Null allows.
     */
    public LoginError canLoginComeIn(Connection con, Login login, int connectionsCount, Hashtable<String, Object> params)
    {
        LC_CheckingLogin checkingLogin = new LC_CheckingLogin(login, setup, con);
        checkingLogin.setConnectionsCount(connectionsCount);
        logins.put(login.getId(), checkingLogin);
        return checkingLogin.canLoginComeIn(con, params);
    }

    /** True when the login has a service or money amount limit. */
    public boolean hasConditions(int lid)
    {
        LC_CheckingLogin checkingLogin = logins.get(lid);
        return checkingLogin != null && checkingLogin.hasConditions();
    }

    /**
     * What of service units costing money (unitPrice each) the login's limit for sid lets through:
     * [Long service, Float money], both null when no limit applies. The service is cut to the money
     * left, and the money to the service let through.
     */
    public Vector<Object> limitServiceAndMoney(int lid, int sid, Long service, Float money, Calendar time, float unitPrice)
    {
        Vector<Object> result = new Vector<Object>(2);
        Hashtable<String, Object> rests = getRests(lid, sid, time, service, money, false);
        if (rests == null) {
            result.add(null);
            result.add(null);
            return result;
        }
        long serviceRest = (Long) rests.get("service");
        float moneyRest = (Float) rests.get("money");
        if (unitPrice > 0 && moneyRest < money) {
            serviceRest = Math.min(serviceRest, (long) (moneyRest / unitPrice));
        }
        if (serviceRest < service) {
            moneyRest = Math.min(moneyRest, serviceRest * unitPrice);
        }
        result.add(serviceRest);
        result.add(moneyRest);
        return result;
    }

    /** Takes what was billed off the login's limit for sid. */
    public void substFromLimits(int lid, int sid, Calendar time, long service, float money)
    {
        getRests(lid, sid, time, service, money, true);
    }

    private Hashtable<String, Object> getRests(int lid, int sid, Calendar time, long service, float money, boolean subst)
    {
        LC_CheckingLogin checkingLogin = logins.get(lid);
        if (checkingLogin == null) {
            return null;
        }
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("time", time);
        params.put("need_service", service);
        params.put("need_money", money);
        return checkingLogin.getRests(params, sid, subst);
    }
}
