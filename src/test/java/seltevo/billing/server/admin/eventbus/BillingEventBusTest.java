/*
 * Checks that an EventBusListener added to the singleton BillingEventBus reacts to
 * ScriptFlushEvent by dropping ScriptMachineManager's cached script instance, and leaves the cache
 * alone for LimitChangedEvent. The listener stays on the shared bus for the rest of the JVM.
 */
package seltevo.billing.server.admin.eventbus;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import seltevo.billing.server.admin.eventbus.event.LimitChangedEvent;
import seltevo.billing.server.admin.eventbus.event.ScriptFlushEvent;
import seltevo.billing.server.processor.EventBusListener;
import seltevo.billing.server.script.bean.ScriptMachineManager;

class BillingEventBusTest {

    /** The processor listener, registered on the bus, flushes the script cache on ScriptFlushEvent only. */
    @Test
    void deliversEventsToRegisteredListener(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("event.bsh"), "x = 1;");
        ScriptMachineManager smm = ScriptMachineManager.getManager();
        BillingEventBus.getInstance().addListener(new EventBusListener());

        // The first load caches the instance, so later identical reads can be compared with
        // assertSame.
        ScriptInstance before = smm.getScriptInstance(file.toString());
        BillingEventBus.getInstance().fireEvents(List.of(new LimitChangedEvent(1, null)));
        assertSame(before, smm.getScriptInstance(file.toString()));

        BillingEventBus.getInstance().fireEvents(List.of(new ScriptFlushEvent()));
        assertNotSame(before, smm.getScriptInstance(file.toString()));
    }
}
