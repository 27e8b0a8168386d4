package ru.seltevo.common.client;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/** Swing helpers of the client. */
public class BGSwingUtilites
{
    /**
     * Gives the table the common context menu: "Копировать" copies the selected rows as
     * tab-separated text. The item is named prefix + "copy"; parent is the panel holding the table.
     */
    public static void buildPopupMenu(final JTable table, JComponent parent, String prefix)
    {
        JPopupMenu menu = table.getComponentPopupMenu();
        if (menu == null)
            table.setComponentPopupMenu(menu = new JPopupMenu());
        for (int i = 0; i < menu.getComponentCount(); i++)
            if ((prefix + "copy").equals(menu.getComponent(i).getName()))
                return;
        JMenuItem copy = new JMenuItem("Копировать");
        copy.setName(prefix + "copy");
        copy.addActionListener(e -> {
            StringBuilder text = new StringBuilder();
            for (int row : table.getSelectedRows())
            {
                for (int col = 0; col < table.getColumnCount(); col++)
                    text.append(col > 0 ? "\t" : "").append(table.getValueAt(row, col));
                text.append('\n');
            }
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text.toString()), null);
        });
        menu.add(copy);
    }
}
