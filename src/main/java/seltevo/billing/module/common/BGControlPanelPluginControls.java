package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGIllegalAccessException;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;

/**
 * 
 * Панель для подключения компонтов внешних модулей из плагина.
 * 
 * Для использования необходимо создать внешний модуль, наследующий JPanel + реализующий IPluginControls.
 */
public class BGControlPanelPluginControls extends JPanel
{
	/**
	 * Holds every created control, including those whose beforeAdd returned false. The invoke*
	 * methods therefore also call controls that are not on the panel.
	 */
	private List<IPluginControls> controlList = new ArrayList<IPluginControls>();
	private Component owner;
	
	/**
	 * Интерфейс для внешних модулей.
	 */
	public interface IPluginControls
	{
		/**
		 * Проверка перед выполнением действия.
		 * @param owner Компонент-владелец.
		 * @param args Внешние аргументы.
		 * @return true - действие можно выполнять, false - нет.
		 */
		public boolean beforeAction(Component owner, Object... args);
		
		/**
		 * Действия после нажатия на кнопку.
		 * @param owner Компонент-владелец.
		 * @param args Внешние аргументы.
		 */
		public void doAction(Component owner, Object... args);
		
		/**
		 * Заполнение компонента данными.
		 * @param owner Компонент-владелец.
		 * @param args Внешние аргументы.
		 */
		public void doSetData(Component owner, Object... args);
		
		/**
		 * Вызывается перед добавлением на панель. Если возвращает true, компонент помещается на панель.
		 * @param owner Компонент-владелец.
		 * @param args Внешние аргументы.
		 * @return true - помещать на панель, false - нет.
		 */
		public boolean beforeAdd(Component owner, Object... args);
	}
	
	/**
	 * Для использования класса необходимо создать внешний модуль, наследующий JPanel и реализующий IPluginControls.
	 * @param id ID точки расширения.
	 * @param owner Компонент-владелец.
	 * @param args Передаваемые аргументы компонентов в точке расширения.
	 * @throws Exception если компонент не может быть создан или не является JComponent и IPluginControls.
	 */
	public BGControlPanelPluginControls(String id, Component owner, Object... args) throws Exception
	{
		this.owner = owner;
		setLayout(new GridBagLayout());
		// The row counter advances only for controls actually added, so visible controls stack
		// without empty rows.
		int iter = 0;
		// For each extension registered for point id, every "control" element's class attribute is
		// instantiated through its no-argument constructor.
		for(BGPlugInElement extension : BGPluginManagerClient.getManager().extensionListForPoint(id))
		{
			Element extensionElement = extension.getElement();
			NodeList list = extensionElement.getElementsByTagName("control");
			for(int index = 0; index < list.getLength(); index++)
			{
				Element controlEl = (Element)list.item(index);
				String className = controlEl.getAttribute("class");
				Object comp = null;
				
	    		try
	    		{
	    			comp = Class.forName(className).newInstance();
	    		}
	    		catch (Exception ex)
	    		{
	    			// A BGIllegalAccessException skips just this control. Any other failure aborts
	    			// construction of the whole panel.
	    			if ((ex instanceof BGIllegalAccessException)){
	    				continue;
	    			}
	    			throw new Exception("компонент "+className+" не может быть создан", ex);
	    		}
	    		
	    		// A control must be both a Component and an IPluginControls. This is checked
	    		// before it is recorded in controlList.
	    		if (!(comp instanceof IPluginControls) || !(comp instanceof Component))
	    		{
	    			throw new Exception("компонент "+className+" не JComponent или не IPluginControls");
	    		}
	    		
	    		controlList.add((IPluginControls)comp);
	    		
	    		// The constructor args reach the controls only here, in beforeAdd. Weights of 1.0
	    		// let each added control share extra space.
	    		if(((IPluginControls)comp).beforeAdd(owner, args))
    			{
    				this.add((Component)comp, new GridBagConstraints(0, iter++, 1, 1
    						, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH
    						, new Insets(0, 0, 0, 0), 0, 0));
    			}
			}
		}
	}
	
	/**
	 * Вызов установки данных во всех компонентах.
	 */
	public void invokeSetData()
	{
		for(IPluginControls comp : controlList)
		{
			if (comp instanceof IPluginControls)
			{
				// doSetData receives the owner but no arguments.
				comp.doSetData(this.owner);
			}
		}
	}
	
	/**
	 * Инициализация компонентов BGPanel - init().
	 */
	public void invokeInitBGPanel(JFrame frame, String module, int mid)
	{
		for(IPluginControls comp : controlList)
		{
			// Only controls that are also BGPanel are initialised. Other controls are skipped.
			if (comp instanceof BGPanel)
			{
				BGPanel panelComp = (BGPanel)comp;
				panelComp.init(frame, module, mid);
			}
		}
	}
	
	/**
	 * Действия после нажатия кнопки из-вне.
	 * @param args Аргументы.
	 */
	public void invokeDoAction(Object... args)
	{
		for(IPluginControls comp: controlList)
		{
			if(comp instanceof IPluginControls)
			{
				comp.doAction(this.owner, args);
			}
		}
	}
	
	/**
	 * Проверка перед нажатием кнопки из-вне.
	 * @param args Аргументы.
	 * @return true, если все компоненты разрешили действие.
	 */
	public boolean invokeBeforeAction(Object... args)
	{
		// Returns true for an empty list. Because && short-circuits, controls after the first
		// refusal do not get beforeAction called at all.
		boolean result = true;
		for(IPluginControls comp : controlList)
		{
			if(comp instanceof IPluginControls)
			{
				result = result && comp.beforeAction(this.owner, args);
			}
		}
		return result;
	}
}
