/*
 * Centred five-column field backed by FloatPlainDocument, whose getText appends .0 to non-empty
 * text without a dot, so 12 reads 12.0.
 */
package seltevo.billing.module.common;

import javax.swing.JTextField;

public class FloatTextField extends JTextField
{
	public FloatTextField()
	{
		super();
		setDocument(new FloatPlainDocument());
		setColumns(5);
		setHorizontalAlignment(JTextField.CENTER);
	}
	
	public String getText()
	{
		String result=super.getText();
		if(result.length()>0)
			if(result.indexOf(".")<0) result+=".0";
		return result;
	}
}
