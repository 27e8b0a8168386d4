/*
 * Edits a column of BGRadio cells as one radio group, using a single shared JRadioButton. Opening
 * the editor on a cell clears every other BGRadio in that column. Pressing the button then marks
 * the edited BGRadio selected and ends the edit.
 */
package seltevo.billing.module.common.table;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

/** Selecting the radio of a row clears the other rows' radios in that column. */
public class RadioTableCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
{
    private JRadioButton button = new JRadioButton();
    private BGRadio value;

    public RadioTableCellEditor()
    {
        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.addActionListener(this);
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        // Other rows are cleared as soon as editing starts, before any click. Cells are compared
        // by identity, so the edited object itself is skipped.
        for (int i = 0; i < table.getRowCount(); i++)
        {
            Object cell = table.getValueAt(i, column);
            if (cell instanceof BGRadio && cell != value)
                ((BGRadio) cell).setSelected(false);
        }
        // The cast assumes the edited cell holds a BGRadio. The button starts from that radio's
        // current state.
        this.value = (BGRadio) value;
        button.setSelected(this.value.isSelected());
        // Repainting makes the renderer redraw the cleared rows as unselected.
        table.repaint();
        return button;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The kept BGRadio is set selected before editing stops, so the table gets back the same
        // object, now selected.
        value.setSelected(true);
        fireEditingStopped();
    }

    public Object getCellEditorValue()
    {
        return value;
    }
}
