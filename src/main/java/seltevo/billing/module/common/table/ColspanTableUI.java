package seltevo.billing.module.common.table;

import javax.swing.plaf.basic.BasicTableUI;

/** Table UI of BGTable; spanned rows are drawn as ordinary rows. */
public class ColspanTableUI extends BasicTableUI
{
    public ColspanTableUI(BGTable table)
    {
    }
}
