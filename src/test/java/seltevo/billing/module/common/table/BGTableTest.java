package seltevo.billing.module.common.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;

import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;

/** BGTable's sort comparators and column width spreading. */
class BGTableTest
{
    @SuppressWarnings("unchecked")
    private static int compare(BGTable table, String type, String a, String b)
    {
        return ((Comparator<String>) table.getComparator(type)).compare(a, b);
    }

    @Test
    void comparatorsOrderByTypeAndPutUnparsableLast()
    {
        BGTable table = new BGTable();
        assertTrue(compare(table, "integer", "9", "10") < 0);
        assertTrue(compare(table, "string", "9", "10") > 0);
        assertTrue(compare(table, "integer", "x", "10") > 0);
        assertTrue(compare(table, "float", "2.5", "10") < 0);
        assertTrue(compare(table, "date", "31.12.2023", "01.01.2024") < 0);
        assertTrue(compare(table, "date", "01.01.2024", "bad") < 0);
        assertTrue(compare(table, "datetime", "01.01.2024 10:00:00", "01.01.2024 09:00:00") > 0);
        assertTrue(compare(table, "period", "01.01.2024 - 31.01.2024", "01.01.2024 - 15.01.2024") > 0);
        assertTrue(compare(table, "period", "01.01.2024 - 31.01.2024", "02.01.2024 - 03.01.2024") < 0);
    }

    @Test
    void freeWidthIsSpreadUpToColumnMaximum()
    {
        BGTable table = new BGTable();
        table.addColumn("a", "A", new int[] { -1, 100, 150, 100 }, false);
        table.addColumn("b", "B", new int[] { -1, 100, -1, 100 }, false);
        JScrollPane pane = new JScrollPane(table);
        table.getParent().setSize(500, 100);
        table.columnWidthsByTableWidth();
        assertEquals(150, table.getColumnModel().getColumn(0).getPreferredWidth());
        assertEquals(350, table.getColumnModel().getColumn(1).getPreferredWidth());
    }
}
