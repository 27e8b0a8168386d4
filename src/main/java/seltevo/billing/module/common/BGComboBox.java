package seltevo.billing.module.common;

import javax.swing.JComboBox;

/**
 * Combo box of ComboBoxItem entries (see ClientUtils.buildComboBox).
 */
public class BGComboBox extends JComboBox
{
    /** Id of the selected item, or null when nothing is selected. */
    public String getSelectedId()
    {
        Object item = getSelectedItem();
        return item instanceof ComboBoxItem ? String.valueOf(((ComboBoxItem) item).getObject()) : null;
    }
}
