package seltevo.billing.server.call.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.dialup.bean.DialUpLogin;

/**
 * A login of contract cid in module mid: its number, password, status (0 = on), the most sessions
 * it may hold at once (0 = any) and the period it is valid in (null = open). A row of table login;
 * the user name it is found by is login_alias.
 */
public class Login {

    private static final String COLUMNS = "id, cid, login, pswd, status, max_session, date1, date2";

    private int id;
    private int cid;
    private int login;
    private String pswd;
    private int status;
    private int maxSession;
    private Date date1;
    private Date date2;

    /**
     * The login of module mid whose name is userName, or null when there is none. Rows come back
     * as DialUpLogin, the type a dial-up session casts its login to.
     */
    public static Login load(Connection con, int mid, String userName) throws SQLException {
        PreparedStatement ps = con.prepareStatement("SELECT " + COLUMNS + " FROM login WHERE mid=? AND login_alias=?");
        ps.setInt(1, mid);
        ps.setString(2, userName);
        return read(ps);
    }

    /** The first login (lowest id) of contract cid in module mid, or null when it has none. */
    public static Login loadByCid(Connection con, int mid, int cid) throws SQLException {
        PreparedStatement ps = con.prepareStatement("SELECT " + COLUMNS + " FROM login WHERE mid=? AND cid=? ORDER BY id LIMIT 1");
        ps.setInt(1, mid);
        ps.setInt(2, cid);
        return read(ps);
    }

    private static Login read(PreparedStatement ps) throws SQLException {
        Login result = null;
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            result = new DialUpLogin();
            result.id = rs.getInt(1);
            result.cid = rs.getInt(2);
            result.login = rs.getInt(3);
            result.pswd = rs.getString(4);
            result.status = rs.getInt(5);
            result.maxSession = rs.getInt(6);
            result.date1 = rs.getDate(7);
            result.date2 = rs.getDate(8);
        }
        ps.close();
        return result;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCid() {
        return cid;
    }

    /** The login number. */
    public int getLogin() {
        return login;
    }

    public String getPswd() {
        return pswd;
    }

    /** True when the login is on (status 0) and today lies in its period (by day). */
    public boolean getStatus() {
        Date now = new Date();
        return status == 0 && (date1 == null || !TimeUtils.dateBefore(now, date1)) && (date2 == null || !TimeUtils.dateBefore(date2, now));
    }

    public int getMaxSession() {
        return maxSession;
    }

    public void setDate1(Date date1) {
        this.date1 = date1;
    }

    public void setDate2(Date date2) {
        this.date2 = date2;
    }
}
