/*
 * Decides whether a login may start a session, and how much service or money it may use. The
 * constructor copies status and session cap from the Login and loads its active limit rows as
 * LC_LoginServiceCondition objects, ordered by type and number. canLoginComeIn walks them in that
 * order, grouping by type. The session count is set from outside and read during the check.
 */
package seltevo.billing.server.processor;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.radius.RadiusSetup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

public class LC_CheckingLogin {
	private int lid = 0;
	/**
	 * Volatile so that a count set through setConnectionsCount is seen by canLoginComeIn on
	 * another thread; it is 1 until set.
	 */
	private volatile int connections_count = 1;
	protected List<LC_LoginServiceCondition> login_conditions = new ArrayList<LC_LoginServiceCondition>();
	protected int max_sessions = 0;

	protected boolean status;
	protected RadiusSetup setup;

	public LC_CheckingLogin(Login login, RadiusSetup setup, Connection con) {
		this.lid = login.getId();
		this.setup = setup;
		this.status = login.getStatus();
		this.max_sessions = login.getMaxSession();
		loadConditions(con);
	}

	/**
	 * True as soon as one loaded condition is a service or money amount limit; false for an empty
	 * list.
	 */
	public boolean hasConditions()
	{
		boolean result = false;

		for (int i = 0; i < login_conditions.size(); i++)
		{
			LC_LoginServiceCondition condition = login_conditions.get(i);

			if (condition.getConditionType() == LC_LoginServiceCondition.SERVICE_AMOUNT_CONDITION
					|| condition.getConditionType() == LC_LoginServiceCondition.MONEY_AMOUNT_CONDITION)
			{
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Every condition working at the params time and bound to sid is asked, in load order, so with
	 * subst true each of them deducts, yet only the last one's rests are returned; null when none
	 * matches.
	 */
	public Hashtable<String, Object> getRests(Hashtable<String, Object> params, int sid, boolean subst) {
		Hashtable<String, Object> rests = null;

		for (int i = 0; i < login_conditions.size(); i++)
		{
			LC_LoginServiceCondition condition = login_conditions.get(i);

			if (condition.isConditionWorking(params) && condition.workForServiceID(sid))
			{
				rests = condition.getRests(params, subst);
			}
		}

		return rests;
	}

	private void loadConditions(Connection con) {
		try {
			// Ordering by type_con matters because canLoginComeIn treats consecutive conditions of
			// one type as a group; only rows whose date1/date2 window covers now are loaded, and
			// an exception leaves the list with what was read so far.
			PreparedStatement ps = con.prepareStatement("SELECT * FROM user_login_limit_" + setup.getModuleId() + " WHERE lid=? AND "
					+ "( isNull( date1 ) or date1 <= now() ) AND "
					+ "( isNull( date2 ) OR date2 >= now() ) "
					+ "ORDER BY type_con, num");
			ps.setInt(1, getLid());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				LC_LoginServiceCondition condition = new LC_LoginServiceCondition(rs.getInt("id"), setup, con);
				login_conditions.add(condition);
			}
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public LoginError canLoginComeIn(Connection con, Hashtable<String, Object> params) {
		LoginError result;

		if (!this.status) {
			result = new LC_LimitCheckerError(26);
		} else if (max_sessions != 0 && max_sessions <= connections_count) {
			result = new LC_LimitCheckerError(21);
		} else {
			if (login_conditions.size() != 0) {

				Calendar time = (Calendar) params.get("time");
				time = TimeUtils.clear_MIN_MIL_SEC(time);

				boolean access = true;
				boolean access_prev;

				int condition_type = 0;
				result = null;
				for (int i = 0; i < login_conditions.size(); i++) {
					LC_LoginServiceCondition condition = login_conditions.get(i);

					if (condition.isConditionWorking(params)) {
						// A change of type after the previous group ended in denial stops the walk
						// and returns that group's error, so later types are never consulted.
						if (condition.getConditionType() != condition_type && !access) {
							return result;
						} else {
							access_prev = access;
							// canComeIn keeps the incoming access when the condition does not
							// match, so within a type the last matching condition decides; a grant
							// clears any error, and only a change from allowed to denied sets a
							// new type-specific code.
							access = condition.canComeIn(params, access);
							if (access)
								result = null;
							else if (!access && access_prev) {

								switch (condition.getConditionType()) {
									case LC_LoginServiceCondition.TIME_CONDITION:
										result = new LC_LimitCheckerError(23);
										break;
									case LC_LoginServiceCondition.FROM_PHONE_CONDITION:
										result = new LC_LimitCheckerError(27);
										break;
									case LC_LoginServiceCondition.PHONE_CONDITION:
										result = new LC_LimitCheckerError(22);
										break;
									case LC_LoginServiceCondition.SERVICE_AMOUNT_CONDITION:
										result = new LC_LimitCheckerError(24);
										break;
									case LC_LoginServiceCondition.MONEY_AMOUNT_CONDITION:
										result = new LC_LimitCheckerError(25);
										break;
								}

							}
						}
						// Only working conditions update the tracked type, so skipped ones never
						// split a group.
						condition_type = condition.getConditionType();
					}

				}
				return result;
			} else
				result = null;
		}
		return result;
	}

	public int getLid() {
		return lid;
	}

	public void setConnectionsCount(int value) {
		connections_count = value;
	}
}
