package seltevo.billing.server.processor.voiceip;

import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.radius.RadiusSetup;
import seltevo.billing.server.tariff.TariffTreeSet;

/**
 * Example: calls of a login of VoIP module mid, now, to the given numbers, on the database of
 * radius.properties. For each number it prints the answer of checkRest (error code, direction,
 * zone, minute price and allowed seconds) and, when the call is allowed, logs it with
 * createSession as a call that lasted the allowed time.
 * <p>
 * Arguments: mid sid login phone...
 */
public class VoiceIpExample {

    /** The longest call asked for, in seconds. */
    private static final int MAX_TIME = 3600;

    public static void main(String[] args) throws Exception {
        int mid = Integer.parseInt(args[0]);
        int sid = Integer.parseInt(args[1]);
        RadiusSetup setup = new RadiusSetup("radius");
        Connection con = setup.getDBConnectionFromPool();
        try {
            Login login = Login.load(con, mid, args[2]);
            if (login == null) {
                System.out.println("No login " + args[2] + " in module " + mid);
                return;
            }
            Calendar now = new GregorianCalendar();
            Contract contract = new ContractManager(con).getContractByID(login.getCid());
            contract.setTts(TariffTreeSet.load(con, contract.getID(), now));
            for (int i = 3; i < args.length; i++) {
                VoiceIpSessionRealtime call = new VoiceIpSessionRealtime();
                call.setMid(mid);
                call.setLogin(login);
                call.setLoginName(args[2]);
                call.setContract(contract);
                call.setStartTime(now);
                call.setServiceId(sid);
                call.setH323ID(UUID.randomUUID().toString());
                call.setToNumber(args[i]);
                call.setOpponentStation(args[i]);

                int code = call.checkRest(con, MAX_TIME);
                System.out.print(args[i] + ": code " + code + ", dest " + call.getDestCode() + ", zone " + call.getZoneCode()
                    + ", " + call.getMinuteCost() + " a minute, " + call.getMaxSessionTime() + " s allowed");
                if (code == 0) {
                    call.setSessionTime(call.getMaxSessionTime());
                    call.setRoundSessionTime(call.getMaxSessionTime());
                    call.initTable(setup, con);
                    call.createSession(con);
                    System.out.print("; logged as row " + call.getLogRecordId() + ", cost " + call.getSessionCost()
                        + ", zone " + call.getZoneCode() + " total "
                        + call.getItemZoneTrafficCache().getZoneTraffic(login.getId(), call.getZoneCode()) + " s");
                }
                System.out.println();
            }
        } finally {
            ServerUtils.closeConnection(con);
        }
    }
}
