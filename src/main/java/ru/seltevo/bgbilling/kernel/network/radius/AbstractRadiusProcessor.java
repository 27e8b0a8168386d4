/*
 * Base RADIUS processor that authenticates an access request against a login, or against a prepaid
 * card when no login matches, and records each refusal in a monthly error table.
 * authenticationImpl runs a chain of checks, each guarded by authOk, so the first failure sets
 * errorCode and skips the rest: lookup, login status, password, contract status, balance and then
 * the subclass authorization. A nonzero code goes through executeError, which writes it to the
 * response and to the database. Subclasses supply both getLogin lookups, and checkService and
 * addCommonStatusData are helpers for them.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.common.BGException;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.card.bean.Card;
import seltevo.billing.server.card.bean.CardManager;
import seltevo.billing.server.card.bean.CardSeriesManager;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractService;
import seltevo.billing.server.contract.bean.ContractServiceManager;
import seltevo.billing.server.radius.RadiusSetup;
import seltevo.billing.server.script.bean.event.ContractCreatedEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.tariff.TariffTreesCache;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public abstract class AbstractRadiusProcessor<C extends NasConnection<?>, N extends Nas<C, ?, ?>, P>
    extends RadiusProcessor<C, N, P>
{
    private static final Logger logger = Logger.getLogger( AbstractRadiusProcessor.class );

    /**
     * True when the setup's check.service value is above zero. When false, checkService accepts
     * every contract without a database query.
     */
    private final boolean checkService;

    /**
     * Set when the processor is created; addCommonStatusData reports uptime from it.
     */
    private Date startTime = new Date();

    public AbstractRadiusProcessor( RadiusSetup setup, String module, int mid, NasList<C, N> nasList )
        throws BGException
    {
        super( setup, module, mid, nasList );

        this.checkService = ( setup.getInt( "check.service", 0 ) > 0 );
    }

    /**
     * Only logs inconsistencies in an accepted login and contract. It never changes authOk or
     * errorCode.
     */
    private final void checkLoginAndContract( Login login, Contract contract )
    {
        if( login == null )
        {
            AbstractRadiusProcessor.logger.error( "Login is null!!!" );
        }
        else if( contract == null )
            AbstractRadiusProcessor.logger.error( "Contract is null!!!" );
        else
        {
            if( login.getId() <= 0 )
                AbstractRadiusProcessor.logger.error( "Login id <= 0!" );

            if( contract.getID() <= 0 )
                AbstractRadiusProcessor.logger.error( "Contract id <= 0" );

            if( contract.getTitle() == null )
                AbstractRadiusProcessor.logger.error( "Contract title is NULL!" );
        }
    }

    /**
     * Puts the error code as text into the Reply-Message of the response and returns that same
     * code. It also records the code with the module id, the request's User-Name (or <null>) and
     * its NAS-Port (or -1).
     */
    protected int executeError( N nas, RadiusPacket request, RadiusPacket response, int cid, int lid, int errorCode,
            int log_record_id )
    {
        // 18 - Reply-Message, 1 - User-Name, 5 - NAS-Port
        response.setStringAttribute( -1, 18, String.valueOf( errorCode ) );
        writeErrorToBase( String.valueOf( this.mid ), cid, lid,
                request.getStringAttribute( -1, 1, "<null>" ), nas.getId(),
                String.valueOf( request.getIntAttribute( -1, 5, -1 ) ), errorCode,
                log_record_id );
        return errorCode;
    }

    private final void checkErrorTable( Connection con, String table_name )
        throws SQLException
    {
        // Column layout of the error table. It must match the column list of the INSERT in
        // writeErrorToBase.
        String query = new StringBuilder( "CREATE TABLE " ).append( table_name ).append( "( " ).append(
                "dt datetime, " ).append( "cid int, " ).append( "lid int,  " ).append( "login char(50), " ).append(
                "nas_id int, " ).append( "nas_port char(30), " ).append( "error_code int not null, " ).append(
                "log_rec_id int not null )" ).toString();
        // The setup is given both the table name and the CREATE statement to use when the table is
        // absent.
        this.setup.checkAndCreatePeriodicTableName( con, table_name, query );
    }

    protected void writeErrorToBase( String mid, int cid, int lid, String login, int nas_id, String port,
            int error_code, int log_record_id )
    {
        String query = null;
        Connection con = null;
        PreparedStatement ps = null;

        try
        {
            con = this.setup.getDBConnectionFromPool();

            // The table name carries the module id and the current year and month. For example,
            // module id 5 gives log_error_5_ followed by six digits, so each month gets its own
            // table.
            DateFormat dateFormat = new SimpleDateFormat( "yyyyMM" );

            String table_name = new StringBuilder( "log_error_" ).append( mid ).append( "_" ).append(
                    dateFormat.format( new GregorianCalendar().getTime() ) ).toString();

            // The table is checked on every write, so the first error of a new month creates that
            // month's table before the insert.
            this.checkErrorTable( con, table_name );

            query = new StringBuilder( "INSERT INTO " ).append( table_name ).append(
                    " (dt, cid, lid, login, nas_id, nas_port, error_code, log_rec_id) VALUES " ).append(
                    " ( NOW(), ?, ?, ?, ?, ?, ?, ? )" ).toString();

            ps = con.prepareStatement( query );

            ps.setInt( 1, cid );
            ps.setInt( 2, lid );
            ps.setString( 3, login );
            ps.setInt( 4, nas_id );
            ps.setString( 5, port );
            ps.setInt( 6, error_code );
            ps.setInt( 7, log_record_id );

            ps.executeUpdate();
            ps.close();
        }
        catch( Exception ex )
        {
            // Any failure, including a failed table check, is only printed. The caller gets no
            // signal.
            ex.printStackTrace();
        }
        finally
        {
            // The connection is returned through ServerUtils whether or not the insert succeeded.
            ServerUtils.closeConnection( con );
        }
    }

    /**
     * Subclass lookup of a login from the user name of the incoming request. Null means no login
     * matched and sends the flow to the card branch.
     */
    protected abstract Login getLogin( N nas, RadiusPacket request, RadiusPacket response, Connection con,
            String userName );

    /**
     * Subclass lookup of the login tied to a card's contract. It is used after a card is activated
     * or when the card is already bound.
     */
    protected abstract Login getLogin( Connection con, int contractId, Card card );

    @Override
    protected int authentication( N nas, RadiusSession<N, P> session, RadiusPacket request, RadiusPacket response,
            Connection con, Connection conSlave, int log_record_id )
    {
        return authenticationImpl( nas, session, request, response, con, conSlave, log_record_id, true );
    }

    protected int authenticationImpl( N nas, RadiusSession<N, P> session, RadiusPacket request, RadiusPacket response,
            Connection con, Connection conSlave, int log_record_id, boolean realtimeTariff )
    {
        Login login = null;
        Contract contract = null;

        boolean authOk = false;
        int errorCode = 0;

        final String userName = session.userName;
        // A card.module.id of 0 or less skips the card branch, so an unknown user fails with code
        // 14.
        final int cardModuleId = this.setup.getInt( "card.module.id", -1 );
        final ContractManager contrM = new ContractManager( con );

        AbstractRadiusProcessor.logger.debug( "Finding login.." );

        // Login lookup, card checks and contract creation run under this processor's lock, so
        // concurrent requests on it do not interleave card activation.
        synchronized( this )
        {
            login = getLogin( nas, request, response, con, userName );

            if( login != null )
            {
                contract = contrM.getContractByID( login.getCid() );
                authOk = true;
                AbstractRadiusProcessor.logger.debug( new StringBuilder( "Login found: " ).append( login.getId() )
                        .toString() );
            }
            else if( ( login == null ) && ( cardModuleId > 0 ) )
            {
                AbstractRadiusProcessor.logger.debug( "Find in cards" );

                final CardManager cm = new CardManager( this.setup, cardModuleId );
                Card card = null;
                // Only numeric user names above top.nocard.login (default 100000) are searched as
                // cards. With the default, 100001 is searched and 100000 is not; either gives code
                // 14 when no card is found.
                final long topNocardLogin = this.setup.getLong( "top.nocard.login", 100000 );
                final long longUserName = Utils.parseLong( userName );

                if( longUserName > 0 && longUserName > topNocardLogin )
                    card = cm.findCard( userName );

                if( card == null )
                {
                    AbstractRadiusProcessor.logger.debug( "Card not found" );
                    errorCode = 14;
                }
                else
                {
                    AbstractRadiusProcessor.logger.debug( "Card found, checking.." );

                    // Card checks run in order, and only the first failing one sets the code:
                    // outside its period gives 8, status 0 gives 9, status 3 gives 10, a NAS that
                    // cannot activate it gives 17 and a wrong PIN gives 1.
                    if( !card.checkPeriod( new Date() ) )
                    {
                        AbstractRadiusProcessor.logger.debug( "Card expired" );
                        errorCode = 8;
                    }
                    else if( card.getStatus() == 0 )
                    {
                        AbstractRadiusProcessor.logger.debug( "Card lock" );
                        errorCode = 9;
                    }
                    else if( card.getStatus() == 3 )
                    {
                        AbstractRadiusProcessor.logger.debug( "Card activated for balance" );
                        errorCode = 10;
                    }
                    else if( !nas.canActivateCard( card ) )
                    {
                        AbstractRadiusProcessor.logger.debug( "Cant't activate card at this NAS" );
                        errorCode = 17;
                    }
                    else
                    {
                        // The card PIN is checked as the password, with the NAS secret, the same
                        // way as a login password.
                        final boolean pinResultOK = session.checkPassword( nas, request, response,
                                card.getCardPinCode(), nas.getSecret() );

                        if( !pinResultOK )
                        {
                            AbstractRadiusProcessor.logger.debug( "Card error [ bad pin-code ]" );
                            errorCode = 1;
                        }
                        else
                            authOk = true;
                    }

                    if( card != null && authOk )
                    {
                        // Status 1 means the card is not yet bound. A contract is created from the
                        // card's pattern, with the PIN as the password and the card code and
                        // series title as title parameters. The card is then bound to the
                        // contract, passed to activated with 2, the status the next branch treats
                        // as bound, and a ContractCreatedEvent is fired.
                        if( card.getStatus() == 1 )
                        {
                            final Map<String, Object> titleParams = new HashMap<String, Object>( 4 );
                            final CardSeriesManager csm = new CardSeriesManager( con, cardModuleId );
                            final String cs = csm.getSeriesTitle( card.getSeriesId() );

                            titleParams.put( "card", card.getCardCode() );
                            titleParams.put( "card_series", cs );

                            try
                            {
                                contract = contrM.createFromPattern( card.getPatternId(), null,
                                        new GregorianCalendar(), card.getCardPinCode(), titleParams, false, 0, 0 );
                            }
                            catch( Exception e )
                            {
                                e.printStackTrace();
                            }

                            // If contract creation threw an exception or returned null, the card
                            // is refused with 8.
                            if( contract == null )
                            {
                                // no contract made: the card stays unactivated and is refused
                                errorCode = 8;
                                authOk = false;
                            }
                            else
                            {
                                card.setContractID( contract.getID() );
                                cm.addCardToContract( new GregorianCalendar(), card, contract.getID() );
                                cm.activated( card, 2 );
                                final EventProcessor ep = EventProcessor.getProcessor();
                                ep.processEvent( con, new ContractCreatedEvent( contract ) );

                                // The login comes from the subclass lookup for the new contract
                                // and card. It then goes through the same later checks as an
                                // ordinary login.
                                login = getLogin( con, contract.getID(), card );
                                authOk = true;
                            }
                        }
                        else if( ( card.getStatus() == 2 ) && ( card.getType() == 1 ) )
                        {
                            // Status 2 with type 1 reuses the contract the card was bound to
                            // earlier. Any other status or type is refused with 8.
                            contract = contrM.getContractByID( card.getContractID() );
                            login = getLogin( con, contract.getID(), card );
                            authOk = true;
                        }
                        else
                        {
                            errorCode = 8;
                            authOk = false;
                        }
                    }
                }
            }
            else
            {
                // With no matching login and no card module the user is unknown, so the code is
                // 14.
                authOk = false;
                errorCode = 14;
            }
        }

        if( authOk )
        {
            this.checkLoginAndContract( login, contract );
        }

        if( authOk )
        {
            AbstractRadiusProcessor.logger.debug( "Checking access allow..." );

            // A login whose status is false is refused with 26 before its password is checked.
            if( !login.getStatus() )
            {
                AbstractRadiusProcessor.logger.debug( "Login access deny..." );
                errorCode = 26;
                authOk = false;
            }
        }

        if( authOk )
        {
            // session.login is set before the password check, so the session holds the login even
            // when the password fails.
            session.login = login;

            AbstractRadiusProcessor.logger.debug( "Checking password..." );
            if( !session.checkPassword( nas, request, response, login.getPswd(), nas.getSecret() ) )
            {
                AbstractRadiusProcessor.logger.debug( "Login password error" );
                errorCode = 2;
                authOk = false;
            }
        }

        if( authOk )
        {
            AbstractRadiusProcessor.logger.debug( "Checking contract status" );

            // Any contract status other than 0 counts as not open and gives 33.
            if( contract.getStatus() != 0 )
            {
                AbstractRadiusProcessor.logger.debug( "Contract not open..." );
                errorCode = 33;
                authOk = false;
            }
        }

        if( authOk )
        {
            AbstractRadiusProcessor.logger.debug( "Checking balance..." );

            final BalanceUtils bu = new BalanceUtils( con );
            final BigDecimal summa = bu.getBalance( new Date(), contract );
            final BigDecimal limit = contract.getBalanceLimit();

            // A balance below the contract limit gives 4. For example, a balance of -10 with a
            // limit of -5 is refused, while a balance of -5 with a limit of -5 passes.
            if( summa.compareTo( limit ) < 0 )
            {
                errorCode = 4;
                authOk = false;
            }
        }

        if( authOk )
        {
            // The subclass authorization runs only after every check has passed. Its return value
            // becomes the error code, and 0 means success.
            errorCode = authorization( nas, session, request, response, con, conSlave, log_record_id, contrM, contract,
                    login, userName );
            authOk = ( errorCode == 0 );
        }
        if( errorCode != 0 )
        {
            // A missing contract or login is logged with id 0.
            final int cid = ( contract != null ? contract.getID() : 0 );
            final int lid = ( login != null ? login.getId() : 0 );
            executeError( nas, request, response, cid, lid, errorCode, log_record_id );
        }
        // The session receives the contract, login and code whatever the outcome, so callers can
        // read why a request failed.
        if( session != null )
        {
            session.contract = contract;
            session.login = login;
            session.errorCode = errorCode;
        }

        return errorCode;
    }

    /**
     * Removes from sidSet each service the contract has today and succeeds only if none remain, so
     * the caller's set is changed in place. For example, {1,2,3} checked against contract services
     * {1,3} leaves {2} and returns false. When the check is disabled the set is left untouched and
     * the result is true.
     */
    protected boolean checkService( final Connection con, final int cid, final Set<Integer> sidSet )
    {
        boolean result = false;

        if( !checkService )
        {
            result = true;
        }
        else
        {
            AbstractRadiusProcessor.logger.debug( "Checking services..." );

            try
            {
                ContractServiceManager csManager = new ContractServiceManager( con );
                List<ContractService> csList = csManager.getContractServiceList( cid, new GregorianCalendar() );

                for( ContractService cs : csList )
                    sidSet.remove( cs.getServiceID() );
            }
            catch( Exception e )
            {
                // A failed query is only printed. The result then depends on whatever was removed
                // before the failure.
                e.printStackTrace();
            }

            result = ( sidSet.size() == 0 );

            if( !result )
            {
                if( AbstractRadiusProcessor.logger.isDebugEnabled() )
                {
                    AbstractRadiusProcessor.logger.debug( "Not all services allowed..." );

                    for( Integer sid : sidSet )
                    {
                        AbstractRadiusProcessor.logger.debug( sid );
                    }
                }
            }
        }

        return result;
    }

    /**
     * Appends uptime since startTime, memory status, tariff tree cache status and database pool
     * status, each on its own line.
     */
    protected void addCommonStatusData( StringBuilder report )
    {
        report.append( "\n" );
        report.append( ServerUtils.uptimeStatus( this.startTime ) );
        report.append( "\n" );
        report.append( Utils.memoryStatus() );
        report.append( "\n" );
        report.append( "Trees in cache: " );
        report.append( TariffTreesCache.getCache().getCacheStatus() );
        report.append( "\n" );
        report.append( this.setup.getPoolStatus() );
    }
}
