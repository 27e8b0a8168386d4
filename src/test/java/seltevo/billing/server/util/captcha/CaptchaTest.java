/*
 * Runs Captcha against servlet objects faked with java.lang.reflect.Proxy, with session attributes
 * held in a map and the response body kept in a byte stream. The first call writes a 150x45 PNG
 * and stores a six-character answer in the session; a second call re-sends the same bytes.
 * Validation ignores case and succeeds once: the challenge is used up by any attempt, right or
 * wrong.
 */
package seltevo.billing.server.util.captcha;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

class CaptchaTest
{
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    /**
     * Answers only the three attribute methods from the map; every other session method returns
     * null.
     */
    private final HttpSession session = proxy( HttpSession.class, ( name, args ) -> {
        if( name.equals( "getAttribute" ) )
            return attributes.get( args[0] );
        if( name.equals( "setAttribute" ) )
            attributes.put( (String)args[0], args[1] );
        if( name.equals( "removeAttribute" ) )
            attributes.remove( args[0] );
        return null;
    } );

    /**
     * Gives fixed path info, an action parameter of "Register" and null for other parameters.
     */
    private final HttpServletRequest request = proxy( HttpServletRequest.class, ( name, args ) -> {
        if( name.equals( "getSession" ) )
            return session;
        if( name.equals( "getPathInfo" ) )
            return "/webexecuter";
        if( name.equals( "getParameter" ) )
            return args[0].equals( "action" ) ? "Register" : null;
        return null;
    } );

    /**
     * Every byte written to the response stream goes into body; all other response methods do
     * nothing.
     */
    private final HttpServletResponse response = proxy( HttpServletResponse.class, ( name, args ) -> {
        if( name.equals( "getOutputStream" ) )
            return new ServletOutputStream()
            {
                @Override
                public void write( int b )
                {
                    body.write( b );
                }
            };
        return null;
    } );

    /**
     * Receives only the method name and arguments; the proxy and the Method object are dropped.
     */
    private interface Handler
    {
        Object call( String name, Object[] args );
    }

    private static <T> T proxy( Class<T> type, Handler handler )
    {
        return type.cast( Proxy.newProxyInstance( type.getClassLoader(), new Class<?>[] { type },
            ( p, method, args ) -> handler.call( method.getName(), args ) ) );
    }

    @Test
    void imageAnswerIsCheckedOnce() throws Exception
    {
        Captcha.captcha( request, response, session, true );
        byte[] png = body.toByteArray();
        BufferedImage image = ImageIO.read( new ByteArrayInputStream( png ) );
        assertEquals( "150x45", image.getWidth() + "x" + image.getHeight() );
        // The answer is read under the session attribute name that Captcha uses.
        String answer = (String)attributes.get( "seltevo.billing.util.captcha.Capthca" );
        assertTrue( answer.matches( "[0-9A-Z]{6}" ), answer );

        // a saved image is sent again with its answer
        body.reset();
        Captcha.captcha( request, response, session, true );
        assertArrayEquals( png, body.toByteArray() );

        // The lower-case answer passes, so the check ignores case; the same answer then fails
        // because the challenge is used up.
        assertTrue( Captcha.validate( answer.toLowerCase(), request, session ) );
        assertFalse( Captcha.validate( answer, session ) );

        // a wrong answer uses the challenge up too
        Captcha.captcha( request, response, session, false );
        answer = (String)attributes.get( "seltevo.billing.util.captcha.Capthca" );
        assertFalse( Captcha.validate( "wrong", session ) );
        assertFalse( Captcha.validate( answer, session ) );
    }
}
