/*
 * Feeds small XML strings to XMLStreamResolver.XMLStreamResolverReader and checks which elements
 * reach the callback and what the returned Data reports about the root element.
 */
package seltevo.billing.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/** XMLStreamResolver: path matching and the <data status> reply. */
class XMLStreamResolverTest
{
    /**
     * Collects attribute a of each element that /data/table/row matches. The result flag goes out
     * through the one-element array, because the method already returns the list.
     */
    private static List<String> rows(String xml, boolean[] result)
    {
        List<String> rows = new ArrayList<String>();
        XMLStreamResolver.Data data = XMLStreamResolver.XMLStreamResolverReader.process("/data/table/row",
                r -> rows.add(r.getAttributeValue(null, "a")), new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        result[0] = data.getResult();
        return rows;
    }

    @Test
    void resolvesEveryRowOnPathAndReadsDataStatus()
    {
        boolean[] result = new boolean[1];
        // Only rows directly under /data/table match. Rows nested in x or placed straight under
        // data are skipped, and so is the sub child. status ok gives true.
        assertEquals(List.of("1", "2", "3"), rows("<data status='ok'><table><row a='1'><sub/></row><x/><row a='2'/><x><row a='no'/></x>"
                + "<row a='3'/></table><row a='no'/></data>", result));
        assertTrue(result[0]);

        // status error makes getResult false, while the root's text and attributes stay readable.
        XMLStreamResolver.Data error = XMLStreamResolver.XMLStreamResolverReader.process("/data/row", r -> {},
                new ByteArrayInputStream("<data status='error'>boom</data>".getBytes(StandardCharsets.UTF_8)));
        assertFalse(error.getResult());
        assertEquals("boom", error.getDataTextContent());
        assertEquals("error", error.getDataAttributes().get("status"));

        // With no status attribute the result counts as true, and only the root's own text is
        // returned, not that of its children.
        XMLStreamResolver.Data none = XMLStreamResolver.XMLStreamResolverReader.processAndCheckStatus(
                new ByteArrayInputStream("<data><row/>text</data>".getBytes(StandardCharsets.UTF_8)), new JPanel());
        assertTrue(none.getResult());
        assertEquals("text", none.getDataTextContent());
    }
}
