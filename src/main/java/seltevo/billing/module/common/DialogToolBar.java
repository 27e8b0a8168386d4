/*
 * Toolbar that keeps a map of named buttons and shows a chosen subset of them in a chosen order.
 * addButton(name, img, tip) and setDefaultButtons only fill the map. setToolBar then clears the
 * bar and adds the named buttons and separators. Clicks on mapped buttons reach actionPerformed,
 * which makes the toolbar the event source and passes the event to the one listener set by
 * setActionListener or setDefaultButtons.
 */
package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

import ru.seltevo.common.Utils;

public class DialogToolBar extends JToolBar implements ActionListener
{
	/**
	 * Buttons keyed by action command; a button here stays hidden until setToolBar names it.
	 * setButtons swaps in the caller's map, so later addButton calls write into that map.
	 */
	private Map<String, ToolBarButton> buttons=new HashMap<String, ToolBarButton>();
	/**
	 * Must be set before any mapped button is clicked, because actionPerformed calls it directly.
	 */
	private ActionListener actionListener=null;

	public static String NEW_ITEM="newItem";
	public static String COPY_ITEM="copyItem";
	public static String EDIT_ITEM="editItem";
	public static String DELETE_ITEM="deleteItem";
	public static String UP_ITEM="upItem";
	public static String DOWN_ITEM="downItem";
	public static String REFRESH="refresh";
	public static String PROPERTIES="properties";
	public static String REPORT="report";
	public static String FILTER="filter";
	public static String SPLIT2="split2";
	public static String SPLIT3="split3";
	public static String IMPORT="import";
	public static String EXPORT="export";

	public static String SEPARATOR="separator";

	public DialogToolBar()
	{
		super();
		setOpaque(false);
		setBorder(null);
	}

	/**
	 * Установка пользовательского набора кнопок
	 * @param buttons набор кнопок
	 */
	public void setButtons(Map<String, ToolBarButton> buttons)
	{
		this.buttons=buttons;
	}

	public void setActionListener(ActionListener actionListener)
	{
		this.actionListener=actionListener;
	}

	/**
	 * Установка набора кнопок по умолчанию
	 * @param actionListener - обработчик событий элементов меню
	 */
	public void setDefaultButtons(ActionListener actionListener)
	{
		this.actionListener=actionListener;

		// Only registers the fourteen buttons; call setToolBar afterwards to show them.
		addButton(NEW_ITEM, "/img/item_add.gif", "Новый элемент");
		addButton(COPY_ITEM, "/img/item_copy.gif", "Копировать элемент");
		addButton(EDIT_ITEM, "/img/item_edit.gif", "Редактировать элемент");
		addButton(DELETE_ITEM, "/img/item_delete.gif", "Удалить элемент");
		addButton(UP_ITEM, "/img/item_up.gif", "Переместить вверх на одну строку");
		addButton(DOWN_ITEM, "/img/item_down.gif", "Переместить вниз на одну строку");
		addButton(REFRESH, "/img/refresh.gif", "Обновить");
		addButton(PROPERTIES, "/img/item_properties.gif", "Свойства");
		addButton(REPORT, "/img/report.gif", "Отчет");
		addButton(FILTER, "/img/filter.gif", "Фильтр");
		addButton(SPLIT2, "/img/split2.gif", "Разбить на два поддиапазона");
		addButton(SPLIT3, "/img/split3.gif", "Разбить на три поддиапазона");
		addButton(IMPORT, "/img/import.png", "Импорт");
		addButton(EXPORT, "/img/export.png", "Экспорт");
	}

	/**
	 * Добавление кнопки к набору кнопок
	 * @param name команда кнопки
	 * @param img иконка
	 * @param tipText описание кнопки
	 */
	public void addButton(String name, String img, String tipText)
	{
		ToolBarButton button=new ToolBarButton(name, img, tipText);
		// The toolbar listens itself so it can change the event source before forwarding. Reusing
		// a command replaces the earlier entry.
		button.addActionListener(this);
		buttons.put(button.getActionCommand(), button);
	}

