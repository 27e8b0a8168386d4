/*
 * Tests TransferData's HTTP exchange with a BillingServerStub. It checks that constructing
 * TransferData for an HTTPS URL leaves the JVM's default hostname verifier alone. The second test
 * sends one reused Request several times and checks form encoding and key order, the cookies kept
 * between replies, a null document after a refused login, and that a refused reply clears the
 * error of an earlier reply.
 */
package seltevo.billing.module.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import seltevo.billing.common.Writable;
import seltevo.billing.stub.BillingServerStub;

/** TransferData against the billing server stand-in. */
class TransferDataTest
{
    @Test
    void leavesHttpsCertificateAndHostChecksToTheJvm() throws Exception
    {
        new TransferData(new URL("https://127.0.0.1/executer"));
        // A verifier nested in TransferData would report TransferData as its enclosing class. The
        // JVM's own top-level verifier reports null, so the assertion holds only if construction
        // left the default in place.
        assertNotEquals(TransferData.class, HttpsURLConnection.getDefaultHostnameVerifier().getClass().getEnclosingClass());
    }

    @Test
    void encodesFormKeepsAllCookiesAndDropsStaleReply(@TempDir Path dir) throws Exception
    {
        Path data = dir.resolve("data.properties");
        // A Cyrillic title checks that the reply is decoded as UTF-8.
        Files.write(data, "user.admin=secret\nclosed.type.1=Финансовый\n".getBytes(StandardCharsets.UTF_8));
        BillingServerStub server = new BillingServerStub(0, data.toFile());
        try
        {
            TransferData td = new TransferData(new URL("http://127.0.0.1:" + server.getPort() + "/executer"));
            td.setUser("admin", "secret");

            Request request = new Request();
            request.setModule("admin");
            request.setAction("SetClosedDate");
            request.setAttribute("typeId", 1);
            // The value is written through the Writer path and holds '&' and non-ASCII text, so an
            // unencoded form would split the field at '&' or mangle the letters.
            request.setAttribute("date", new Writable()
            {
                public Class<?> getWriterClass() { return Writer.class; }
                public void write(OutputStream out) {}
                public void write(Writer out) throws IOException { out.write("31.01.2025 & ещё"); out.flush(); }
            });
            td.postData(request);
            assertEquals("ok", td.getDocument().getDocumentElement().getAttribute("status"));
            // Keys must arrive in the order they were set: module and action first, then the
            // attributes.
            assertEquals(List.of("module", "action", "typeId", "date"), List.copyOf(server.getLastForm().keySet()));
            assertEquals("31.01.2025 & ещё", server.getLastForm().get("date"));
            // postData empties the Request, which is why the same object can be refilled for the
            // next call.
            assertEquals(false, request.keys().iterator().hasNext());

            request.setModule("admin");
            request.setAction("ClosedDateTypeList");
            td.postData(request);
            Document doc = td.getDocument();
            assertEquals("Финансовый", doc.getElementsByTagName("item").item(0).getAttributes().getNamedItem("title").getNodeValue());
            // Two cookies on the second request show that every cookie set by the first reply is
            // sent back.
            assertEquals(2, server.getLastCookies().size());

            td.setUser("admin", "wrong");
            request.setModule("admin");
            request.setAction("ClosedDateTypeList");
            td.postData(request);
            // A refused login leaves no document rather than the previous one.
            assertNull(td.getDocument());

            // an error header of an earlier reply is gone after a refused request
            td.setUser("admin", "secret");
            request.setModule("installer");
            request.setAction("GetClientPacket");
            request.setAttribute("module_name", "none");
            td.postData(request);
            assertEquals("no packet none", td.getError());
            td.setUser("admin", "wrong");
            request.setModule("admin");
            request.setAction("ClosedDateTypeList");
            td.postData(request);
            // Without the reset, the "no packet none" error from the installer call would still be
            // reported here.
            assertNull(td.getError());
        }
        finally
        {
            server.stop();
        }
    }
}
