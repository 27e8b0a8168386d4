/*
 * Shows that ZipUtils reads a zip stream forward only. getEntry(name) skips ahead to the named
 * entry, and getEntry(null) returns the next one. Entries already passed cannot be reached again.
 */
package seltevo.billing.server.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class ZipUtilsTest
{
    @Test
    void readsEntriesForwardByNameOrNext() throws Exception
    {
        // Builds a zip in memory with entries a, b and c in that order.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( ZipOutputStream zip = new ZipOutputStream( bytes ) )
        {
            for( String name : new String[] { "a.txt", "b.txt", "c.txt" } )
            {
                zip.putNextEntry( new ZipEntry( name ) );
                zip.write( ( "data of " + name ).getBytes() );
                zip.closeEntry();
            }
        }
        ZipUtils zip = new ZipUtils( new ByteArrayInputStream( bytes.toByteArray() ) );
        assertArrayEquals( "data of b.txt".getBytes(), zip.getEntry( "b.txt" ) );
        // After b, null returns the next entry, c. The stream is then at its end, so a is not
        // found.
        assertArrayEquals( "data of c.txt".getBytes(), zip.getEntry( null ) );
        // entries passed or missing are not found
        assertNull( zip.getEntry( "a.txt" ) );
    }
}
