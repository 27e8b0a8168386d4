/*
 * Pins the behaviour of static helpers in Utils and XMLUtils: hex formatting and parsing, MD5 and
 * MD4 digests as uppercase hex, lenient number parsing with defaults, conversion of
 * comma-separated lists, and building then querying a small DOM.
 */
package ru.seltevo.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class UtilsTest {

    @Test
    void hexConversions() {
        byte[] bytes = { 0x0A, (byte) 0xFF, 0x10 };
        assertEquals("0A FF 10", Utils.bytesToString(bytes));
        assertEquals("0AFF10", Utils.bytesToHexString(bytes));
        // hexStringToBytes accepts both spaced and unspaced input, in either letter case.
        assertArrayEquals(bytes, Utils.hexStringToBytes("0A FF 10"));
        assertArrayEquals(bytes, Utils.hexStringToBytes("0aff10"));
    }

    @Test
    void digestsMatchKnownVectors() {
        // The US_ASCII bytes of abc give the same MD5 as the String overload, so for ASCII input
        // both overloads hash the same bytes.
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        // RFC 1321 and RFC 1320 test suites
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Utils.getDigest("abc"));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Utils.bytesToHexString(Utils.getDigestBytes(abc)));
        assertEquals("A448017AAF21D8525FC10AE87AA6729D", Utils.bytesToHexString(Utils.newMD4().digest(abc)));
    }

    @Test
    void parseDefaultsAndIntegerLists() {
        assertEquals(67, Utils.parseInt(null, 67));
        // Unparseable text and null return the given default. parseLong takes no default and
        // returns 0 for "user".
        assertEquals(-1, Utils.parseInt("x1", -1));
        assertEquals(42, Utils.parseInt("42", -1));
        assertEquals(0, Utils.parseLong("user"));

        assertEquals("0,1,0", Utils.listToString(List.of(0, 1, 0)));
        assertEquals(List.of(0, 1, 0), Utils.stringToIntegerList("0,1,0"));
        // A null list gives an empty list, and toList trims the space after each comma.
        assertEquals(List.of(), Utils.toIntegerList(null));
        assertEquals(List.of("3", "7"), Utils.toList("3, 7"));
    }

    @Test
    void newElementAppendsAndSelectTextReadsAttribute() {
        Document doc = XMLUtils.newDocument();
        Element root = doc.createElement("data");
        doc.appendChild(root);
        XMLUtils.newElement(root, "closed").setAttribute("date", "01.02.2024");
        // selectText evaluates an XPath relative to root, here the date attribute of the closed
        // child that newElement appended.
        assertEquals("01.02.2024", XMLUtils.selectText(root, "closed/@date"));
    }
}
