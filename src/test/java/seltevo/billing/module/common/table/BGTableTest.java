/*
 * Tests BGTable: typed sort comparators, spreading free width across columns, the spanned-row
 * marks kept by its model, and restoring a saved column order and widths. The layout test fills
 * BGTable's static width and position maps by reflection before init reads them.
 */
package seltevo.billing.module.common.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;

/** BGTable's sort comparators, column widths and layout, spanned rows. */
class BGTableTest
{
    @SuppressWarnings("unchecked")
    private static int compare(BGTable table, String type, String a, String b)
    {
        // getComparator is looked up by the column type name, and its results are read only by
        // sign.
        return ((Comparator<String>) table.getComparator(type)).compare(a, b);
    }

    @Test
    void comparatorsOrderByTypeAndPutUnparsableLast()
    {
        BGTable table = new BGTable();
        // Integers compare by value (9 before 10), strings character by character ("9" after
        // "10"). Text that does not parse sorts after any valid value.
        assertTrue(compare(table, "integer", "9", "10") < 0);
        assertTrue(compare(table, "string", "9", "10") > 0);
        assertTrue(compare(table, "integer", "x", "10") > 0);
        assertTrue(compare(table, "float", "2.5", "10") < 0);
        assertTrue(compare(table, "date", "31.12.2023", "01.01.2024") < 0);
        assertTrue(compare(table, "date", "01.01.2024", "bad") < 0);
        assertTrue(compare(table, "datetime", "01.01.2024 10:00:00", "01.01.2024 09:00:00") > 0);
        // Periods with the same start order by their end, and different starts order by the start
        // alone, whatever the ends.
        assertTrue(compare(table, "period", "01.01.2024 - 31.01.2024", "01.01.2024 - 15.01.2024") > 0);
        assertTrue(compare(table, "period", "01.01.2024 - 31.01.2024", "02.01.2024 - 03.01.2024") < 0);
    }

    @Test
    void freeWidthIsSpreadUpToColumnMaximum()
    {
        BGTable table = new BGTable();
        // Only a's third value is set (150), and b's is -1.
        table.addColumn("a", "A", new int[] { -1, 100, 150, 100 }, false);
        table.addColumn("b", "B", new int[] { -1, 100, -1, 100 }, false);
        JScrollPane pane = new JScrollPane(table);
        // getParent is the viewport made by JScrollPane, and its 500 px width is what the columns
        // share.
        table.getParent().setSize(500, 100);
        table.columnWidthsByTableWidth();
        assertEquals(150, table.getColumnModel().getColumn(0).getPreferredWidth());
        // a stops at 150, and b, which has no cap, takes the remaining 350 of the 500.
        assertEquals(350, table.getColumnModel().getColumn(1).getPreferredWidth());
    }

    private static List<Integer> spanned(BGTable.BGTableModel model)
    {
        List<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < model.getRowCount(); i++)
            if (model.isSpannedRow(i))
                rows.add(i);
        return rows;
    }

    @Test
    void spannedMarksFollowTheirRowsWhenRowsMoveOrGo()
    {
        BGTable table = new BGTable();
        table.addColumn("a", "A", new int[] { -1, 100, -1, 100 }, false);
        BGTable.BGTableModel model = (BGTable.BGTableModel) table.getModel();
        for (int i = 0; i < 20; i++)
            model.addRow(new Object[] { "r" + i });
        // Marks on rows 1 and 6 of 20.
        model.setSpannedRow(1);
        model.setSpannedRow(6);
        // Moving rows 1–2 to start at 5 gives the order 0,3,4,5,6,1,2,…, so old row 6 sits at 4
        // and old row 1 at 5.
        model.moveRow(1, 2, 5);
        assertEquals(List.of(4, 5), spanned(model));
        // Moving rows 4–5 to the front puts both marked rows at 0 and 1.
        model.moveRow(4, 5, 0);
        assertEquals(List.of(0, 1), spanned(model));

        model.setSpannedRow(15);
        model.setSpannedRow(16);
        model.removeRow(2);
        // Removing row 2 shifts the marks at 15 and 16 down to 14 and 15, and leaves those above
        // it in place.
        assertEquals(List.of(0, 1, 14, 15), spanned(model));
    }

    @SuppressWarnings("unchecked")
    @Test
    void savedLayoutGivesEachColumnItsWidthAfterReordering() throws Exception
    {
        BGTable table = new BGTable();
        table.tableId = "layout";
        for (String id : new String[] { "a", "b", "c" })
            table.addColumn(id, id, new int[] { -1, 50, -1, 50 }, false);
        // as saved after moving column c to the front: view c, a, b
        for (String[] entry : new String[][] { { "tableWidths", "w" }, { "tablePositions", "p" } })
        {
            Field field = BGTable.class.getDeclaredField(entry[0]);
            field.setAccessible(true);
            ((Map<String, int[]>) field.get(null)).put("test" + "layout",
                    entry[1].equals("w") ? new int[] { 130, 110, 120 } : new int[] { 2, 0, 1 });
        }
        table.init(null, "test", 0);
        for (int view = 0; view < 3; view++)
        {
            // View slot 0 shows model column c (index 2), and each view slot gets the width stored
            // for it.
            assertEquals(new int[] { 2, 0, 1 }[view], table.getColumnModel().getColumn(view).getModelIndex());
            assertEquals(new int[] { 130, 110, 120 }[view], table.getColumnModel().getColumn(view).getPreferredWidth());
        }
    }
}
