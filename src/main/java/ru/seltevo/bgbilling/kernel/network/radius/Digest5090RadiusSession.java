/*
 * Handles a Digest access request in two rounds. Without a Digest-Response attribute, it answers
 * with an Access-Challenge that carries the NAS realm and qop, the MD5 algorithm and, when
 * Digest-URI came without Digest-Nonce, a new nonce. With a Digest-Response attribute, it runs
 * authentication through the processor and sets Access-Accept only when the code is 0.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.security.SecureRandom;
import java.sql.Connection;
import java.util.Random;

import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.Utils;

public class Digest5090RadiusSession<N extends Nas<?, ?, ?>, P>
    extends RadiusSession<N, P>
{
    /**
     * One SecureRandom is shared by all sessions and is used for nonce bytes.
     */
    private static final Random RANDOM = new SecureRandom();

    private String nonce;

    public Digest5090RadiusSession( byte[] state, String userName,
            RadiusAttribute.RadiusAttributeString userNameAttribute, P sessionParams )
    {
        super( state, userName, userNameAttribute, sessionParams );
    }

    @Override
    public void accessRequest( RadiusProcessor<?, N, P> processor, N nas, RadiusPacket request, RadiusPacket response,
            Connection con, Connection conSlave, int log_record_id )
    {
        // 103 - Digest-Response
        if( request.getAttribute( -1, 103 ) != null )
        {
            // A nonzero code leaves the response code as it was.
            int errorCode = this.authentication( processor, nas, request, response, con, conSlave, log_record_id );

            // 2 - Access-Accept
            if( errorCode == 0 )
                response.setCode( RadiusPacket.ACCESS_ACCEPT );
        }
        else
        {
            // 109 - Digest-URI, 105 - Digest-Nonce
            if( ( request.getAttribute( -1, 109 ) != null )
                    && ( request.getAttribute( -1, 105 ) == null ) )
            {
                // The nonce is 8 random bytes written as lowercase hex. It is sent in Digest-Nonce
                // and also kept in the session field.
                final byte[] nonceBytes = new byte[8];
                RANDOM.nextBytes( nonceBytes );

                nonce = Utils.bytesToHexString( nonceBytes ).toLowerCase();
                response.setStringAttribute( -1, 105, nonce );
            }

            // 104 - Digest-Realm, 110 - Digest-Qop, 111 - Digest-Algorithm
            response.setStringAttribute( -1, 104, nas.getDigestRealm() );
            response.setStringAttribute( -1, 110, nas.getDigestQop() );
            response.setStringAttribute( -1, 111, "MD5" );

            // 11 - Access-Challenge
            response.setCode( RadiusPacket.ACCESS_CHALLENGE );
        }
    }
}
