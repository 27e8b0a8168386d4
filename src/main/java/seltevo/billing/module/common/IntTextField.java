package seltevo.billing.module.common;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field that takes digits only, up to the maximum value.
 */
public class IntTextField extends JTextField
{
    private long minValue = Long.MIN_VALUE;
    private long maxValue = Long.MAX_VALUE;

    public IntTextField()
    {
        setDocument(new PlainDocument()
        {
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
            {
                if (str == null)
                    return;
                String text = new StringBuilder(getText(0, getLength())).insert(offs, str).toString();
                // Digits only, at most the maximum; the minimum is checked by readers of the text,
                // since typing passes through smaller values.
                if (!text.matches("\\d+") || text.length() > 18 || Long.parseLong(text) > maxValue)
                    return;
                super.insertString(offs, str, a);
            }
        });
    }

    public void setMaxValue(int maxValue)
    {
        this.maxValue = maxValue;
    }

    public void setMinValue(int minValue)
    {
        this.minValue = minValue;
    }

    /** Values outside min..max are not shown. */
    public void setValue(long value)
    {
        if (value >= minValue && value <= maxValue)
            setText(String.valueOf(value));
    }
}
