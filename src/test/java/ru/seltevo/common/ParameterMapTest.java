/*
 * Exercises ParameterMap through DefaultSetup. It covers parsing text split by a given separator,
 * typed reads with defaults, selecting keys by prefix, merging two maps with inherit, and
 * rereading a properties bundle found through the thread context class loader. Each test builds
 * its own maps, so no state is shared between tests.
 */
package ru.seltevo.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.seltevo.bgbilling.common.DefaultSetup;

class ParameterMapTest {

    @Test
    void parsesTextAndSelectsByPrefix() {
        // The separator here is \r\n. The line 'bad=x1' is kept but fails integer parsing.
        // '#skip=1' is a comment line, so neither skip nor #skip becomes a key.
        ParameterMap conf = new DefaultSetup("port=1813\r\nbad=x1\r\n#skip=1\r\ndhcp.servers.1.host=h\r\ndhcp.servers.1.port=67\r\n", "\r\n");

        assertEquals(1813, conf.getInt("port", 0));
        assertEquals(7, conf.getInt("bad", 7));
        assertNull(conf.get("skip", null));
        assertNull(conf.get("#skip", null));

        // The prefix is removed from the returned keys, so dhcp.servers.1.host becomes 1.host. sub
        // gives the same two entries as a ParameterMap.
        Map<String, String> servers = conf.getHashValuesWithPrefix("dhcp.servers.");
        assertEquals(Map.of("1.host", "h", "1.port", "67"), servers);
        ParameterMap sub = conf.sub("dhcp.servers.");
        assertEquals(2, sub.entrySet().size());
        assertEquals("h", sub.get("1.host", null));
    }

    @Test
    void childWinsInInherit() {
        ParameterMap setup = new DefaultSetup("a=setup\r\nb=setup", "\r\n");
        ParameterMap nas = new DefaultSetup("a=nas\r\nc=nas", "\r\n");

        // inherit is called on the parent with the child as argument. A key in both (a) takes the
        // child's value, a key only in the parent (b) stays, and a key only in the child (c) is
        // added.
        ParameterMap conf = setup.inherit(nas);

        assertEquals("nas", conf.get("a", null));
        assertEquals("setup", conf.get("b", null));
        assertEquals("nas", conf.get("c", null));
    }

    /**
     * Exposes the protected loadBundle with the name the constructor stored, so the test can force
     * a reread.
     */
    static class BundleSetup extends DefaultSetup {
        BundleSetup(String name) {
            super(name);
        }

        void reload() {
            loadBundle(name);
        }
    }

    @Test
    void loadBundleReadsTheFileAgain(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("test_bundle.properties");
        Files.write(file, "x=1\ny=old\n".getBytes(StandardCharsets.UTF_8));
        ClassLoader saved = Thread.currentThread().getContextClassLoader();
        // The temp dir goes on a class loader whose parent is the previous context loader, and
        // that loader becomes the context loader, so the bundle name resolves to the written file.
        // The finally block restores the old loader for later tests.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL() }, saved)) {
            Thread.currentThread().setContextClassLoader(loader);
            BundleSetup setup = new BundleSetup("test_bundle");
            assertEquals("old", setup.get("y", null));

            // The new file drops x. x still reading 1 after the reload shows that loadBundle adds
            // the file's values to the existing map instead of replacing it.
            Files.write(file, "y=new\n".getBytes(StandardCharsets.UTF_8));
            setup.reload();
            assertEquals("new", setup.get("y", null));
            assertEquals(1, setup.getInt("x", 0));
        } finally {
            Thread.currentThread().setContextClassLoader(saved);
        }
    }
}
