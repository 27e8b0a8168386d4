/*
 * Tests the contract rules the RADIUS login relies on. The balance on a day must equal payments
 * minus accounts up to that day, including later changes to an earlier month, and the limit counts
 * in the remaining balance. Creating a contract from a pattern must fill its title, limit,
 * password and services. One pooled connection with the schema is opened for the whole class and
 * closed after it. Each test deletes the rows it made.
 */
package seltevo.billing.server.contract.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.server.util.SetupTest;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.radius.RadiusSetup;

/** The contract rules the RADIUS login rests on: the balance against the limit and contracts made for cards. */
public class BalanceUtilsTest {

    /**
     * A contract id used only by this class's payment and account rows, which cleanup deletes by
     * it.
     */
    private static final int CID = 990001;

    private static Connection con;

    @BeforeAll
    static void connect() throws Exception {
        con = new RadiusSetup("radius").getDBConnectionFromPool();
        SetupTest.createSchema(con);
    }

    @AfterAll
    static void close() throws Exception {
        con.close();
    }

    /**
     * Binds the values to the placeholders in order, starting at 1.
     */
    private static void exec(String sql, Object... values) throws Exception {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    private static Date day(int year, int month, int day) {
        // month is 1-based here, and the hour is noon within that day.
        return new GregorianCalendar(year, month - 1, day, 12, 0).getTime();
    }

    /**
     * Saves the payment and then recalculates the stored balance from that date. Without
     * updateBalance, getBalance would not see it.
     */
    private static void pay(BalanceUtils bu, Date date, String summa) throws Exception {
        Payment payment = new Payment();
        payment.setContractID(CID);
        payment.setDate(date);
        payment.setPaymentTypeID(1);
        payment.setSumma(new BigDecimal(summa));
        new PaymentManager(con).updatePayment(payment);
        bu.updateBalance(date, CID);
    }

    /**
     * A charge is written twice, as a contract account row and into the balance for that day's
     * month.
     */
    private static void charge(BalanceUtils bu, Contract contract, Date date, float summa) {
        bu.addContractAccount(CID, date, 1, summa);
        bu.addBalanceAccount(contract, TimeUtils.convertDateToCalendar(date), summa);
    }

    @Test
    void balanceIsPaymentsMinusAccountsUpToTheDay() throws Exception {
        BalanceUtils bu = new BalanceUtils(con);
        Contract contract = new Contract();
        contract.setID(CID);
        try {
            pay(bu, day(2020, 3, 2), "100");
            charge(bu, contract, day(2020, 3, 20), 30f);
            charge(bu, contract, day(2020, 4, 5), 10f);
            pay(bu, day(2020, 4, 15), "50");

            // Nothing exists before the first payment, so the balance is 0.
            assertEquals(0, bu.getBalance(day(2020, 3, 1), CID).compareTo(BigDecimal.ZERO));
            // End of March: 100 paid − 30 charged = 70.
            assertEquals(0, bu.getBalance(day(2020, 3, 31), contract).compareTo(new BigDecimal("70")));
            // By 10 April, the 10 charge gives 70 − 10 = 60. By 20 April, the 50 payment gives
            // 110.
            assertEquals(0, bu.getBalance(day(2020, 4, 10), CID).compareTo(new BigDecimal("60")));
            assertEquals(0, bu.getBalance(day(2020, 4, 20), CID).compareTo(new BigDecimal("110")));

            // an earlier month changed later: the accounts added to March reach April's incoming balance,
            // and so does a payment dated back to March
            charge(bu, contract, day(2020, 3, 25), 5f);
            // A 5 charge in March lowers April's result to 105, and a 20 payment in March raises
            // it to 125.
            assertEquals(0, bu.getBalance(day(2020, 4, 20), CID).compareTo(new BigDecimal("105")));
            pay(bu, day(2020, 3, 28), "20");
            assertEquals(0, bu.getBalance(day(2020, 4, 20), CID).compareTo(new BigDecimal("125")));

            contract.setBalanceLimit(new BigDecimal("-10"));
            // The rest is the balance minus the limit: 125 − (−10) = 135.
            assertEquals(135f, contract.getBalanceRest(con, TimeUtils.convertDateToCalendar(day(2020, 4, 20))), 0.001f);
        } finally {
            exec("DELETE FROM payment WHERE cid=?", CID);
            exec("DELETE FROM contract_account WHERE cid=?", CID);
            exec("DELETE FROM contract_balance WHERE cid=?", CID);
        }
    }

    @Test
    void createFromPatternMakesAnOpenContractWithPatternServices() throws Exception {
        int patternId = 0;
        int cid = 0;
        try {
            // The title holds two ${…} placeholders, closesumma is −5 and sids lists services 7
            // and 8.
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO contract_pattern (title, closesumma, status, sids) VALUES ('card-${card}/${card_series}', -5, 0, '7, 8')",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.executeUpdate();
                ResultSet rs = ps.getGeneratedKeys();
                rs.next();
                patternId = rs.getInt(1);
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("card", 1234567L);
            params.put("card_series", "S1");
            ContractManager cm = new ContractManager(con);
            // Month index 4 is May, because GregorianCalendar months count from 0. The password is
            // "4321".
            Contract contract = cm.createFromPattern(patternId, null, new GregorianCalendar(2020, 4, 10), "4321", params, false, 0, 0);
            cid = contract.getID();

            Contract read = cm.getContractByID(cid);
            // Both placeholders are replaced from params, the Long printed as its digits.
            assertEquals("card-1234567/S1", read.getTitle());
            assertEquals(0, read.getStatus());
            // The pattern's closesumma becomes the contract's balance limit.
            assertEquals(0, read.getBalanceLimit().compareTo(new BigDecimal("-5")));
            try (PreparedStatement ps = con.prepareStatement("SELECT pswd FROM contract WHERE id=?")) {
                ps.setInt(1, cid);
                ResultSet rs = ps.executeQuery();
                rs.next();
                assertEquals("4321", rs.getString(1));
            }

            ContractServiceManager csm = new ContractServiceManager(con);
            Set<Integer> sids = new HashSet<Integer>();
            // Services are read on the creation day, when both pattern services must be present.
            for (ContractService cs : csm.getContractServiceList(cid, new GregorianCalendar(2020, 4, 10))) {
                sids.add(cs.getServiceID());
            }
            assertEquals(Set.of(7, 8), sids);
            // The day before creation, the contract has no services.
            assertEquals(List.of(), csm.getContractServiceList(cid, new GregorianCalendar(2020, 4, 9)));
        } finally {
            exec("DELETE FROM contract_pattern WHERE id=?", patternId);
            exec("DELETE FROM contract WHERE id=?", cid);
            exec("DELETE FROM contract_status WHERE cid=?", cid);
            exec("DELETE FROM contract_service WHERE cid=?", cid);
        }
    }
}
