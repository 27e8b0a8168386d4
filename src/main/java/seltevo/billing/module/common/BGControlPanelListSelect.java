/*
 * A checkbox list panel: a JList whose ListItem entries carry their own checked flag, drawn by
 * CheckListCellRenderer, with an optional row of buttons that check all, clear or invert every
 * item. The check state lives in the items, not in the JList selection model, so every reader and
 * setter walks the DefaultListModel and asks or changes each item. Callers fill the model with
 * ListItem objects and read or set the checked ids as a comma-separated string or as a bit mask.
 * They can listen for the "itemChange" property change, which key presses, clicks and the button
 * actions fire. In single-selection mode the button row is hidden and checking an item unchecks
 * the others.
 */
package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

import ru.seltevo.common.Utils;

public class BGControlPanelListSelect extends JPanel
{
    private JButton buttonInvertSelect = new JButton();
    private JButton buttonClearSelect = new JButton();
    private JButton buttonAllSelect = new JButton();
    /**
     * Mirrors the visibility of jPanel1 so isButtonPanelVisible can report it.
     */
    private boolean buttonPanelVisible = true;
    private JPanel jPanel1 = new JPanel(new GridBagLayout());
    private JList list = new JList();
    /**
     * Top inset in pixels above the scroll pane; jbInit reads it, so it only takes effect if it is
     * set before jbInit runs.
     */
    private int top = 0;

    public BGControlPanelListSelect()
    {
        this(false, 0);
    }

    public BGControlPanelListSelect(boolean singleSelection)
    {
        this(singleSelection, 0);
    }

    public BGControlPanelListSelect(int top)
    {
        this(false, top);
    }

    /**
     * Every other constructor delegates here; singleSelection decides which CheckListener variant
     * is attached and whether the button row is shown.
     */
    public BGControlPanelListSelect(boolean singleSelection, int top)
    {
        super();

        // Must be stored before jbInit, which reads it for the scroll pane inset.
        this.top = top;

        // A failure while building the layout is only printed, and construction carries on.
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The model must stay a DefaultListModel of ListItem, because every reader below casts to
        // both.
        this.list.setModel(new DefaultListModel());
        this.list.setCellRenderer(new CheckListCellRenderer());
        // Only the JList highlight is single; which items are checked is tracked by each ListItem,
        // not by this selection model.
        this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Выбор элемента кликом по чекбоксу
        if(singleSelection) {
            // The listener's own handling runs first through super, then "itemChange" is fired;
            // old and new values differ, so PropertyChangeSupport always delivers the event.
            new CheckListener(this.list) {
                public void keyPressed(KeyEvent keyEvent) {
                    super.keyPressed(keyEvent);
                    firePropertyChange("itemChange", "1", "2");
                }

                public void mouseClicked(MouseEvent e) {
                    super.mouseClicked(e);
                    firePropertyChange("itemChange", "1", "2");
                }

                // Keeps at most one item checked: checking an unchecked item first clears all of
                // them (which itself repaints and fires "itemChange") and then inverts it, while
                // clicking the checked item only unchecks it and leaves none checked. Index -1 or
                // a disabled list does nothing.
                protected void doCheck(int index) {
                    if (index > -1 && list.isEnabled()) {
                        ListItem item = (ListItem) list.getModel().getElementAt(index);
                        // Если элемент не выбран, значит выбрали
                        if (!item.isSelected()) {
                            // Сбрасываем все выбранные элементы, чтобы остался только один
                            setListItemSelected(false);
                        }
                        item.invertSelected();
                        list.repaint();
                    }
                }
            };

            // Hidden because check-all and invert would leave several items checked.
            this.setButtonPanelVisible(false);
        }
        else {
            // The multi-select variant keeps CheckListener's own toggling and only adds the
            // "itemChange" notification.
            new CheckListener(this.list) {
                public void keyPressed(KeyEvent keyEvent) {
                    super.keyPressed(keyEvent);
                    firePropertyChange("itemChange", "1", "2");
                }

                public void mouseClicked(MouseEvent e) {
                    super.mouseClicked(e);
                    firePropertyChange("itemChange", "1", "2");
                }
            };
        }
    }

