package seltevo.billing.module.common;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that takes a decimal number: digits, one dot (a comma is read as a dot), a leading minus.
 */
public class FloatPlainDocument extends PlainDocument
{
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
    {
        if (str == null)
            return;
        str = str.replace(',', '.');
        String text = new StringBuilder(getText(0, getLength())).insert(offs, str).toString();
        if (text.matches("-?\\d*\\.?\\d*"))
            super.insertString(offs, str, a);
    }
}
