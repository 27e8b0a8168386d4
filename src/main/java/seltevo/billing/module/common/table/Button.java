package seltevo.billing.module.common.table;

/** Value of a button cell: the button's text. */
public class Button
{
    private String text;

    public Button(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }

    public String toString()
    {
        return text;
    }
}
