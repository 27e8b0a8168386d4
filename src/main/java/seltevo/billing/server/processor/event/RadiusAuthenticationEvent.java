/*
 * Records the outcome of one RADIUS authentication as a script event: the constructor copies the
 * contract, login, error code, user name and, for dial-up sessions, the realm out of the session,
 * keeps both packets, and exposes everything through getters.
 */
package seltevo.billing.server.processor.event;

import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.script.bean.event.Event;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpRadiusSessionParams;

public class RadiusAuthenticationEvent
    extends Event
{
    private final Contract contract;

    private final Login login;

    private final int errorCode;

    private final int logRecordId;

    private final String userName;

    private final String realm;

    private final RadiusPacket request;

    private final RadiusPacket response;

    public RadiusAuthenticationEvent( RadiusSession<?, ?> session, int moduleID, int logRecordId, RadiusPacket request, RadiusPacket response )
    {
        this.typeId = 120;
        // typeId, moduleId and contractId are fields inherited from Event.
        this.moduleId = moduleID;
        this.contract = session.contract;
        this.login = session.login;
        this.errorCode = session.errorCode;
        this.userName = session.userName;
        this.logRecordId = logRecordId;
        // Only dial-up session params carry a realm; any other params type yields a null realm.
        if( session.sessionParams instanceof DialUpRadiusSessionParams )
            this.realm = ((DialUpRadiusSessionParams)session.sessionParams).realm;
        else
            this.realm = null;

        // session.contract must be non-null here, or the constructor throws NullPointerException.
        this.contractId = contract.getID();
        this.request = request;
        this.response = response;
    }

    public Contract getContract()
    {
        return contract;
    }

    public Login getLogin()
    {
        return login;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public int getLogRecordId()
    {
        return logRecordId;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getRealm()
    {
        return realm;
    }

    /**
     * Returned as Object although the field is a RadiusPacket, so callers that need packet methods
     * must cast.
     */
    public Object getRequest()
    {
        return this.request;
    }

    public Object getResponse()
    {
        return this.response;
    }
}
