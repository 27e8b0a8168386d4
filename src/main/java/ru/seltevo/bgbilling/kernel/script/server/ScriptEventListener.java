package ru.seltevo.bgbilling.kernel.script.server;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.Setup;

import seltevo.billing.common.BGException;
import seltevo.billing.server.script.bean.ScriptMachineManager;
import seltevo.billing.server.script.bean.event.Event;

/**
 * Runs the event script: every script event reaching the kernel event processor is passed to
 * onEvent(event, setup, con) of the BeanShell file named by the setup key script.event.file.
 * Without that key events go to no script.
 */
public class ScriptEventListener implements EventListener<Event> {

    private static final Logger log = Logger.getLogger(ScriptEventListener.class);

    private final Setup setup;

    private ScriptEventListener(Setup setup) {
        this.setup = setup;
    }

    /**
     * Subscribes the event script to script events. With check the script is loaded now, so a
     * script that can't be read or evaluated fails here; otherwise on the first event.
     */
    public static void start(Setup setup, boolean check) throws BGException {
        String fileName = setup.get("script.event.file", null);
        if (check && fileName != null) {
            ScriptMachineManager.getManager().getScriptInstance(fileName);
        }
        EventProcessor.getInstance().addListener(new ScriptEventListener(setup), Event.class);
    }

    @Override
    public void notify(Event e, EventListenerContext ctx) {
        // Read on every event, so a reloaded setup takes effect.
        String fileName = setup.get("script.event.file", null);
        if (fileName == null) {
            return;
        }
        try {
            ScriptMachineManager.getManager().getScriptInstance(fileName).invoke("onEvent", e, setup, ctx.getConnection());
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }
}
