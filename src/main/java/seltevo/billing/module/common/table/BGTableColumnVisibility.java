/*
 * Does all its work in the constructor: it builds one check box per column, checked when the
 * column's maximum width is above zero, and shows them in an OK/Cancel dialog. Cancel leaves the
 * table unchanged. On OK only the columns whose box changed are resized. Restoring a column reads
 * its widths from the BGTableColumn stored as the column identifier.
 */
package seltevo.billing.module.common.table;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.TableColumn;

/**
 * Asks which columns of the table are shown. A hidden column is pinned to width 0 (the form
 * BGTable stores); a column shown again gets back its configured widths.
 */
public class BGTableColumnVisibility
{
    public BGTableColumnVisibility(BGTable table, JFrame frame)
    {
        JPanel panel = new JPanel(new GridLayout(0, 1));
        List<JCheckBox> boxes = new ArrayList<JCheckBox>();
        for (int i = 0; i < table.getColumnCount(); i++)
        {
            TableColumn column = table.getColumnModel().getColumn(i);
            // A column counts as visible when its maximum width is above 0, which matches how
            // hiding pins it to 0.
            JCheckBox box = new JCheckBox(String.valueOf(column.getHeaderValue()), column.getMaxWidth() > 0);
            boxes.add(box);
            panel.add(box);
        }
        if (JOptionPane.showConfirmDialog(frame, panel, "Видимость столбцов", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            return;
        // Box i was created for column i in the first loop.
        for (int i = 0; i < boxes.size(); i++)
        {
            TableColumn column = table.getColumnModel().getColumn(i);
            boolean shown = column.getMaxWidth() > 0;
            if (shown && !boxes.get(i).isSelected())
            {
                column.setMinWidth(0);
                column.setPreferredWidth(0);
                column.setMaxWidth(0);
            }
            else if (!shown && boxes.get(i).isSelected())
            {
                // The column identifier must be a BGTableColumn. Example: widths {20, 100, -1, 80}
                // restore as no maximum, minimum 20 and preferred 80; unset entries fall back to
                // no maximum, 15 and 75.
                int[] w = ((BGTableColumn) column.getIdentifier()).getColumnsWidth();
                // The maximum is raised first because TableColumn clamps the preferred width to
                // the current maximum, which is still 0 here.
                column.setMaxWidth(w[2] > -1 ? w[2] : Integer.MAX_VALUE);
                column.setMinWidth(w[0] > -1 ? w[0] : 15);
                column.setPreferredWidth(w[3] > -1 ? w[3] : 75);
            }
        }
    }
}
