/*
 * Opens URLs of this protocol as barcode images by handing each URL to BarcodeUrlConnectionZxing,
 * which builds the image at once.
 */
package seltevo.billing.common.protocol.barcodenew;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler
{
    public Handler()
    {
    }

    @Override
    public URLConnection openConnection(URL u) throws IOException
    {
        return new BarcodeUrlConnectionZxing(u);
    }
}
