/*
 * Holds the on/off state of a radio cell; BGTableColumn.getValue turns "1" or "true" into an
 * instance that is on.
 */
package seltevo.billing.module.common.table;

/** Value of a radio-button cell. */
public class BGRadio
{
    private boolean selected;

    public BGRadio(boolean selected)
    {
        this.selected = selected;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
}