    /**
     * Row 0 holds the list in a scroll pane that takes all extra space; row 1 holds the button
     * row, which stretches only horizontally.
     */
    private void jbInit() throws Exception {
        this.setLayout(new GridBagLayout());

        buttonAllSelect.setActionCommand("all");
        buttonAllSelect.setMargin(new Insets(2, 2, 2, 2));
        buttonAllSelect.setText("Все");
        buttonAllSelect.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                buttonAllSelect_actionPerformed(e);
            }
        }
        );
        buttonClearSelect.setActionCommand("clear");
        buttonClearSelect.setMargin(new Insets(2, 2, 2, 2));
        buttonClearSelect.setText("Сброс");
        buttonClearSelect.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                buttonClearSelect_actionPerformed(e);
            }
        }
        );
        buttonInvertSelect.setMargin(new Insets(2, 2, 2, 2));
        buttonInvertSelect.setText("Инверт.");
        buttonInvertSelect.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                buttonInvertSelect_actionPerformed(e);
            }
        }
        );
        // The buttons sit left to right in columns 0 to 2, with a 5-pixel gap after each of the
        // first two.
        jPanel1.add(buttonAllSelect, new GridBagConstraints(0, 0, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
            0, 0, 0, 5), 0, 0));
        jPanel1.add(buttonClearSelect, new GridBagConstraints(1, 0, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
            0, 0, 0, 5), 0, 0
        ));
        jPanel1.add(buttonInvertSelect, new GridBagConstraints(2, 0, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
            0, 0, 0, 0), 0, 0));
        this.add(
            new JScrollPane(list),
            new GridBagConstraints(
                0,
                0,
                1,
                1,
                1.0,
                1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(top, 5, 5, 5),
                0,
                0
            )
        );
        this.add(jPanel1,
            new GridBagConstraints(
                0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0
            )
        );
    }

    /**
     * Gives every item the same flag, repaints and fires "itemChange"; the check-all and clear
     * buttons and single-selection checking use it. An empty model still fires the event.
     */
    public void setListItemSelected(boolean selected)
    {
        DefaultListModel model = (DefaultListModel) list.getModel();
        for(int i=0; i<model.getSize(); i++)
        {
            ((ListItem)model.getElementAt(i)).setSelected(selected);
        }
        list.repaint();
        firePropertyChange("itemChange", "1", "2");
    }

    /**
     * Flips each item on its own, so with three items of which one is checked, two end up checked.
     */
    private void buttonInvertSelect_actionPerformed(ActionEvent e)
    {
        DefaultListModel model = (DefaultListModel) list.getModel();
        for(int i=0; i<model.getSize(); i++)
        {
            ((ListItem)model.getElementAt(i)).invertSelected();
        }
        list.repaint();
        firePropertyChange("itemChange", "1", "2");
    }

    private void buttonClearSelect_actionPerformed(ActionEvent e)
    {
        setListItemSelected(false);
    }

    private void buttonAllSelect_actionPerformed(ActionEvent e)
    {
        setListItemSelected(true);
    }

    public JList getList()
    {
        return list;
    }

    /**
     * The readers and setters here consult whatever list is stored; it must also hold a
     * DefaultListModel of ListItem.
     */
    public void setList(JList list)
    {
        this.list = list;
    }

    /**
     * Joins the id attributes of checked items with ", " in model order: checked ids 5 and 7 give
     * "5, 7", and with none checked the result is an empty string.
     */
    public String getListValues()
    {
        String value = "";
        DefaultListModel model = ((DefaultListModel)this.list.getModel());
        for (int i = 0; i < model.getSize(); i++)
        {
            ListItem item = (ListItem)model.elementAt(i);

            if (item.isSelected())
            {
                value += (value.length() == 0 ? "" : ", ") + item.getAttribute("id");
            }
        }
        return value;
    }

    /**
     * The same join over every item, whatever its check state.
     */
    public String getAllListValues()
    {
        String value = "";
        DefaultListModel model = ((DefaultListModel)this.list.getModel());
        for (int i = 0; i < model.getSize(); i++)
        {
            ListItem item = (ListItem)model.elementAt(i);
            value += (value.length() == 0 ? "" : ", ") + item.getAttribute("id");
        }
        return value;
    }

    /**
     * Packs the checked items into a bit mask with each id used as a bit index: checked ids "0"
     * and "3" give 1 + 8 = 9. The catch skips an id that is not a number.
     */
    public long getValue()
    {
        long f = 0;
        DefaultListModel model = ((DefaultListModel)this.list.getModel());
        for (int i = 0; i < model.getSize(); i++)
        {
            ListItem item = (ListItem)model.elementAt(i);

            if (item.isSelected())
            {
                try {
                    // id is the bit position
                    f += (1L << (int) Long.parseLong((String) item.getAttribute("id")));
                }
                catch(Exception ex) {
                    // skip
                }
            }
        }
        return f;
    }

    /**
     * Checks exactly the items whose id appears in the list Utils.toList builds from values and
     * unchecks all others, without firing "itemChange". Ids are compared as strings, so their text
     * must match getAttribute("id") exactly.
     */
    public void setListValues(String values)
    {
        List<String> valuesList = Utils.toList(values);
        DefaultListModel model = ((DefaultListModel)this.list.getModel());
        for (int i = 0; i < model.getSize(); i++)
        {
            ListItem item = (ListItem)model.elementAt(i);
            item.setSelected(valuesList.indexOf((String)item.getAttribute("id")) >= 0);
        }
        // The repaint is skipped while the panel is not visible.
        if (isVisible())
        {
            this.list.repaint();
        }
    }

    public void setButtonPanelVisible(boolean buttonPanelVisible)
    {
        this.buttonPanelVisible = buttonPanelVisible;
        jPanel1.setVisible(buttonPanelVisible);
    }

    public boolean isButtonPanelVisible()
    {
        return buttonPanelVisible;
    }

    public void setTitledBorder1(TitledBorder titledBorder1)
    {
        setBorder(titledBorder1);
    }

    /**
     * Switches the three buttons and the list together; a disabled list also stops
     * single-selection checking through the isEnabled test in doCheck.
     */
    public void setEnabled(boolean b)
    {
        buttonAllSelect.setEnabled(b);
        buttonClearSelect.setEnabled(b);
        buttonInvertSelect.setEnabled(b);
        list.setEnabled(b);
    }
}
