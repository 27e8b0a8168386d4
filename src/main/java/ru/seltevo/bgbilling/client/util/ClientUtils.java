package ru.seltevo.bgbilling.client.util;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.table.BGTable;

/**
 * Helpers of the client: server reply status, icons, module descriptions, combo models, tables.
 */
public class ClientUtils
{
    /**
     * Icon by name: "close_tab" is /img/close_tab.gif, a name with a dot is taken under /img/,
     * and a name starting with "/" is a resource path. A missing icon gives a blank 16x16 one.
     */
    public static ImageIcon getIcon(String name)
    {
        URL url = null;
        if (name != null)
        {
            String path = name.startsWith("/") ? name : "/img/" + name + (name.contains(".") ? "" : ".gif");
            url = ClientUtils.class.getResource(path);
        }
        return url != null ? new ImageIcon(url) : new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    /** True for a reply whose status is not "error"; false for none. Shows nothing. */
    public static boolean checkStatus(Document doc)
    {
        return doc != null && !"error".equals(doc.getDocumentElement().getAttribute("status"));
    }

    /**
     * As checkStatus(Document), and shows the reply's text over the component: as an error for
     * status "error", as information for status "message".
     */
    public static boolean checkStatus(Component component, Document doc)
    {
        if (doc == null)
            return false;
        String status = doc.getDocumentElement().getAttribute("status");
        String text = Utils.getMessage(doc);
        if ("error".equals(status))
        {
            JOptionPane.showMessageDialog(component, text, "Ошибка", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if ("message".equals(status) && Utils.notBlankString(text))
            JOptionPane.showMessageDialog(component, text, "Сообщение", JOptionPane.INFORMATION_MESSAGE);
        return true;
    }

    public static boolean getStatus(Component component, Document doc)
    {
        return checkStatus(component, doc);
    }

    /** Expands the node and all nodes below it. */
    public static void expandTree(JTree tree, TreeNode node)
    {
        if (node instanceof DefaultMutableTreeNode)
        {
            Enumeration<?> nodes = ((DefaultMutableTreeNode) node).depthFirstEnumeration();
            while (nodes.hasMoreElements())
            {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode) nodes.nextElement();
                if (!n.isLeaf())
                    tree.expandPath(new TreePath(n.getPath()));
            }
        }
    }

    /**
     * Model of ComboBoxItem from the element's item@id,title children; a non-empty firstTitle adds
     * a first item with id "" and that title.
     */
    public static ComboBoxModel buildComboBox(Element list, String firstTitle)
    {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        if (Utils.notEmptyString(firstTitle))
            model.addElement(new ComboBoxItem("", firstTitle));
        NodeList items = list.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++)
        {
            Element item = (Element) items.item(i);
            model.addElement(new ComboBoxItem(item.getAttribute("id"), item.getAttribute("title")));
        }
        return model;
    }

    /** Description of a module: module.xml in the package of the class, or null. */
    public static Document getModuleDoc(Class<?> clazz)
    {
        InputStream in = clazz.getResourceAsStream("module.xml");
        if (in == null)
            return null;
        try
        {
            try
            {
                return XMLUtils.parseDocument(new InputSource(in));
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /** Base name of the texts of an object's module: "setup" in the package of its class. */
    public static String getRBName(Object object)
    {
        return object.getClass().getPackage().getName() + ".setup";
    }

    /** Id (column col, else "id") of the selected row, or null when no row is selected. */
    public static String getRowID(BGTable table, String col)
    {
        int row = table.getSelectedRow();
        return row < 0 ? null : table.getRowID(table.convertRowIndexToModel(row), col);
    }

    /** As getRowID(BGTable, String), and shows message over the component when no row is selected. */
    public static String getRowID(Component component, BGTable table, String message, String col)
    {
        String id = getRowID(table, col);
        if (id == null)
            JOptionPane.showMessageDialog(component, message, "Сообщение", JOptionPane.INFORMATION_MESSAGE);
        return id;
    }
}
