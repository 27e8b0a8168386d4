/*
 * A plain JTextField with no added behaviour; both constructors only pass through to the
 * superclass.
 */
package seltevo.billing.module.common;

import javax.swing.JTextField;

public class BGTextField extends JTextField
{
    public BGTextField()
    {
    }

    public BGTextField(int columns)
    {
        super(columns);
    }
}
