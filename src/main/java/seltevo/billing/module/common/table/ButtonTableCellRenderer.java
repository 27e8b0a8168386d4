/*
 * Renders any cell value as a button labelled with its toString.
 */
package seltevo.billing.module.common.table;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/** Draws a Button cell as a button. */
public class ButtonTableCellRenderer extends JButton implements TableCellRenderer
{
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // One instance is reused for every cell, so the text is set anew on each call. A null
        // value gives an empty label.
        setText(value == null ? "" : value.toString());
        return this;
    }
}
