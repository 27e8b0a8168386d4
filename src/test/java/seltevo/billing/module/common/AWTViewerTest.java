/*
 * Renders one two-page formatting-objects document three ways: through the AWTViewer page preview,
 * and through FO.render as PDF and as text. It checks that a barcodenew: URL in an external
 * graphic becomes an embedded image. It then opens malformed barcodenew: URLs directly and expects
 * an IOException from each.
 */
package seltevo.billing.module.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import seltevo.billing.common.FO;

/** FO documents: preview pages, PDF and text output, barcode images from barcodenew: URLs. */
class AWTViewerTest
{
    /**
     * break-before='page' on the last block is what makes two pages. The external graphic gets a
     * QR code through the barcodenew: protocol.
     */
    private static final String DOC = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
            + "<fo:simple-page-master master-name='p' page-height='10cm' page-width='10cm'><fo:region-body/></fo:simple-page-master>"
            + "</fo:layout-master-set><fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'><fo:block>First</fo:block>"
            + "<fo:block><fo:external-graphic src='url(barcodenew:QR|100x100|hello)'/></fo:block>"
            + "<fo:block break-before='page'>Second</fo:block></fo:flow></fo:page-sequence></fo:root>";
    /**
     * Identity stylesheet: it copies the input unchanged, so FO.render receives DOC itself as the
     * formatting objects.
     */
    private static final String COPY = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/'><xsl:copy-of select='.'/></xsl:template></xsl:stylesheet>";

    @Test
    void previewsPagesAndRendersPdfWithBarcodeAndText() throws Exception
    {
        // java.net.URL looks for a handler class for each protocol in the packages this property
        // names. It must be set before the first barcodenew: URL is created, because URL caches
        // handlers.
        System.setProperty("java.protocol.handler.pkgs", "seltevo.billing.common.protocol");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets the fo: elements be matched by namespace URI rather than by
        // prefix.
        factory.setNamespaceAware(true);
        AWTViewer viewer = new AWTViewer();
        viewer.setData(factory.newDocumentBuilder().parse(new InputSource(new StringReader("<data status='ok'>" + DOC + "</data>"))));
        assertEquals(2, viewer.getNumberOfPages());

        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        FO.render(new StreamSource(new StringReader(DOC)), new StreamSource(new StringReader(COPY)), pdf, FO.RENDER_PDF);
        // ISO_8859_1 maps each byte to one char, so the binary PDF can be searched as text. An
        // image object shows that the barcode was embedded.
        assertTrue(pdf.toString(StandardCharsets.ISO_8859_1).contains("/Subtype /Image"));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        FO.render(new StreamSource(new StringReader(DOC)), new StreamSource(new StringReader(COPY)), text, FO.RENDER_TXT);
        assertTrue(text.toString(StandardCharsets.ISO_8859_1).contains("Second"));

        // a barcode that can't be built fails the read instead of giving no stream
        for (String bad : new String[] { "barcodenew:EAN13|123", "barcodenew:XYZ|1", "barcodenew:QR" })
            assertThrows(IOException.class, () -> new URL(bad).openStream());
    }
}
