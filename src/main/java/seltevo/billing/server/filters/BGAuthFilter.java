/*
 * Servlet filter that lets a request through only when its session already holds "clientid", and
 * otherwise tries to log the client on from request parameters. A login or one-time password is
 * resolved to a module user through ModuleAuth classes enabled in authModes. The logon lock cache
 * is checked, then the password, then the contract's status and period. On success the session is
 * replaced, filled with contract data, the logon is recorded and an event is fired. Every failure
 * goes through error(), which drops the session and answers with JSON or a forwarded error page.
 */
package seltevo.billing.server.filters;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ModuleUser;
import seltevo.billing.server.Server;
import seltevo.billing.server.contract.ModuleAuth;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.PasswordManager;
import seltevo.billing.server.contract.logon.ContractLogonLast;
import seltevo.billing.server.contract.logon.ContractLogonLockCache;
import seltevo.billing.server.contract.logon.LogonManager;
import seltevo.billing.server.script.bean.event.ContractWebLoginEvent;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.api.common.bean.Module;
import ru.seltevo.bgbilling.kernel.module.api.server.bean.ModuleManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.ServletUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class BGAuthFilter implements Filter
{
    private static Logger log = Logger.getLogger( "server" );

    /**
     * Source of all configuration and pooled database connections; assigned in init, so init must
     * run before doFilter.
     */
    private Setup _setup;

    /**
     * One instance per filter, shared by all requests, counting logon attempts per login and
     * reporting a lock time once logon is blocked.
     */
    private ContractLogonLockCache logonLockCache;
    private ServletContext servletContext;

    /**
     * Maps a module id to its auth mode, where a missing or 0 mode disables logon through that
     * module. Volatile, and always replaced as a whole map, so a concurrent request sees either
     * the old or the new complete map.
     */
    private volatile Map<Integer, Integer> authModes = new HashMap<Integer, Integer>();
    /**
     * Compared with the digest of a submitted password; a match logs on as any found contract with
     * auth type "a". Stays null if reading the setup throws in init.
     */
    private String adminPasswordDigest;

    /**
     * Page forwarded to on errors when the request has no "user" parameter; a request that does
     * gets the authError page instead.
     */
    private String authPage = "pubexecuter?module=admin&action=Login";

    /**
     * When set from web.error.all, logons with an unknown login are also saved to the error
     * history under contract id -1.
     */
    private boolean saveAllError = false;

    /**
     * Exceptions while reading settings are only printed, leaving the field defaults in place.
     */
    public void init( FilterConfig filterConfig )
        throws ServletException
    {
        _setup = Server.getSetupData();

        logonLockCache = new ContractLogonLockCache();

        // прописываем logonLockCache в контекст приложения
        servletContext = filterConfig.getServletContext();
        servletContext.setAttribute( "logonLockCache", logonLockCache );

        try{
            adminPasswordDigest = _setup.get( "web.admin.password", "" );
            saveAllError = _setup.getInt( "web.error.all", 0 ) != 0;
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Parses web.auth.modes as "moduleId:mode" pairs separated by ";". For example, "0:1;5:2"
     * gives {0=1, 5=2}. Pairs without exactly one ":" are skipped, a repeated module id keeps its
     * last mode, and values are parsed with 0 as the fallback.
     */
    private void loadConfig()
    {
        // новая карта подменяет прежнюю целиком: её читают параллельные запросы
        Map<Integer, Integer> authModes = new HashMap<Integer, Integer>();

        // No setting leaves the map empty, which disables every module, so no login can be found.
        String modes = _setup.get( "web.auth.modes", null );
        if( modes != null )
        {
            String [] parts = modes.split( ";" );
            for( int i = 0; i < parts.length; i++ )
            {
                String [] mid_mode = parts[i].split( ":" );
                if( mid_mode.length == 2 )
                {
                    authModes.put( Utils.parseInt( mid_mode[0].trim(), 0 ), Utils.parseInt( mid_mode[1].trim(), 0 ) );
                }
            }
        }

        if( log.isDebugEnabled() )
        {
            log.debug( "Web auth modes:" );
            for( Map.Entry<Integer, Integer> me : authModes.entrySet() )
            {
                log.debug( me.getKey() + " => " + me.getValue() );
            }
        }

        // Published only after it is fully built.
        this.authModes = authModes;
    }

    /**
     * Rebuilds authModes from setup on each request, then either passes an authenticated session
     * through or runs the whole logon sequence. That sequence ends in exactly one of: error(), a
     * redirect to a saved reference, or the filter chain.
     */
    public void doFilter( ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain )
        throws IOException, ServletException
    {
        loadConfig();

        HttpServletRequest request = (HttpServletRequest)servletRequest;

        // Creates a session when none exists, so the attribute lookup below always has a session.
        HttpSession session = request.getSession();

		/*
		 * Проверяем наличие в сессии clientid.
		 * Если он отсутствует производим попытку авторизации,
		 * при неудачном исходе выбрасываем пользователя.
		 */
        Integer clid = (Integer)session.getAttribute( "clientid" );
        if( log.isDebugEnabled() )
        {
            log.debug( "clid=" + clid );
        }

        if( clid == null )
        {
            HttpServletResponse response = (HttpServletResponse)servletResponse;
            // Null when the request carries neither the user+pswd pair nor passwordOnce.
            User user = getLoginAndPassword( request );
            if( user != null )
            {
                // попытка определения user.name по паролю user.passwordOnce
                checkPasswordOnce( user );

                if( log.isDebugEnabled() )
                {
                    log.debug( "user = [" + user.toString() + "]" );
                }

                // Name is null only when a one-time password was given and checkPasswordOnce found
                // no contract title for it.
                if( user.name != null )
                {
    			 /*
    			  * Проверяем логин на блокировку (при помощи времени ожидания когда можно будет повторить вход):
    			  * 		если время ожидание есть, выбрасываем пользователя с ошибкой
    			  * 		если времени ожидания нет производим дальнейшие проверки
    			 */
                    Date lockTime = logonLockCache.checkLogonLock( user.name );

                    // если вход заблокирован
                    if( lockTime != null )
                    {
                        // The lock is checked before any module lookup, so a blocked login costs
                        // no database work.
                        request.setAttribute( "error", "accountLock" );
                        request.setAttribute( "lockTime", lockTime );
                        request.setAttribute( "user", user );
                        request.setAttribute( "userName", user.name );

                        error( request, response );
                    }
                    else
                    {
    				/*
    				 * Получаем объект ModuleUser, с полями login, password и moduleId.
    				 * Объект ModuleUser необходим для определения договора по логину и паролю.
    				 * Если объект ModuleUser == null выбрасываем пользователя с ошибкой "неверный логин или пароль"
    				 */
                        ModuleUser moduleUser = findModuleUserByLogin( user.name, request );

                        // A null module user means no enabled module knows this login.
                        if( moduleUser != null )
                        {
                            int contractId = moduleUser.getContractId();

                            if( log.isDebugEnabled() )
                            {
                                log.debug( "moduleUser = [" + moduleUser.toString() + "]" );
                            }
                            // добавлем попытку авторизации во временный кеш
                            logonLockCache.updateLogonLock( contractId, user.name );
                            // и проверяем блокировку
                            lockTime = logonLockCache.checkLogonLock( user.name );
                            // если вход заблокирован
                            if( lockTime != null )
                            {
                                // This second check sees the attempt recorded just above, so the
                                // lock can start on this very request.
                                request.setAttribute( "error", "accountLock" );
                                request.setAttribute( "lockTime", lockTime );
                                request.setAttribute( "userName", user.name );
                                request.setAttribute( "user", user );

                                error( request, response );
                            }
                            else
                            {
                                // если в запросе передается пароль однократного применения (user.passwordOnce) - authOk
                                // или md5 от переданного пароля совпадает с администраторским паролем - authOk
                                // или пароль клиента либо его md5 совпадает с паролем договора - authOk
                                // иначе - authError
                                String authType = null;
                                // Client address as resolved by ServletUtils from request headers
                                // and setup; it is stored with both successful and failed
                                // attempts.
                                String remoteAddr = ServletUtils.getIpFromHeader(request, _setup);
                                // The password is null only for a one-time password logon, and
                                // then the first branch below is taken, so the admin comparison
                                // never sees a null digest.
                                String userPasswordDigest = user.password == null ? null : Utils.getDigest( user.password );

                                // The auth type letter is saved with the successful logon: "p" for
                                // one-time password, "a" for admin password, "c" for contract
                                // password.
                                if( user.passwordOnce != null )
                                {
                                    authType = "p";
                                }
                                else if( userPasswordDigest.equals( adminPasswordDigest ) )
                                {
                                    authType = "a";
                                }
                                else if( moduleUser.getPassword().equals( user.password ) || moduleUser.getPassword().equals( userPasswordDigest ) )
                                {
                                    authType = "c";
                                }

                                if ( authType != null )
                                {
                                    // авторизация прошла успешно
                                    Connection con = _setup.getDBSlaveConnectionFromPool();
                                    try
                                    {
                                        ContractManager cm = new ContractManager( con );
                                        Contract contract = cm.getContractByID( contractId );

                                        // A contract whose status is in web.auth.deny.statuses, or
                                        // whose end date is past while web.auth.deny.periodClose
                                        // is on, is refused even with a correct password.
                                        List<Integer> denyStatuses = Utils.toIntegerList( _setup.get( "web.auth.deny.statuses", null ) );
                                        boolean periodCloseFlag = _setup.getBoolean( "web.auth.deny.periodClose", false );
                                        boolean err;
                                        // err records which condition fired. A status in the list
                                        // short-circuits to "denyStatus". A status outside the
                                        // list with periodClose on and dateTo before now gives err
                                        // false, so "denyClosedPeriod" is set.
                                        if( (err = denyStatuses.contains( contract.getStatus() ))
                                            || (periodCloseFlag && contract.getDateTo() != null && TimeUtils.dateBefore( contract.getDateTo(), new Date() )) )
                                        {
                                            request.setAttribute( "error", err ? "denyStatus" : "denyClosedPeriod");
                                            request.setAttribute( "userName", user.name );
                                            request.setAttribute( "user", user );

                                            error( request, response );
                                            // The finally block still closes the connection on
                                            // this early return.
                                            return;
                                        }

                                        // установка даты и адреса для последней авторизации
                                        updateContractLogonLast(contractId, -1, remoteAddr);
                                        // вход получает новую сессию (защита от фиксации сессии), атрибуты прежней переносятся
                                        Map<String, Object> attributes = new HashMap<String, Object>();
                                        // Attributes are copied out first because invalidate()
                                        // discards them; the copy lets "reference" and other
                                        // values survive into the new session.
                                        for( Enumeration<?> names = session.getAttributeNames(); names.hasMoreElements(); )
                                        {
                                            String name = (String)names.nextElement();
                                            attributes.put( name, session.getAttribute( name ) );
                                        }
                                        session.invalidate();
                                        // Called after invalidate(), so this returns a fresh
                                        // session with a new id, and that new id is what gets
                                        // saved with the logon.
                                        session = request.getSession();
                                        for( Map.Entry<String, Object> me : attributes.entrySet() )
                                        {
                                            session.setAttribute( me.getKey(), me.getValue() );
                                        }
                                        // сохранение успешной авторизации
                                        saveContractLogonOk(contractId,remoteAddr, request.getSession().getId(),authType);

                                        // With clientid set, later requests in this session skip
                                        // authentication in the else branch of doFilter.
                                        session.setAttribute( "clientid", contractId );
                                        session.setAttribute( "userName", moduleUser.getContractTitle() ); // заголовок договора

                                        // установка текущего договора
                                        session.setAttribute( "contract_current", contract );
                                        // установка основного договора
                                        if( contract.isIndepend() )
                                        {
                                            // An independent contract is its own general contract
                                            // and gets no sub-contract list.
                                            session.setAttribute( "contract_general", contract );
                                        }
                                        else
                                        {
                                            // текущий договор - супердоговор
                                            if( contract.isSuper() )
                                            {
                                                // A super contract is the general one, and its
                                                // sub-contracts are listed.
                                                session.setAttribute( "contract_general", contract );
                                                session.setAttribute( "contract_sublist", cm.getSubContracts( contract.getID() ) );
                                            }
                                            // текущий договор - поддоговор
                                            else
                                            {
                                                // For a sub-contract, the general contract is its
                                                // super, and the list holds all sub-contracts of
                                                // that super.
                                                session.setAttribute( "contract_general", cm.getContractByID( contract.getSuperId() ) );
                                                session.setAttribute( "contract_sublist", cm.getSubContracts( contract.getSuperId() ) );
                                            }
                                        }
                                    }
                                    finally
                                    {
                                        ServerUtils.closeConnection( con );
                                    }

                                    // A failing login event is only logged; the client stays
                                    // logged on.
                                    try
                                    {
                                        EventProcessor.getInstance().request( new ContractWebLoginEvent( request, contractId ) );
                                    }
                                    catch( BGException e )
                                    {
                                        log.error( e.getMessage(), e );
                                    }

                                    // redirect to reference (original request URI)
                                    if( session.getAttribute( "reference" ) != null )
                                    {
                                        // Sends the client back to the URL that error() saved when
                                        // an earlier unauthenticated request carried a query
                                        // string.
                                        response.sendRedirect( String.valueOf( session.getAttribute( "reference" ) ) );
                                        // reference: use once
                                        session.removeAttribute( "reference" );
                                        return;
                                    }

                                    // Without a saved reference, the original request continues as
                                    // an authenticated one.
                                    filterChain.doFilter( servletRequest, servletResponse );
                                }
                                else
                                {
                                    // авторизация завершилась ошибкой - пароль неверный
                                    // обновляем данные соответствующие последней попытке авторизации
                                    updateContractLogonLast( contractId, 1, remoteAddr);
                                    // сохраняем проваленную попытку логина
                                    saveContractLogonError( contractId, remoteAddr, request);
                                    // увеличиваем счетчик неверных попыток входа
                                    logonLockCache.updateLogonLock( contractId, user.name);
                                    // получаем время блокировки входа
                                    lockTime = logonLockCache.checkLogonLock( user.name);

                                    // lockTime stays null here unless this failure reached the
                                    // lock, so the response shows a lock only when one started.
                                    request.setAttribute( "error", "passwordInvalid" );
                                    request.setAttribute( "lockTime", lockTime );

                                    request.setAttribute( "user", user );
                                    request.setAttribute( "userName", user.name );
                                    error( request, response );
                                }
                            }
                        }
                        else
                        {
                            if( saveAllError )
                            {
                                // Unknown logins have no contract, so -1 marks them;
                                // updateContractLogonLast is not called for them.
                                saveContractLogonError( -1, ServletUtils.getIpFromHeader(request, _setup), request);
                            }
                            request.setAttribute( "error", "loginNotFound" );
                            request.setAttribute( "user", user );
                            request.setAttribute( "userName", user.name );
                            error( request, response );
                        }
                    }
                }
                else
                {
                    // одноразовый пароль не подошёл ни к одному договору
                    request.setAttribute( "error", "loginNotFound" );
                    // No user attributes are set here, because the one-time password resolved to
                    // no login name.
                    error( request, response );
                }
            }
            else
            {
                // параметры авторизации не переданы
                error( request, response );
            }
        }
        else
        {
            // Session already authenticated.
            filterChain.doFilter( servletRequest, servletResponse );
        }
    }

    public void destroy()
    {}

    /**
     * Tries each module id from the "midAuth" parameter in order, falling back to the core module
     * 0 when the parameter gives no ids. Modules without a non-zero mode in authModes are skipped.
     * Lookup exceptions are printed and the next module is tried. The first module returning a
     * user wins.
     */
    private ModuleUser findModuleUserByLogin( String login, HttpServletRequest request )
    {
        ModuleUser moduleUser = null;

        List<Integer> midAuthList = Utils.toIntegerList( request.getParameter( "midAuth" ) );
        if( midAuthList.size() == 0 )
        {
            midAuthList.add( 0 );
        }

        // для каждого модуля в авторизационном списке пытаемся найти соответствие
        for( int midAuth : midAuthList )
        {
            Integer authMode = authModes.get( midAuth );
            // если соответствующий авторизационный блок не активован
            if( authMode == null || authMode == 0 )
                continue;

            try
            {
                // пытаемся найти пользователя
                moduleUser = findModuleUserByLogin( login, midAuth, authMode );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
            // если найден, то окончательно выбираем и блок авторизации и пользователя
            if( moduleUser != null )
                break;
        }

        return moduleUser;
    }

    /**
     * Returns null for negative ids, for lookup exceptions, and when the module's class cannot be
     * created. The slave connection is closed in every case.
     */
    private ModuleUser findModuleUserByLogin( String login, int moduleId, int authMode )
    {
        ModuleUser moduleUser = null;

        Connection conSlave = _setup.getDBSlaveConnectionFromPool();
        try
        {
    		/* Получение класса для авторизации клиента на договор
    		 * 
    		 * Если модуль авторизации ядра то moduleId == 0, ModuleAuth класс по умолчанию будет seltevo.billing.server.contract.ModuleAuth 
    		 * При необходимости можно будет переопределить через переменную web.auth.class
    		 * 
    		 * В остальных случаях полное имя класса будет серверный package модуля + '.ModuleAuth' 
    		 */
            if( moduleId == 0 )
            {
                String className = _setup.get( "web.auth.class", ModuleAuth.class.getName() );
                // asSubclass throws when the configured class is not a
                // seltevo.billing.server.ModuleAuth; the catch below then yields null.
                seltevo.billing.server.ModuleAuth ma = Class.forName( className ).asSubclass( seltevo.billing.server.ModuleAuth.class ).newInstance();
                moduleUser = ma.findModuleUserByLogin( login, moduleId, authMode, conSlave );
            }

            if( moduleId > 0 )
            {
                ModuleManager mm = new ModuleManager( conSlave );
                Module module = mm.get( moduleId );

                // имя класса авторизации строится из серверного пакета модуля
                String packageServer = module.getInstalledModule().getPackageServer();
                // A module whose server package is a.b gets its users from the class
                // a.b.ModuleAuth.
                String className = packageServer + ".ModuleAuth";
                seltevo.billing.server.ModuleAuth ma = Utils.newInstance( className, seltevo.billing.server.ModuleAuth.class );
                // Utils.newInstance can yield null, and a module without its own auth class then
                // finds no user.
                if( ma != null )
                {
                    moduleUser = ma.findModuleUserByLogin( login, moduleId, authMode, conSlave );
                }
            }
        }
        catch( Exception ex )
        {
            log.error( ex.getMessage(), ex );
        }
        finally
        {
            ServerUtils.closeConnection( conSlave );
        }

        return moduleUser;
    }

    /**
     * The user and pswd parameters must both be present and take precedence over passwordOnce. A
     * login without a password and without passwordOnce gives null, which doFilter treats as
     * missing parameters.
     */
    private User getLoginAndPassword( HttpServletRequest request )
    {
        User user = null;

    	/* 
    	 * login авторизация
    	 */
        String userName = request.getParameter( "user" );
        String userPassword = request.getParameter( "pswd" );
        String userPasswordOnce = request.getParameter( "passwordOnce" );
        if( userName != null && userPassword != null )
        {
            // формируем объект с полями login и password
            user = new User();
            user.name = userName;
            user.password = userPassword;
        }
        /* 
         * авторизация с одноразовым паролем, жестко привязанного к договору
         */
        else if( userPasswordOnce != null )
        {
            // формируем объект с полем passwordOnce
            user = new User();
            user.passwordOnce = userPasswordOnce;
        }

        return user;
    }

    // формируется, если по введенным данным не удалось произвести вход в биллинг
    private void error( HttpServletRequest request, HttpServletResponse response )
        throws IOException
    {
        String page = this.authPage;
        request.getSession().invalidate();

        Setup setup = Server.getSetupData();

        String ct = request.getParameter( "ct" );
        if(ct == null)
        {
            ct = request.getParameter( "contentType" );
        }
        if(ct == null)
        {
            ct = setup.get( "web.mode", System.getProperty( "web.mode", "html" ) );
        }

        // JSON reports the error code, lock time and user that the caller put on the request;
        // missing attributes are simply absent.
        if( "json".equals( ct ) )
        {
            final Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put( "status", "error" );
            dataMap.put( "errorCode", request.getAttribute("error") );
            dataMap.put( "lockTime", request.getAttribute("lockTime") );
            dataMap.put( "user", request.getAttribute("user") );
            dataMap.put( "userName", request.getAttribute("userName") );

            final JSONObject jsonObject = new JSONObject( dataMap );
            final String type = request.getHeader( "Content-Type" );
            String contentType = "application/json";
            // Multipart form posts get text/plain, while other requests get application/json.
            if( type != null && type.startsWith( "multipart/form-data" ) )
            {
                contentType = "text/plain";
            }

            response.setContentType( contentType + "; charset=windows-1251" );
            final PrintWriter out = response.getWriter();
            out.print( jsonObject.toString() );
            out.flush();
            out.close();
        }
        else
        {
	        // страница, на которую идет отсылка ошибки авторизации
            // если первый тип ошибки - неверный логин или пароль
            if( request.getParameter( "user" ) != null )
            {
                page = "/pubexecuter?module=admin&action=authError";
                if( ct != null )
                {
                    page += "&ct=" + ct + "&contentType=" + ct;
                }
            }
            else
            {
                // reference: save to session
                if( request.getQueryString() != null )
                {
                    // get request url
                    StringBuilder sb = new StringBuilder();
                    sb.append( request.getRequestURL().toString() );
                    sb.append( "?" );
                    sb.append( request.getQueryString() );

                    request.getSession().setAttribute( "reference", sb.toString() );
                }
                // Overwrites any error code the caller set, so a failed one-time password also
                // reports parameterLoginAndPasswordNotFound on this page.
                request.setAttribute( "error", "parameterLoginAndPasswordNotFound" );
            }

            RequestDispatcher dispatcher = request.getRequestDispatcher( page );
            try
            {
                // If forwarding throws a ServletException, the client is redirected to the same
                // page instead.
                dispatcher.forward( request, response );
            }
            catch( ServletException ex )
            {
                ex.printStackTrace();
                response.sendRedirect( page );
            }
        }
    }

    /**
     * Сохранение успешной авторизации в истории авторизаций договора
     *
     */
    private void saveContractLogonOk(int contractId, String remoteAddr, String sessionId, String authType)
    {
        // Uses a connection from getDBConnectionFromPool, not the slave pool used for lookups.
        // Failures are logged and do not undo the logon.
        Connection con = _setup.getDBConnectionFromPool();

        try
        {
            LogonManager logonManager = new LogonManager( con );
            logonManager.saveLogonOk( contractId, remoteAddr, sessionId, authType);
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }

    /**
     * Сохранение неуспешной авторизации в неуспешных истории авторизаций договора
     * @param contractId
     * @param request
     */
    private void saveContractLogonError(int contractId, String remoteAddr, HttpServletRequest request)
    {
        // Like saveContractLogonOk, a failure to save is only logged and does not change the
        // response.
        Connection con = _setup.getDBConnectionFromPool();

        try
        {
            LogonManager logonManager = new LogonManager( con );
            logonManager.saveLogonError(contractId,remoteAddr, request );
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }

    /**
     * Обновление записи последней авторизации или добавление новых (запись +/- 1) данных
     * @param contractId int
     * @param err int
     * @param remoteAddr String
     */
    private void updateContractLogonLast(int contractId, int err, String remoteAddr)
    {
        // Ids of 0 or less, such as the -1 used for unknown logins, are ignored. err is -1 after a
        // success and 1 after a wrong password.
        if( contractId > 0 )
        {
            Connection con = _setup.getDBConnectionFromPool();

            try
            {
                LogonManager logonManager = new LogonManager( con );

                // проверяем время последней записи, если старше суток, то чистим логи
                ContractLogonLast contractLogonLast = logonManager.getContractLogonLast( contractId );
                // Prunes history at most once a day per contract. With the last record 25 hours
                // old, it is before now minus 86,400,000 ms, so both logs are cleared using
                // logon.log.record and logon.log.period (each 100 by default).
                if( contractLogonLast != null && contractLogonLast.getDateTime().getTime() < System.currentTimeMillis() - 24*60*60*1000 )
                {
                    int logonLogRecord = _setup.getInt( "logon.log.record", 100 );
                    int logonLogPeriod = _setup.getInt( "logon.log.period", 100 );
                    // ok
                    logonManager.clearLogonOkLog( contractId, logonLogRecord, logonLogPeriod );
                    // error
                    logonManager.clearLogonErrorLog( contractId, logonLogRecord, logonLogPeriod );
                }
                logonManager.updateContractLogonLast( contractId, err, remoteAddr );
            }
            catch( Exception e )
            {
                log.error( e.getMessage(), e );
            }
            finally
            {
                ServerUtils.closeConnection( con );
            }
        }
    }

    /**
     * преобразование одноразового пароля в логин договора (одноразовый пароль затем удаляется)
     */
    private void checkPasswordOnce( User user )
    {
        // Runs only for a one-time password logon. The contract title found becomes the login name
        // used for the module lookup. The password is deleted right after the lookup, so it works
        // once. If the lookup throws, the deletion is skipped.
        if( user != null && user.name == null && user.passwordOnce != null )
        {
            Connection con = _setup.getDBConnectionFromPool();

            try
            {
                PasswordManager passwordManager = new PasswordManager( con );

                // пытаемся найти пользователя по passwordOnce
                user.name = passwordManager.findContractTitle( user.passwordOnce );
                // удаляем
                passwordManager.deleteContractTitle( user.passwordOnce );
            }
            catch( Exception e )
            {
                log.error( e.getMessage(), e );
            }
            finally
            {
                ServerUtils.closeConnection( con );
            }
        }
    }

    /**
     * Holds either a login with a password, or a one-time password whose name is filled in later
     * by checkPasswordOnce.
     */
    class User
    {
        public String name = null;
        public String password = null;
        public String passwordOnce = null;


        public String toString(){
            StringBuilder builder = new StringBuilder();

            // пароли не выводятся в открытом виде
            builder.append("name=");
            builder.append(this.name);
            builder.append("; password=");
            builder.append(this.password != null ? "***" : null);
            builder.append("; passwordOnce=");
            builder.append(this.passwordOnce != null ? "***" : null);

            return builder.toString();
        }
    }
}
