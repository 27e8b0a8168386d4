/*
 * Sends a Request to the server that DBInfoManager marks active and returns the reply as an XML
 * Document, raw bytes, a string, a stream or an HTTP data source. Each public method first gets
 * the active server's TransferData through getTransferData. getDocument, getBytes and getString
 * post the request and then read the reply from that same TransferData, so posting must come
 * first. Any exception is printed and becomes null, the same result as having no active server.
 */
package seltevo.billing.module.admin;

import java.awt.Component;
import java.io.InputStream;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.kernel.CommonTransferManager;
import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.TransferData;

/**
 * Sends requests to the active server (DBInfoManager.getActiveDBInfo). Every method returns null
 * when there is no active server or the exchange fails.
 */
public class TransferManager extends CommonTransferManager
{
    private static TransferData getTransferData()
    {
        // With no active server the TransferData is null, and every public method checks for that
        // before it uses it.
        DBInfo info = DBInfoManager.getManager().getActiveDBInfo();
        return info != null ? info.getTransferData() : null;
    }

    public static Document getDocument(Request request)
    {
        // A null component means a failure is only printed and never shown in a dialog.
        return getDocument(request, (Component) null);
    }

    /** A failure is shown to the user over the given component. */
    public static Document getDocument(Request request, Component component)
    {
        try
        {
            TransferData td = getTransferData();
            if (td == null)
                return null;
            // The reply is read from the same TransferData after posting, so these two calls must
            // stay in this order.
            td.postData(request);
            return td.getDocument();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (component != null)
                JOptionPane.showMessageDialog(component, e.getLocalizedMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    public static byte[] getBytes(Request request)
    {
        try
        {
            TransferData td = getTransferData();
            if (td == null)
                return null;
            td.postData(request);
            return td.getBytes();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static String getString(Request request)
    {
        try
        {
            TransferData td = getTransferData();
            if (td == null)
                return null;
            td.postData(request);
            return td.getString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static InputStream getInputStream(Request request)
    {
        try
        {
            TransferData td = getTransferData();
            // Unlike the three methods above, this one hands the request straight to
            // getInputStream instead of posting it first.
            return td != null ? td.getInputStream(request) : null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static TransferData.HTTPDataSource getDataSource(Request request)
    {
        try
        {
            TransferData td = getTransferData();
            return td != null ? td.getDataSource(request) : null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
