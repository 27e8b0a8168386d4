/*
 * Titled border that pads a title with one space on each side, so " Name " is shown for "Name"; a
 * null title becomes empty, and setTitleName ignores null.
 */
package seltevo.billing.module.common;

import javax.swing.border.TitledBorder;

public class BGTitleBorder extends TitledBorder
{
    public BGTitleBorder()
    {
        super("");
    }

    public BGTitleBorder(String title)
    {
        super("");
        if(title == null) setTitle("");
        else setTitleName(title);
    }

    public void setTitleName(String titleName)
    {
        if(titleName != null)
        {
            if(!titleName.startsWith(" ")) titleName = ' '+titleName;
            if(!titleName.endsWith(" ")) titleName = titleName + ' ';
            setTitle(titleName);
        }
    }
}
