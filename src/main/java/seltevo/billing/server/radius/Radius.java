/*
 * Starts the RADIUS server process. The constructor loads configuration, the user map, the
 * dictionary and anti-spam settings, and starts event and script processing. It then creates the
 * configured RadiusProcessor by class name and opens authentication and accounting listeners that
 * share it, plus an admin port listener. main runs this startup on "start" and passes other
 * arguments to RadiusManager. A "reload" action on the setup re-reads the dictionary and anti-spam
 * settings without a restart.
 */
package seltevo.billing.server.radius;

import seltevo.billing.common.BGException;
import seltevo.billing.server.script.bean.event.EventProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListener;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.script.server.ScriptEventListener;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.logging.LoggingPrintStream;
import ru.seltevo.common.logging.NestedContext;

/**
 * Radius server: starts the authentication, accounting and admin listeners.
 */
public class Radius {

    private RadiusSetup setup;

    private RadiusProcessor<?, Nas<?, ?, ?>, ?> processor;

    private static final Logger log = Logger.getLogger(Radius.class);

    private RadiusManager manager = null;

    public Radius() {
        // Output redirection and the "radius" log context are set first, so everything logged
        // during startup carries them. This class never pops that context.
        LoggingPrintStream.assignToOutput();
        NestedContext.push("radius");
        initSetup();

        // setup must exist before the manager, user map and anti-spam are built, which is why
        // initSetup runs first.
        manager = new RadiusManager(setup, this);

        UserMap.initUserMap(setup);
        NestedContext.push("processor");
        try {
            RadiusDictionary.reload();
            Antispam.initAntispam(setup);
        } finally {
            NestedContext.pop();
        }

        // The ports default to 1814, 1815 and 1899 when their keys are absent from the setup.
        int auth_port = setup.getInt("auth.port", 1814);
        int acct_port = setup.getInt("acct.port", 1815);
        int admin_port = setup.getInt("admin.port", 1899);

        log.info("Starting radius"+
                " auth_port:"+auth_port+
                "  acct_port:"+acct_port+
                " admin_port:"+admin_port);

        EventProcessor.initProcessor(setup, false);

        
        try{
        	ScriptEventListener.start(setup, true);
        }
        catch(BGException ex) {
        	log.error(ex.getMessage(), ex);
        }
        
        StringBuilder logMessage = new StringBuilder();
        logMessage.append("\tclass: " + setup.get("processor.class", null) + "\n");
        logMessage.append("\tmid: " + setup.getModuleId());
        log.info("Init processor \n"+logMessage.toString());

        try {
            // A missing processor.class passes null to Class.forName, which throws
            // NullPointerException. The outer catch only logs it, so no listeners start, but the
            // admin port still opens.
            Class<?> clazz = Class.forName(setup.get("processor.class", null));

            NestedContext.push("processor");
            try {
                // If the processor cannot be created, the JVM exits with status 1. The return
                // after System.exit is never reached at run time.
                processor = RadiusProcessor.newInstance(clazz.asSubclass(RadiusProcessor.class), setup, setup.getModuleId());
            } catch (Exception e) {
                log.error("Error of init processor: " + e.getLocalizedMessage());
                log.error(e.getMessage(), e);
                System.exit(1);
                return;
            } finally {
                NestedContext.pop();
            }

            try {
                log.info("Starting authentication listener...");
                // Both listeners get 512 * 1024 as a size argument and share the one processor. A
                // failure while starting the authentication listener also skips the accounting
                // listener, since both are in the same try.
                RadiusListener<Nas<?, ?, ?>> authListener = new RadiusListener<Nas<?, ?, ?>>(auth_port, 512 * 1024, processor, RadiusListener.Mode.authentication, setup);
                authListener.init();
                authListener.start();
                
                log.info("Starting accounting listener...");
                RadiusListener<Nas<?, ?, ?>> acctListener = new RadiusListener<Nas<?, ?, ?>>(acct_port, 512 * 1024, processor, RadiusListener.Mode.accounting, setup);
                acctListener.init();
                acctListener.start();

            } catch (Throwable e) {
                log.error(e.getMessage(), e);
            }

        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }

        new AdminPortListener(setup, admin_port, manager);

        // Only the "reload" command is acted on; other action commands are ignored.
        setup.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("reload".equals(e.getActionCommand())) {
                    reloadConfig();
                }
            }
        });
    }

    /**
     * Repeats the constructor's dictionary and anti-spam step under the same "processor" context.
     * The user map, the processor and the listeners are not rebuilt.
     */
    private void reloadConfig() {
        NestedContext.push("processor");
        try {
            RadiusDictionary.reload();
            Antispam.initAntispam(setup);
        } finally {
            NestedContext.pop();
        }
    }

    private void initSetup() {
        setup = new RadiusSetup("radius");
        RadiusSetup.setSetup(setup);
    }

    public static void main(String[] args) {
        if (args != null && args.length > 0) {
            if (args[0].equals("start"))
                new Radius();
            else
                RadiusManager.parseParams(args);
        } else {
            RadiusManager.showHelp();
        }
    }

    /**
     * Stopping goes through main with "stop", which is handed to RadiusManager.parseParams.
     */
    public static void exit() {
        String[] params = {"stop"};
        main(params);
    }
    
    /**
     * Null until the constructor creates the processor. It stays null if processor.class could not
     * be loaded.
     */
    public RadiusProcessor<?, Nas<?, ?, ?>, ?> getProcessor(){
        return processor;
    }
}
