/*
 * Shows a known password as a placeholder of eight echo characters: setText() puts the placeholder
 * in, gaining focus clears it so the user types a new value, and losing focus puts it back if the
 * field was left blank while a value is known. The empty flag links these steps and records only
 * the last value given to setText(String).
 */
package seltevo.billing.module.common;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;

import javax.swing.JPasswordField;
import javax.swing.UIManager;

import ru.seltevo.common.Utils;

public class BGPasswordField extends JPasswordField implements FocusListener
{
	/**
	 * Changed only by setText(String); typing does not change it, so focusLost restores the
	 * placeholder whenever the last value set was non-empty.
	 */
	private boolean empty = true;

	private final static char stars[];

	private final static char zeroChar = 0;

	private final static char defaultEchoChar;
	/**
	 * Builds the placeholder from the look-and-feel echo character, or from '*' when none is
	 * defined, so it looks like any masked input.
	 */
	static
	{
		Character echoChar = (Character) UIManager.getDefaults().get("PasswordField.echoChar");
		if (echoChar != null)
			defaultEchoChar = echoChar;
		else
			defaultEchoChar = '*';

		stars = new char[] {defaultEchoChar, defaultEchoChar, defaultEchoChar, defaultEchoChar, defaultEchoChar, defaultEchoChar, defaultEchoChar, defaultEchoChar};
	}

	public BGPasswordField()
	{
		this(0);
	}

	public BGPasswordField(int columns)
	{
		super(columns);

		setMinimumSize(new Dimension(10, 24));
		setPreferredSize(new Dimension(10, 24));
		addFocusListener(this);
	}

	public char[] getPassword()
	{
		return super.getPassword();
	}

	public void setText(String t)
	{
		if (Utils.isEmptyString(t))
		{
			empty = true;
		}else{
			empty = false;
		}
		super.setText(t);
	}

	public void setText()
	{
		setText(new String(stars));
	}

	public void focusGained(FocusEvent e)
	{
		char[] pswd = super.getPassword();
		if (Arrays.equals(stars, pswd))
			super.setText("");
		// The array from getPassword is a fresh copy; it is zeroed after the check so the
		// characters do not stay in memory.
		Arrays.fill(pswd, zeroChar);
	}

	public void focusLost(FocusEvent e)
	{
		char[] pswd = super.getPassword();
		if (!empty && pswd.length == 0)
			super.setText(new String(stars));
		Arrays.fill(pswd, zeroChar);
	}

	/**
	 * Включает/выключает показ вводимых символов в поле.
	 * @param nosecret Если <tt>true</tt>, то вводимые символы отображаются как есть
	 */
	public void setNoSecret(boolean nosecret){
		// An echo character of 0 makes JPasswordField show the typed text as is.
		setEchoChar(nosecret? zeroChar : defaultEchoChar);
	}
}
