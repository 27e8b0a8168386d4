/*
 * Defines one EAP method within a RADIUS exchange. start() builds the first request.
 * authenticate() takes each client message and returns the next message or a final result.
 * checkPassword() checks a plain password against data the method keeps from the exchange.
 * getMppeKeys() exposes key material for the method.
 */
package ru.seltevo.bgbilling.kernel.network.radius.eap;

import java.sql.Connection;

import javax.net.ssl.SSLException;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;

public interface EAPAuthenticator<N extends Nas<?, ?, ?>, P> {
    public EAPMessage start();

    public EAPMessage authenticate(EAPMessage eap, RadiusSession<N, P> radiusSession, RadiusProcessor<?, N, P> processor, N nas, RadiusPacket request,
            RadiusPacket response, Connection con, Connection conSlave, int logRecordId) throws SSLException;

    public byte getAuthentificatorType();

    public byte[][] getMppeKeys();

    public boolean checkPassword(RadiusPacket request, RadiusPacket response, String openPassw, byte[] secret);
}
