/*
 * Draws each ListItem as a single shared check box that is set up again and returned for every
 * cell. The check mark comes from the item, and list selection only changes the colours;
 * CheckListener does the toggling.
 */
package seltevo.billing.module.common;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Shows a ListItem as a check box.
 */
public class CheckListCellRenderer extends JCheckBox implements ListCellRenderer
{
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        setText(String.valueOf(value));
        // Every list value must be a ListItem, or this cast fails.
        setSelected(((ListItem) value).isSelected());
        setEnabled(list.isEnabled());
        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        return this;
    }
}
