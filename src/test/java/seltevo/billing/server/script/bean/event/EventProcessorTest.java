/*
 * Sends two events through the kernel event processor to the onEvent function of a BeanShell
 * script set under script.event.file. The script sums contractId * 100 + moduleId in a global
 * variable, and getSum reads it back from the same script instance, which is looked up by file
 * path. The expected 1203 is 703 for the payment (contract 7, module 3) plus 500 for the web login
 * (contract 5, module 0).
 */
package seltevo.billing.server.script.bean.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.seltevo.bgbilling.kernel.script.server.ScriptEventListener;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.contract.bean.Payment;
import seltevo.billing.server.script.bean.ScriptMachineManager;

class EventProcessorTest {

    /** A script event goes through the kernel processor to onEvent of the configured event script. */
    @Test
    void runsEventScript(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("event.bsh"),
                "sum = 0;\n"
                + "onEvent(event, setup, con) { global.sum += event.getContractId() * 100 + event.getModuleId(); }\n"
                + "getSum() { return sum; }\n");
        Setup setup = new Setup("no-such-bundle");
        setup.set("script.event.file", file.toString());
        // The processor is initialised before the listener starts, so the listener finds the
        // configured script.
        EventProcessor.initProcessor(setup, false);
        ScriptEventListener.start(setup, true);

        Payment payment = new Payment();
        payment.setContractID(7);
        // One event is queued with addEvent and the other is handed over directly with
        // processEvent; both paths reach onEvent.
        EventProcessor.getProcessor().addEvent(new PaymentEvent(3, payment));
        EventProcessor.getProcessor().processEvent(null, new ContractWebLoginEvent(null, 5));

        assertEquals(1203, ScriptMachineManager.getManager().getScriptInstance(file.toString()).invoke("getSum"));
    }
}
