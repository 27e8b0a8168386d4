package seltevo.billing.server.util;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class FileUtilsTest
{
    /** No licence is shipped, so the licence check refuses the kernel and every module. */
    @Test
    void refusesWithoutLicence()
    {
        FileUtils check = FileUtils.getFileUtils();
        assertNotNull( check.normalize0() );
        assertNotNull( check.normalize1( "dialup" ) );
        // the developer tool stops at its placeholder key
        assertThrows( NumberFormatException.class, () -> FileUtils.main( new String[0] ) );
    }
}
