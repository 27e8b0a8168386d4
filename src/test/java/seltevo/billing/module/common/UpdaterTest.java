/*
 * Runs Updater.updateModules against a BillingServerStub whose data lists a client module newer
 * than the local build and a "bad" module whose packet entry climbs out of the update folder. The
 * update.folder property directs unpacking into a temporary lib folder and is cleared afterwards.
 * The run must write the client jar, write nothing outside lib, and still return false. With no
 * active DB info it must also return false.
 */
package seltevo.billing.module.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.stub.BillingServerStub;

/** Updater against the billing server stand-in: packets of newer modules unpacked into the update folder. */
class UpdaterTest
{
    @Test
    void unpacksNewerModulePacketsAndFailsOnBadPacketOrWithoutServer(@TempDir Path dir) throws Exception
    {
        System.getProperties().putIfAbsent("client.userconfig", dir.resolve("user.properties").toString());
        Path data = dir.resolve("data.properties");
        // the client here is 1.0 build 1 (version/client.properties); "bad" has a packet entry outside the folder
        Files.write(data, String.join("\n", "user.admin=secret", "module.1=client|client|1.0|2", "packet.client.client.jar=new client",
                "module.2=bad|bad|1.0|1", "packet.bad.../bad.jar=outside").getBytes(StandardCharsets.UTF_8));
        BillingServerStub server = new BillingServerStub(0, data.toFile());
        // The target for unpacked packets. It is set after the stub starts and cleared in finally
        // so later tests see no update folder.
        System.setProperty("update.folder", dir.resolve("lib").toString());
        try
        {
            DBInfo info = new DBInfo();
            info.setDbServerKey("u");
            info.setDbServerURL("http://127.0.0.1:" + server.getPort() + "/executer");
            info.setDbServerLogin("admin");
            info.setDbServerPassword("secret");
            DBInfoManager.getManager().setActiveDBInfo(info);
            // false despite the client jar landing, since the bad module's packet fails. Packets
            // written before the failure stay in place.
            assertFalse(new Updater().updateModules(false));
            assertEquals("new client", Files.readString(dir.resolve("lib/client.jar")));
            // The "../" entry would resolve to the temp dir itself, just outside lib, and nothing
            // may appear there.
            assertFalse(Files.exists(dir.resolve("bad.jar")));

            DBInfoManager.getManager().setActiveDBInfo(null);
            // Without an active server connection there is nothing to update from, and the result
            // is false again.
            assertFalse(new Updater().updateModules(false));
        }
        finally
        {
            System.clearProperty("update.folder");
            DBInfoManager.getManager().setActiveDBInfo(null);
            server.stop();
        }
    }
}
