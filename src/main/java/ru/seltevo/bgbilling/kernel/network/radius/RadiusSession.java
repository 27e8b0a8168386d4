/*
 * Per-exchange state for an access request: the State bytes that key the processor's session
 * cache, the user name and its attribute, subclass parameters, and the login and contract that
 * authentication can fill in. accessRequest hands authentication back to the processor and sets
 * Access-Accept only when it returns 0, otherwise leaving the response code unchanged. State wraps
 * raw bytes with content equality so byte arrays can serve as map keys.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.util.Arrays;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute.RadiusAttributeString;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;

public class RadiusSession<N extends Nas<?, ?, ?>, P> {
    /**
     * Equality and hash use the array contents. The array is stored without copying, so changing
     * it after use as a key breaks lookups. A content hash of 0 is recomputed on every call
     * instead of being cached.
     */
    public static final class State {
        public final byte[] state;
        private int hash;

        public State(byte[] state) {
            super();
            this.state = state;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj instanceof State) {
                return Arrays.equals(state, ((State) obj).state);
            }
            return false;
        }

        @Override
        public int hashCode() {
            int h = hash;
            if (h == 0) {
                h = Arrays.hashCode(state);
                hash = h;
            }
            return h;
        }
    }

    public final byte[] stateAttribute;

    public final String userName;
    public final RadiusAttributeString userNameAttribute;
    public final P sessionParams;
    public Login login;
    public Contract contract;

    public int errorCode;

    /**
     * Volatile because request threads write it and the processor's cleaner thread reads it.
     */
    protected volatile long killTime;

    public RadiusSession(byte[] state, String userName, RadiusAttributeString userNameAttribute, P sessionParams) {
        this.stateAttribute = state;
        this.userName = userName;
        this.userNameAttribute = userNameAttribute;
        this.sessionParams = sessionParams;
    }

    public void accessRequest(RadiusProcessor<?, N, P> processor, N nas, RadiusPacket request, RadiusPacket response, Connection con,
            Connection conSlave, int log_record_id) {
        // This local shadows the errorCode field, so the field is not updated here.
        int errorCode = authentication(processor, nas, request, response, con, conSlave, log_record_id);
        // 2 - Access-Accept
        if (errorCode == 0)
            response.setCode(RadiusPacket.ACCESS_ACCEPT);
    }

    public int authentication(RadiusProcessor<?, N, P> processor, N nas, RadiusPacket request, RadiusPacket response, Connection con,
            Connection conSlave, int log_record_id) {
        return processor.authentication(nas, this, request, response, con, conSlave, log_record_id);
    }

    public boolean checkPassword(N nas, RadiusPacket request, RadiusPacket response, String openPassword, byte[] secret) {
        return RadiusUtils.checkPassword(nas, openPassword, request, response, secret);
    }
}
