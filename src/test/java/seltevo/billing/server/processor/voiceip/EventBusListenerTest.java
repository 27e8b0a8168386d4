/*
 * Checks that an EventBusListener added to the billing event bus drops cached script instances on
 * a ScriptFlushEvent but not on other events. After a TariffChangedEvent the manager still returns
 * the instance it loaded earlier for the file; after a flush it returns a new one.
 */
package seltevo.billing.server.processor.voiceip;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.ScriptFlushEvent;
import seltevo.billing.server.admin.eventbus.event.TariffChangedEvent;
import seltevo.billing.server.script.bean.ScriptMachineManager;

class EventBusListenerTest {

    @Test
    void aScriptFlushOnTheBusMakesTheScriptsLoadAnew(@TempDir Path dir) throws Exception {
        // A real script file in a temporary directory gives the manager something to load and
        // cache by its path.
        String file = Files.writeString(dir.resolve("a.bsh"), "x = 1;").toString();
        ScriptMachineManager manager = ScriptMachineManager.getManager();
        ScriptInstance loaded = manager.getScriptInstance(file);
        BillingEventBus.getInstance().addListener(new EventBusListener());

        BillingEventBus.getInstance().fireEvents(List.of(new TariffChangedEvent(1)));
        // The same object means the instance was cached and that the tariff event left the cache
        // alone.
        assertSame(loaded, manager.getScriptInstance(file));
        BillingEventBus.getInstance().fireEvents(List.of(new ScriptFlushEvent()));
        assertNotSame(loaded, manager.getScriptInstance(file));
    }
}
