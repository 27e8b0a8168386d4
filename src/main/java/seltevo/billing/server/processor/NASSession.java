package seltevo.billing.server.processor;

/**
 * A NAS session as seen by the processor: port, session ID, IP as a long, login name and logging.
 */
public interface NASSession {
    public String getNasPort();

    /** session information */
    public String getAcctSessionID();

    /** debug logging */
    public void addLogDebug(String s);
    
    /** error logging */
    public void addLogError(String s);
    
    /** info logging */
    public void addLogInfo(String s);

    public void setIpAddress(long ip_address);
    
    public void setAcctSessionID(String sessID);
    
    /** get login name */
    public String getLoginName();

    public long getIpAddress();    
}
