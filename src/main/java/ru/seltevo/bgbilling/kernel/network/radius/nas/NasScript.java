/*
 * Runs a NAS's configured BeanShell script before and after each RADIUS request is handled.
 * newInstance picks the form: a script that defines a processRequest method is evaluated once and
 * then its processRequest and postprocessRequest methods are called per request, a non-blank
 * script without that method is evaluated in full on every request, and a blank or failing script
 * does nothing. The public final processRequest and postprocessRequest wrap the overridable *Impl
 * methods with a logging context. They turn any error into a logged message, a possible alarm and
 * a null result.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import bsh.EvalError;
import bsh.Interpreter;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.NestedContext;

public class NasScript
{
    private static final Logger logger = Logger.getLogger( NasScript.class );

    /**
     * Its text is read on every call in the plain form, which evaluates it each time.
     */
    private final Script script;
    /**
     * Boxed once so the same value can be bound as the script variable nasVendor.
     */
    private final Integer nasVendor;

    private NasScript( Script script, int nasVendor )
    {
        this.script = script;
        this.nasVendor = nasVendor;
    }

    protected Object processRequestImpl( RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave, DefaultServerSetup setup )
        throws EvalError
    {
        // Plain form: a fresh Interpreter per request, so nothing the script defines survives
        // between requests; the five arguments and nasVendor are bound under their parameter
        // names.
        if( script.getScript().length() > 0 )
        {
            // выполнение скрипта
            Interpreter it = new Interpreter();
            it.set( "request", request );
            it.set( "response", response );
            it.set( "con", con );
            it.set( "conSlave", conSlave );
            it.set( "setup", setup );
            it.set( "nasVendor", nasVendor );
            Object result = it.eval( script.getScript() );

            logger.info( new StringBuilder( "REQUEST_AFTER_SCRIPT:\n" ).append( request.toString() ).toString() );

            return result;
        }

        return null;
    }

    /**
     * Преобразование входящего запроса
     * @param request входящий запрос
     * @param response исходящий запрос
     * @param con соединение к базе чтения и записи
     * @param conSlave соединение к вспомогательной базе для чтения
     */
    public final Object processRequest( RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave, DefaultServerSetup setup )
    {
        // The "script" context pushed here is popped in finally, so log lines from the script are
        // tagged with it even when it fails.
        NestedContext.push( "script" );
        try
        {
            return processRequestImpl( request, response, con, conSlave, setup );
        }
        catch( Throwable e )
        {
            logger.error( e.getMessage(), e );

            String key = "radius.request.preprocess";
            long time = System.currentTimeMillis();
            // Alarms share the key radius.request.preprocess, and needAlarmSend decides whether
            // this failure at this time may send one, which limits how often alarms go out.
            if( AlarmSender.needAlarmSend( key, time, 10 ) )
            {
                String message = new StringBuilder( "Запрос:" ).append( request.toString() ).toString();
                AlarmSender.sendAlarm( new AlarmErrorMessage( key, "Ошибка BGBS скрипта предобработки RADIUS запроса", message, e ), time );
            }

            return null;
        }
        finally
        {
            NestedContext.pop();
        }
    }

    protected Object postprocessRequestImpl( RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave, DefaultServerSetup setup )
        throws EvalError
    {
        // The plain form does no post-processing; only InvokeNasScript overrides this.
        return null;
    }

    /**
     * Обработка сгенерированного ответа
     * @param request входящий запрос
     * @param response исходящий запрос
     * @param con соединение к базе чтения и записи
     * @param conSlave соединение к вспомогательной базе для чтения
     */
    public final Object postprocessRequest( RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave, DefaultServerSetup setup )
    {
        NestedContext.push( "script" );
        try
        {
            return postprocessRequestImpl( request, response, con, conSlave, setup );
        }
        catch( Throwable e )
        {
            logger.error( e.getMessage(), e );

            String key = "radius.request.postprocess";
            long time = System.currentTimeMillis();
            if( AlarmSender.needAlarmSend( key, time, 10 ) )
            {
                // The post-processing alarm includes both the request and the generated response.
                String message = new StringBuilder( "Запрос:" ).append( request.toString() ).append( "\nОтвет:" ).append( response.toString() ).toString();
                AlarmSender.sendAlarm( new AlarmErrorMessage( key, "Ошибка BGBS скрипта постобработки RADIUS запроса", message, e ), time );
            }

            return null;
        }
        finally
        {
            NestedContext.pop();
        }
    }

    /**
     * Holds one already-evaluated script instance for the NAS, so state the script sets up at
     * evaluation time, such as its nas and nasVendor variables, lasts across requests.
     */
    private final static class InvokeNasScript
        extends NasScript
    {
        private final ScriptInstance instance;
        private boolean processIs = false;
        private boolean postProcessIs = false;

        private InvokeNasScript( ScriptInstance script, int nasVendor )
            throws EvalError
        {
            super( script.getScript(), nasVendor );

            this.instance = script;

            // Which methods the script defines is checked once at construction; an absent method
            // makes the matching Impl return null with no call.
            Set<String> methods = ScriptInstance.methodNames( script.getScript() );
            if( methods.contains( "processRequest" ) )
            {
                processIs = true;
            }
            if( methods.contains( "postprocessRequest" ) )
            {
                postProcessIs = true;
            }
        }

        @Override
        protected Object processRequestImpl( RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave, DefaultServerSetup setup )
            throws EvalError
        {
            if( !processIs )
                return null;

            // Arguments are passed in the order request, response, setup, con, conSlave, which the
            // script's method must match.
            Object result = instance.invoke( "processRequest", request, response, setup, con, conSlave );

            logger.info( new StringBuilder( "REQUEST_AFTER_SCRIPT:\n" ).append( request.toString() ).toString() );

            return result;
        }

        @Override
        protected Object postprocessRequestImpl( RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave, DefaultServerSetup setup )
            throws EvalError
        {
            if( !postProcessIs )
                return null;

            Object result = instance.invoke( "postprocessRequest", request, response, setup, con, conSlave );

            logger.info( new StringBuilder( "RESPONSE_AFTER_SCRIPT:\n" ).append( response.toString() ).toString() );

            return result;
        }
    }

    /**
     * A blank script, or a script whose one-time evaluation throws EvalError, ends at the final
     * no-op object; postprocessing there also returns null, from the base class.
     */
    public static NasScript newInstance( Script scr, Nas<?, ?, ?> nas )
    {
        if( Utils.notBlankString( scr.getScript() ) )
        {
            // Only a script that declares processRequest is evaluated up front; a
            // postprocessRequest-only script falls to the plain form, which never calls it.
            if( ScriptInstance.methodExist( scr, "processRequest" ) )
            {
                try
                {
                    Map<String, Object> vars = new HashMap<String, Object>( 8 );
                    vars.put( "nas", nas );
                    vars.put( "nasVendor", nas.getVendorCode() );

                    ScriptInstance instance = new ScriptInstance( scr );
                    // Evaluated once with nas and nasVendor bound, and the script's output going
                    // to the process's standard streams.
                    instance.eval( System.out, System.err, vars );

                    return new InvokeNasScript( instance, nas.getVendorCode() );
                }
                catch( EvalError e )
                {
                    logger.error( e.getMessage(), e );
                }
            }
            else
            {
                return new NasScript( scr, nas.getVendorCode() );
            }
        }

        return new NasScript( scr, nas.getVendorCode() )
        {
            @Override
            protected Object processRequestImpl( RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave,
                                                 DefaultServerSetup setup )
                throws EvalError
            {
                return null;
            }
        };
    }
}
