package ru.seltevo.common.client;

import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Combo box of items that have an int id (a public getId()), selectable by that id.
 */
public class BGUComboBox<T> extends JComboBox<T>
{
    private final Class<T> clazz;

    public BGUComboBox(Class<T> clazz)
    {
        this.clazz = clazz;
    }

    public void setData(List<T> data)
    {
        setModel(new DefaultComboBoxModel<T>(new java.util.Vector<T>(data)));
    }

    /** Selects the item with this id; nothing is selected when there is none. */
    public void setSelectedItem(int id)
    {
        for (int i = 0; i < getItemCount(); i++)
        {
            try
            {
                if (((Integer) clazz.getMethod("getId").invoke(getItemAt(i))).intValue() == id)
                {
                    setSelectedIndex(i);
                    return;
                }
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
        setSelectedIndex(-1);
    }
}
