/*
 * Edits a Button cell with one shared JButton. The button shows the cell value's text, and
 * pressing it ends editing at once, handing the table back the same value.
 */
package seltevo.billing.module.common.table;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/** A pressed Button cell ends editing at once; the table's listeners see the edit. */
public class ButtonTableCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
{
    /**
     * One button serves every edited cell, so its text is reset on each
     * getTableCellEditorComponent call.
     */
    private JButton button = new JButton();
    private Object value;

    public ButtonTableCellEditor()
    {
        button.addActionListener(this);
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        // The value is kept so getCellEditorValue can return it untouched. A null value shows an
        // empty label.
        this.value = value;
        button.setText(value == null ? "" : value.toString());
        return button;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Stopping the edit makes the table ask getCellEditorValue for the kept value and store it
        // back in the cell.
        fireEditingStopped();
    }

    public Object getCellEditorValue()
    {
        return value;
    }
}
