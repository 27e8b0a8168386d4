/*
 * Holds one login limit row and answers whether it applies at a given time and service, whether it
 * allows access, and how much service or money it still grants. The constructor reads the row and
 * its time restrictions; for amount limits it then sets the limit from param1 and subtracts usage
 * already recorded this day or month. isConditionWorking and workForServiceID select applicable
 * conditions, canComeIn gives the access verdict, and getRests caps requested amounts, deducting
 * when asked. service_rest, money_rest and last_call carry state between these calls.
 */
package seltevo.billing.server.processor;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.radius.RadiusSetup;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class LC_LoginServiceCondition {

    /**
     * Values of param2 for amount limits: "0" restores the limit when the month changes, "1" when
     * the day of month changes.
     */
    public static final int FOR_MONTH = 0;
    public static final int FOR_DAY = 1;

    /**
     * Values of type_con from the limit row; canLoginComeIn maps a denial by each type to its own
     * error code.
     */
    public static final int PHONE_CONDITION = 1;
    public static final int TIME_CONDITION = 2;
    public static final int SERVICE_AMOUNT_CONDITION = 3;
    public static final int MONEY_AMOUNT_CONDITION = 4;
    public static final int FROM_PHONE_CONDITION = 5;

    private int conditionType = 0;
    /**
     * param1 is the allow flag ("0" denies) for phone and time types and the limit for amount
     * types; param2 is the phone to match or "*", or the period for amount types.
     */
    private String param1;
    private String param2;
    private Calendar date1;
    private Calendar date2;

    private RadiusSetup setup;

    private int id = 0;
    private int lid = 0;
    private List<Integer> sids = new ArrayList<Integer> ();
    /**
     * Comma-joined copy of sids spliced into the usage query; stays "0" when the row has no sid
     * value.
     */
    private String sidsString = "0";

    private Calendar last_call = null;
    /**
     * Remaining allowance; money_rest is param1 divided by 100, minus usage.
     */
    private long service_rest = 0;
    private float money_rest = 0;
    private List<LC_TimeCondition> time_conditions = new ArrayList<LC_TimeCondition>();

    public LC_LoginServiceCondition(int id, RadiusSetup setup, Connection con) {
        this.id = id;
        this.setup = setup;
        startInit(con);
    }

    /**
     * initCondition must run first, because setAmount and initAmount depend on the conditionType,
     * param1, param2 and sids it fills in.
     */
    private synchronized void startInit(Connection con){

    		initCondition(con);
    		
        if(conditionType == SERVICE_AMOUNT_CONDITION || conditionType == MONEY_AMOUNT_CONDITION){
    		setAmount();
    		initAmount();
    	}

    }

    private void setAmount() {
    	// Restores the full limit from param1, with 0 as the fallback; e.g. a money param1 of
    	// "1500" gives money_rest 15.0.
    	if(conditionType == SERVICE_AMOUNT_CONDITION)
    		service_rest = Utils.parseLong(param1, 0);
    	else if(conditionType == MONEY_AMOUNT_CONDITION)
    		money_rest = Utils.parseFloat(param1, 0f) / 100;
    }

    private void initAmount() {
    	Map<String, Object> sums=null;
    	// param2 "1" sums only today's rows, "0" the whole current month table; any other value
    	// leaves the full limit in place.
    	if((conditionType == SERVICE_AMOUNT_CONDITION || conditionType == MONEY_AMOUNT_CONDITION) && param2.equals("1"))
    		sums = sumAmountForLast(new GregorianCalendar(), 0);  // за день
    	else if((conditionType == SERVICE_AMOUNT_CONDITION || conditionType == MONEY_AMOUNT_CONDITION) && param2.equals("0"))
    		sums = sumAmountForLast(new GregorianCalendar(), 1);  // за месяц

    	if(sums != null) {
	    	service_rest -= (Long ) sums.get("service");
	    	money_rest -= (Float) sums.get("money");
	    	// Usage beyond the limit clamps the rest at zero, e.g. limit 100 with 130 used gives
	    	// 0.
	    	if(service_rest < 0) service_rest=0;
	    	if(money_rest < 0)   money_rest=0;
    	}
    }

    private Map<String, Object> sumAmountForLast(Calendar date, int day_or_month){
        Map<String, Object> result = new HashMap<String, Object>();
        float sum_money = 0;
        long sum_service = 0;
        // Only the table for the month of date is read, so the monthly sum covers the calendar
        // month so far.
        String table_name = "login_account_"+setup.getModuleId()+"_"+TimeUtils.format(date.getTime(), "yyyyMM");
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        Connection con = setup.getDBConnectionFromPool();
        try{
            // Without the table or without any bound service the sums stay zero.
            if(ServerUtils.tableExists(con, table_name) && !sids.isEmpty()){
                String query_m = "SELECT * FROM " + table_name + " WHERE lid="+lid+" AND sid IN ( "+sidsString+" )";
                String query = query_m + " AND dm="+date.get(Calendar.DAY_OF_MONTH);
                // FOR_DAY selects the whole month table, anything else only the current day
                ResultSet rs = con.createStatement().executeQuery( (day_or_month==FOR_DAY) ? query_m : query );
                if(time_conditions.size()==0){
                    while(rs.next()){
                        sum_money += rs.getFloat("sum");
                        sum_service += rs.getLong("amount");

                    }
                }else{
                	for(LC_TimeCondition tc: time_conditions){
                		if(!tc.check_month(month)) continue;
                        // For each time condition whose month matches, the rows are walked again
                        // from the first, adding only those whose year, month, day and hour pass
                        // tc.check.
                        if(rs.first()){
                        	do{
                        		if(tc.check(year, month, rs.getInt("dm"), rs.getInt("hh"))){
                        			sum_money += rs.getFloat("sum");
                        			sum_service += rs.getLong("amount");
                        		}
                        	}while(rs.next());
                        }
                	}
                }
            }
        }catch(Exception ex) {
        	ex.printStackTrace();
        	System.out.println("sids='"+sidsString+"'");
        }finally{
  // The pooled connection is returned even on failure, and the map still carries both keys with
  // whatever was summed.
  ServerUtils.closeConnection(con);
        }

        result.put("service", new Long(sum_service));
        result.put("money", new Float(sum_money));
        return result;
    }

    /**
     * Null time means not working. With no time conditions the condition always works and
     * date1/date2 are not consulted; otherwise the hour-truncated time must lie within
     * date1..date2 and match at least one time condition in both hour/day and month.
     */
    public boolean isConditionWorking(Hashtable<String,?> params){

        boolean result;
        boolean test = true;

        Calendar time = (Calendar)params.get("time");
        if(time == null)
            return false;

        time = TimeUtils.clear_MIN_MIL_SEC(time);

        if(time_conditions.size()==0)
            result = true;
        else{
            if( (date1 != null && TimeUtils.dateBefore(time, date1)) ||
                (date2 != null && TimeUtils.dateBefore(date2, time)) ){

                result = false;
            }else{
                test = false;
                for(LC_TimeCondition tc:time_conditions){
                    if(tc.check(time) && tc.check_month(time.get(Calendar.MONTH)) ){
                        test = true;
                        break;
                    }
                }
                result = test;
            }
        }

        return result;
    }

    public boolean canComeIn(Hashtable<String,Object> params, boolean access){

        // Starts from the incoming verdict, kept when the phone does not match; a match with
        // param2 or a "*" wildcard allows unless param1 is "0".
        boolean result = access;

        if(conditionType == PHONE_CONDITION){

            String phone = (String)params.get("phone");
            if(phone != null){
                if(param2.equals(phone) || param2.equals("*"))
                    result = param1.equals("0") ? false:true;
            }

        }else if(conditionType == FROM_PHONE_CONDITION){

            String phone = (String)params.get("from_phone");
            if(phone != null){
                if(param2.equals(phone) || param2.equals("*"))
                    result = param1.equals("0") ? false:true;
            }

        }else if(conditionType == TIME_CONDITION){
            // canLoginComeIn asks only conditions that isConditionWorking accepted, so a time
            // condition decides by param1 alone.
            result = param1.equals("0") ? false:true;
        }else if(conditionType == SERVICE_AMOUNT_CONDITION || conditionType == MONEY_AMOUNT_CONDITION){

            // Writes needs of 1 into the caller's params, then probes without deducting; the
            // amount not limited passes the 1 through, so only the limited rest decides, e.g.
            // money_rest 0.5 allows and 0 denies.
            params.put("need_service", new Long(1));
            params.put("need_money", new Float(1));

            Hashtable<String,Object> rests = getRests(params, false);
            Long serv = (Long)rests.get("service");
            Float money = (Float)rests.get("money");

            result = (serv != null && money != null && serv > 0 && money > 0);

        }
        return result;
    }

    public Hashtable<String,Object> getRests(Hashtable<String,Object> params, boolean subst){

        // Both need values must be present in params; by default they are returned unchanged.
        Float need_money = ((Float)params.get("need_money"));
        Long need_service = ((Long)params.get("need_service"));
        float money_result = need_money;
        long service_result = need_service;

        // A time condition with param2 "1" either blocks all usage (param1 "1" gives zero rests)
        // or passes the needs through, and never updates last_call.
        if(conditionType == TIME_CONDITION && param2.equals("1")){
            if(param1.equals("1")){
                money_result = 0;
                service_result = 0;
            }else{
                money_result = need_money;
                service_rest = need_service;
            }
        }else{

            Calendar time = (Calendar)params.get("time");

            // A new period since the previous call restores the full limit from param1 without
            // re-reading stored usage; the daily case compares only the day of month.
            if(param2.equals(String.valueOf(FOR_MONTH)) && last_call != null && time.get(Calendar.MONTH) != last_call.get(Calendar.MONTH) ||
               param2.equals(String.valueOf(FOR_DAY))   && last_call != null && time.get(Calendar.DAY_OF_MONTH) != last_call.get(Calendar.DAY_OF_MONTH)){

            	setAmount();
            }

            if(conditionType == MONEY_AMOUNT_CONDITION){

                // Grants at most what is left and deducts only when subst is set, e.g. rest 10.0
                // with need 4.0 returns 4.0 and leaves 6.0, need 15.0 returns 10.0 and leaves 0.
                money_result = Math.min(need_money.floatValue(), money_rest);
                if(subst)
                    money_rest -= money_result;

            }else if(conditionType == SERVICE_AMOUNT_CONDITION){

                service_result = Math.min(need_service.longValue(), service_rest);
                if(subst)
                    service_rest -= service_result;
            }

            last_call = (Calendar)time.clone();
        }

        Hashtable<String,Object> result = new Hashtable<String,Object>();
        result.put("service", new Long(service_result));
        result.put("money", new Float(money_result));

        return result;

    }

    private void initCondition(Connection con){

        try{
            String table_name = "user_login_limit_" + setup.getModuleId();
            // If no row has this id, the fields keep their defaults and conditionType 0 matches no
            // known type.
            String query = "SELECT * FROM " + table_name + " WHERE id = " + id;
            ResultSet rs = con.createStatement().executeQuery(query);
            if(rs.next()){
                if(rs.getDate("date1") != null){
                    date1 = new GregorianCalendar();
                    date1.setTime(rs.getDate("date1"));
                    // Truncated the same way as the time checked in isConditionWorking, so the
                    // bounds compare like for like.
                    date1 = TimeUtils.clear_MIN_MIL_SEC(date1);
                }
                
                
                if(rs.getDate("date2") != null){
                    date2 = new GregorianCalendar();
                    date2.setTime(rs.getDate("date2"));
                    date2 = TimeUtils.clear_MIN_MIL_SEC(date2);
                }                
                
                param1 = rs.getString("param1");
                param2 = rs.getString("param2");
                String s = rs.getString("sid");
                if(s != null){
                    StringBuffer buf = new StringBuffer();
                    // Tokens that do not parse as integers are skipped, e.g. "3, x,5" gives sids 3
                    // and 5 and sidsString "3, 5".
                    StringTokenizer st = new StringTokenizer(s, ",");
                    while(st.hasMoreTokens()){
                        try{
                            String sidString = st.nextToken().trim();
                            sids.add(new Integer(sidString));
                            if(buf.length()>0)
                                buf.append(", ");
                            buf.append(sidString);
                        }catch(Exception e){
                        }

                    }
                    sidsString = buf.toString();
                }
                lid = rs.getInt("lid");
                conditionType = rs.getInt("type_con");

            }

            table_name = "user_login_condition_" + setup.getModuleId();
            // Month, weekday, day of month and hour restrictions attached to this limit via llid.
            query = "SELECT * FROM " + table_name + " WHERE llid = " + id;
            rs = con.createStatement().executeQuery(query);
            while(rs.next()){
                time_conditions.add(new LC_TimeCondition(
                    rs.getInt("mm"),
                    rs.getInt("dw"),
                    rs.getInt("dm"),
                    rs.getInt("hh")));
            }
        }catch(Exception ex) {ex.printStackTrace();}

    }

  /**
   * A time condition with param2 "1" applies to every service; others only to the services listed
   * in sid.
   */
  public boolean workForServiceID(int sid) {
  	boolean result;

  	if(conditionType == TIME_CONDITION && param2.equals("1"))
  		result = true;
  	else
  		result = sids.contains(new Integer( sid ));

      return result;
  }

  public int getConditionType(){ return conditionType; }

    /**
     * Debug summary with id, services, type name, both params and the time condition count on a
     * tab-indented second line.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("id: "+id+"; ");
        sb.append("sids: "+sidsString+"; ");
        sb.append("type: ");
        switch(conditionType){
        case PHONE_CONDITION:
            sb.append("PHONE_ACCESS");
            break;
        case TIME_CONDITION:
            sb.append("TIME_ACCESS");
            break;
        case SERVICE_AMOUNT_CONDITION:
            sb.append("TIME_AMOUNT");
            break;
        case MONEY_AMOUNT_CONDITION:
            sb.append("MONEY_AMOUNT");
            break;
        }
        sb.append("; ");
        sb.append("param1: "+param1+" param2: "+param2);
        sb.append("\n\ttime_cinditions: "+time_conditions.size());
        return sb.toString();
    }
}
