package seltevo.billing.module.common.table;

import java.awt.Color;

/** Value of a coloured cell: background colour and text. */
public class BGColorCell
{
    private Color color;
    private String text;

    public BGColorCell(Color color, String text)
    {
        this.color = color;
        this.text = text;
    }

    public Color getColor()
    {
        return color;
    }

    public String getText()
    {
        return text;
    }
}
