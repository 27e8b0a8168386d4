/*
 * Wraps a stream as a ZIP reader and returns the bytes of one entry. getEntry scans forward from
 * the reader's current position, so an entry passed by an earlier call cannot be found again. A
 * null name takes the next entry; a missing entry or a read error gives null.
 */
package seltevo.billing.server.util;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils
{
    private ZipInputStream _zis;

    public ZipUtils(InputStream is)
    {
        try {
            _zis = new ZipInputStream(is);    
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public byte[] getEntry(String entryName)
    {
        ZipEntry ze = null;
        byte[] result = null;
        if ( _zis != null )
        {
            try
            {
                while( ( ze = _zis.getNextEntry()) != null )
                {
                    // A null name matches the first remaining entry, whatever it is called.
                    if (entryName == null || ze.getName().equals(entryName))
                    {
                        result = ru.seltevo.common.Utils.readByBlock( _zis );
                        break;
                    }
                }
            } catch( Exception ex) {ex.printStackTrace();}
        }
        return result;
    }
}
