package seltevo.billing.module.common;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;

import ru.seltevo.common.client.LookAndFeelUtils;

/**
 * JButton позволяющий устанавливать preferredSize в соответствии с заданным количеством символов.
 */
public class BGButton extends JButton
{
	private static final long serialVersionUID = 5941019639590333721L;

	private int columnWidth = 0;
	private int columns = 0;

	public BGButton()
	{
		super();
	}

	public BGButton(String text)
	{
		super(text);
	}

	public BGButton(String text, String actionCommand)
	{
		super(text);
		setActionCommand(actionCommand);
	}

	public BGButton(String text, String actionCommand, ActionListener actionListener)
	{
		super(text);
		setActionCommand(actionCommand);
		addActionListener(actionListener);
	}

	public BGButton(Action a)
	{
		super(a);
	}

	@Override
    public Dimension getPreferredSize()
    {
        Dimension size = super.getPreferredSize();

        // With columns set, width = columns × width of 'm' + left and right insets. For example,
        // 10 × 8 + 14 + 14 = 108.
        if (columns > 0)
        {
        	Insets insets = getInsets();
            size.width = columns * getColumnWidth() + insets.left + insets.right;
        }

        // The height always comes from the look-and-feel setting, whatever the text or font.
        size.height = LookAndFeelUtils.BUTTON_HEIGHT.get();

        return size;
    }

	@Override
	public Dimension getMinimumSize()
	{
		// This uses the parent's preferred size, so the minimum width is the natural text width,
		// not the column width.
		Dimension size = super.getPreferredSize();

		size.height = LookAndFeelUtils.BUTTON_HEIGHT.get();

		return size;
	}

    /**
     * Returns the width of a character/column
     */
    private int getColumnWidth()
    {
        // The width is measured once and cached, so a later setFont does not change it.
        if (columnWidth == 0)
        {
            FontMetrics fontMetrics = getFontMetrics(getFont());
            columnWidth = fontMetrics.charWidth('m');
        }

        return columnWidth;
    }

    /**
     * Returns the number of columns used to calculate the preferred width of the button.
     */
    public final int getColumns()
    {
        return columns;
    }

    /**
     * Sets the number of columns used to calculate the preferred width of the button.
     */
    public final void setColumns(int columns)
    {
        // Negative values and repeats of the current value are ignored.
        if (columns < 0 || this.columns == columns)
            return;

        this.columns = columns;
        // This marks the layout stale so the new preferred width is picked up.
        invalidate();
    }
}
