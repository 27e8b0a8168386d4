/*
 * Text area that wraps long lines at word boundaries, with a 3-pixel margin on every side.
 */
package seltevo.billing.module.common;

import java.awt.Insets;

import javax.swing.JTextArea;

public class BGTextArea extends JTextArea
{
    public BGTextArea()
    {
        super();

        this.setWrapStyleWord(true);
        this.setLineWrap(true);
        this.setMargin(new Insets(3,3,3,3));
    }
}
