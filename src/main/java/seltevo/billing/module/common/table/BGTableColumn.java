package seltevo.billing.module.common.table;

import java.awt.Color;

/**
 * Description of a BGTable column: id, title, widths {min, preferred, max, preferred as
 * configured} (-1 = not set), editability and the class of its cells.
 */
public class BGTableColumn
{
    private String id;
    private String title;
    private int[] columnsWidth;
    private boolean editable;
    private String columnsClass;

    private BGTableColumn()
    {
    }

    public static BGTableColumn getInstance(String id, String title, int[] w, boolean editable, String columnsClass)
    {
        BGTableColumn column = new BGTableColumn();
        column.id = id;
        column.title = title;
        column.columnsWidth = w;
        column.editable = editable;
        column.columnsClass = columnsClass == null ? "" : columnsClass;
        return column;
    }

    public String getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public int[] getColumnsWidth()
    {
        return columnsWidth;
    }

    public String getColumnsClass()
    {
        return columnsClass;
    }

    public boolean isEditable()
    {
        return editable;
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    /**
     * Cell value for the column's class from its text: Boolean and BGRadio from "1"/"true",
     * BGColorCell from "#rrggbb;text", Button from its text; other columns keep the text.
     */
    public Object getValue(String value)
    {
        boolean on = "1".equals(value) || "true".equalsIgnoreCase(value);
        if (Boolean.class.getName().equals(columnsClass))
            return Boolean.valueOf(on);
        if (BGRadio.class.getName().equals(columnsClass))
            return new BGRadio(on);
        if (BGColorCell.class.getName().equals(columnsClass))
        {
            String text = value == null ? "" : value;
            int idx = text.indexOf(';');
            Color color = null;
            try
            {
                color = Color.decode(idx < 0 ? text : text.substring(0, idx));
            }
            catch (Exception e)
            {
            }
            return new BGColorCell(color, idx < 0 ? "" : text.substring(idx + 1));
        }
        if (Button.class.getName().equals(columnsClass))
            return new Button(value == null ? "" : value);
        return value;
    }
}
