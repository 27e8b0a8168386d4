package seltevo.billing.module.common;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field for values made of groups split by a delimiter, such as "10.0.0.1". The mask
 * (e.g. "   .   .   .   ") gives the group count and width, and each group has a validator.
 * Input that would break a group is refused; getText gives the plain value.
 */
public class BGMaskTextField extends JTextField
{
    /** Checks one group. */
    public interface Validator
    {
        boolean isValid(String group);
    }

    /** Group holding an integer from min to max (an empty group while typing is allowed). */
    public static class IntegerValidator implements Validator
    {
        private int min;
        private int max;

        public IntegerValidator(int min, int max)
        {
            this.min = min;
            this.max = max;
        }

        public boolean isValid(String group)
        {
            if (group.length() == 0)
                return true;
            if (!group.matches("\\d+") || group.length() > 9)
                return false;
            int value = Integer.parseInt(group);
            return value >= min && value <= max;
        }
    }

    private String delim;
    private Validator[] validators;
    private int groupWidth;
    private String copyPasteCutAll = "";

    public BGMaskTextField(String mask, String delim, Validator... validators)
    {
        this.delim = delim;
        this.validators = validators;
        this.groupWidth = mask.split(java.util.regex.Pattern.quote(delim))[0].length();
        setDocument(new PlainDocument()
        {
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
            {
                if (str == null)
                    return;
                String text = new StringBuilder(getText(0, getLength())).insert(offs, str).toString();
                if (accepts(text))
                    super.insertString(offs, str, a);
            }
        });
    }

    private boolean accepts(String text)
    {
        String[] groups = text.split(java.util.regex.Pattern.quote(delim), -1);
        if (groups.length > validators.length)
            return false;
        for (int i = 0; i < groups.length; i++)
        {
            String group = groups[i].trim();
            if (group.length() > groupWidth || !validators[i].isValid(group))
                return false;
        }
        return true;
    }

    /** Value shown when the text is set to null or to an empty string, e.g. "0.0.0.0". */
    public void setCopyPasteCutAll(String value)
    {
        copyPasteCutAll = value;
    }

    public void setText(String text)
    {
        super.setText(text == null || text.length() == 0 ? copyPasteCutAll : text);
    }

    /** The value without spaces, e.g. "10.0.0.1". */
    public String getText()
    {
        return super.getText().replace(" ", "");
    }
}
