/*
 * Toggle button whose minimum and preferred sizes both keep the superclass's preferred width but
 * take their height from LookAndFeelUtils.BUTTON_HEIGHT. The constructors pass their arguments
 * straight to JToggleButton.
 */
package seltevo.billing.module.common;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;

import ru.seltevo.common.client.LookAndFeelUtils;

public class BGToggleButton extends JToggleButton
{
    public BGToggleButton()
    {
        super();
    }

    public BGToggleButton(Action a)
    {
        super(a);
    }

    public BGToggleButton(String text, boolean selected)
    {
        super(text, selected);
    }

    public BGToggleButton(String text, Icon icon, boolean selected)
    {
        super(text, icon, selected);
    }

    public BGToggleButton(String text)
    {
        super(text);
    }

    @Override
    public Dimension getMinimumSize()
    {
        // The minimum size starts from the preferred size, so layouts that honour minimum sizes
        // never make the button narrower than its preferred width.
        Dimension d = super.getPreferredSize();
        d.height = LookAndFeelUtils.BUTTON_HEIGHT.get();
        return d;
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        d.height = LookAndFeelUtils.BUTTON_HEIGHT.get();
        return d;
    }
}