	/**
	 * Adds the button straight onto the bar, outside the map. A later setToolBar therefore removes
	 * it, and it cannot be shown again by name. Its clicks go to the Action, not to
	 * actionListener.
	 */
	public JButton addButton(Action action)
	{
		ToolBarButton button = new ToolBarButton(action);
		// Falls back to the action's Name value when the action gave no tooltip.
		if(Utils.isEmptyString(button.getToolTipText()))
		{
			button.setToolTipText((String) action.getValue("Name"));
		}
		button.setHideActionText(true);
		add(button);

		return button;
	}

	/**
	 * Установка конфигурации ToolBar
	 * @param data названия кнопок ToolBar (порядок и набор)
	 */
	public void setToolBar(List<String> data)
	{
		// Clearing comes first, so a null or empty list leaves an empty bar. Example: [newItem,
		// separator, refresh, xyz] shows two buttons around a separator and skips the unmapped
		// xyz.
		this.removeAll();

		if(data == null || data.size() == 0)
		{
			return;
		}

		for (String buttonName: data)
		{
			add(buttonName);
		}

		this.repaint();
	}

	/**
	 * Установка конфигурации ToolBar
	 * @param data названия кнопок ToolBar (порядок и набор)
	 */
	public void setToolBar(String[] data)
	{
		this.removeAll();

		if(data == null || data.length == 0)
		{
			return;
		}

		for (String buttonName : data)
		{
			add(buttonName);
		}

		this.repaint();
	}

	/**
	 * Установка элемента ToolBar
	 * @param buttonName команда элемента
	 */
	private void add(String buttonName)
	{
		if(buttonName == null)
		{
			return;
		}

		if(SEPARATOR.equals(buttonName))
		{
			this.addSeparator();
		}
		else if (buttons.containsKey(buttonName))
		{
			ToolBarButton button = buttons.get(buttonName);
			this.add(button);
		}
	}

	/**
	 * Установка состояний элеентов меню
	 * @param buttonsEnabled - состояния объектов
	 */
	public void setButtonsEnabled(Map<String, ?> buttonsEnabled)
	{
		if(buttonsEnabled == null || buttonsEnabled.size() == 0)
			return;

		// An "all" key overrides every other key. Its Boolean value goes only to buttons now on
		// the bar, and the method returns without repainting.
		if(buttonsEnabled.containsKey("all"))
		{
			Boolean enabled = (Boolean) buttonsEnabled.get("all");
			for (int i = 0; i < this.getComponentCount(); i++)
			{
				Component comp = this.getComponent(i);
				if(comp instanceof ToolBarButton)
					comp.setEnabled(enabled);
			}

			return;
		}

		// Each key that names a mapped button sets it, shown or not. Values must be Boolean, and
		// unknown keys are skipped.
		for (String buttonName : buttonsEnabled.keySet())
		{
			if(buttons.containsKey(buttonName))
			{
				Boolean enabled= (Boolean) buttonsEnabled.get(buttonName);
				ToolBarButton button= buttons.get(buttonName);
				button.setEnabled(enabled.booleanValue());
			}
		}

		this.repaint();
	}

	//this method enables and disables the buttons (same behaviour)
	public void setEnabled(boolean enabled)
	{
		// Only ToolBarButton children change; separators and the toolbar's own enabled flag stay
		// as they are.
		for(int i=0;i<this.getComponentCount();i++)
		{
			Component comp=this.getComponent(i);
			if(comp instanceof ToolBarButton)
				comp.setEnabled(enabled);
		}
	}


	public void actionPerformed(ActionEvent e)
	{
		// Listeners see the toolbar as source; the action command still tells which button was
		// clicked.
		e.setSource(this);
		actionListener.actionPerformed(e);
	}

    public void compact()
    {
        // Touches only buttons already on the bar, so call it after setToolBar or
        // addButton(Action).
        putClientProperty("JToolBar.isRollover", Boolean.TRUE);

        for (int i = 0; i < getComponentCount(); i++)
        {
            Component component = getComponentAtIndex(i);
            // убираем отступы
            if (component instanceof AbstractButton)
            {
                AbstractButton abstractbutton = (AbstractButton)component;
                if (abstractbutton.getIcon() != null)
                {
                    abstractbutton.setMargin(new Insets(0, 0, 0, 0));
                    abstractbutton.setRequestFocusEnabled(false);
                }
            }
        }
    }
}
