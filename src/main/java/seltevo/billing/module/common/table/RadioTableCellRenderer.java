/*
 * Renders a cell as a centered radio that is on only when the value is a selected BGRadio.
 */
package seltevo.billing.module.common.table;

import java.awt.Component;

import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/** Draws a BGRadio cell as a radio button. */
public class RadioTableCellRenderer extends JRadioButton implements TableCellRenderer
{
    public RadioTableCellRenderer()
    {
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // Any value that is not a BGRadio is drawn as an unselected radio.
        setSelected(value instanceof BGRadio && ((BGRadio) value).isSelected());
        // The background follows the table's selection colours. The single reused component would
        // otherwise keep the last colour set.
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return this;
    }
}
