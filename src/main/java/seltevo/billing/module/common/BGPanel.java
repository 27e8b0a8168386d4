package seltevo.billing.module.common;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.admin.DialogContractAndDateSelect;
import seltevo.billing.module.admin.DialogContractSelect;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.contract.ContractEditor;
import seltevo.billing.module.contract.ContractPanel;
import seltevo.billing.module.contract.ContractTabbedPane;
import seltevo.help.HelpViewer;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.util.HashSet;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;

/**
 * Базовый класс для панелей модулей.
 */
public class BGPanel extends JPanel implements ActionListener
{
    /** Флаг указывает, был ли вызван метод init() */
    protected boolean init = false;
    /** Флаг указывает, была ли успешно получена информация */
    protected boolean fl = false;
    /** Идентификатор панели */
    protected String id = null;
    /** Фрейм приложения родительский фрейм для всех создаваемых диалоговых окон */
    protected JFrame parentFrame = null;
    /** Родительский диалог, если есть. */
    protected JDialog parentDialog = null;
    /** Настройки клиентского ПО */
    protected ClientSetup setup = null;
    /** Имя модуля */
    protected String module = null;
    /** Идентификатор модуля (может быть -1) */
    protected int mid = -1;
    /** Идентификатор договора, если он есть */
    protected int cid = -1;
    /** Базовое имя файла с текстами локализации */
    protected String rb_name = null;
    /** Описание данных, для которых существует панель. null если не известны. */
    protected Document moduleDoc = null;
    /** Множество объектов, поддерживающих интерфейс Initable. Ленивая инициализация. */
    protected HashSet<Initable> initable = null;
    
    private ClientContext context;

    /** Создаёт новую панель BGPanel. */
    public BGPanel()
    {
        // rb_name must be set before getModuleDoc, because getModuleDoc uses it as the cache key.
        rb_name = ClientUtils.getRBName(this);
        parentFrame = ShellFrame.getFrame();
        setup = ClientSetup.getInstance();
        getModuleDoc(getClass());
    }

    /** Инициализация панели. Метод init может вызываться несколько раз. */
    public void init(JFrame frame, String module, int mid)
    {
        // init may run several times, and every call re-initializes all queued Initable items. The
        // set is never cleared.
        parentFrame = frame;
        this.module = module;
        this.mid = mid;
        if (initable != null)
        {
            for (Initable item : initable) if (item != null) item.init(frame, module, mid);
        }
    }
    
    /** получение описания модуля (с кэшированием в настройках клиента) */
    protected void getModuleDoc(Class<?> clazz)
    {
        // The description is cached in ClientSetup under rb_name, so panels with the same rb_name
        // share one Document. A null result is not cached, so a missing description is looked up
        // again for every new panel.
        moduleDoc = (Document)ClientSetup.getInstance().getObject(rb_name);
        if(moduleDoc == null)
        {
            moduleDoc = ClientUtils.getModuleDoc(clazz);
            if(moduleDoc != null) ClientSetup.getInstance().putObject(rb_name, moduleDoc);
        }
    }

    /** Возвращает фрейм приложения */
    public JFrame getParentFrame()
    {
        return parentFrame;
    }

    /**
     * Возвращает документ для запроса.
     * @param request запрос.
     * @return документ.
     */
    public Document getDocument(Request request)
    {
        return TransferManager.getDocument(request, this);
    }

    /**
     * Возвращает бинарный ответ сервера на запрос.
     * @param request запрос.
     * @return бинарные данные.
     */
    protected byte[] getBytes(Request request)
    {
        return TransferManager.getBytes(request);
    }

    /** Возвращает ответ сервера в виде входящего потока. */
    protected InputStream getInputStream(Request request)
    {
        return TransferManager.getInputStream(request);
    }

    /** Возвращает источник данных для ответа сервера на запрос. */
    protected TransferData.HTTPDataSource getDataSource(Request request)
    {
        return TransferManager.getDataSource(request);
    }

    /** Возвращает ответ сервера в виде строки. */
    protected String getString(Request request)
    {
        return TransferManager.getString(request);
    }

    /** Устанавливет идентификатор параметра. */
    public void setID(String id)
    {
        this.id = id;
    }

    /** Возвращает идентификатор параметра. */
    public String getID()
    {
        return id;
    }

    /** Устанавливет идентификатор договора. */
    public void setContractId(int id)
    {
        this.cid = id;
    }

    /** Возвращает идентификатор договора. */
    public int getContractId()
    {
        return cid;
    }

    /** Метод для получения настроек. */
    public ClientSetup getSetup()
    {
        return setup;
    }

    /** Устанавливет настройки клиента. */
    public void setSetup(ClientSetup setup)
    {
        this.setup = setup;
    }

    /** Возвращает имя модуля. */
    public String getModule()
    {
        return module;
    }

    /** Вызывается при нажатии на кнопку "Обновить". */
    public void setData()
    {
    }

    /** Установка полученого документа. Метод подлежит переопределению. */
    public void setDocument(Document doc)
    {
    }
    
    /**
     * Вывести окно документации, в классе HelpViewer
     * можно указать, какой тэг отобразить при открытии окна.
     * @param openHelp тэг окна
     */
    protected void openHelp(String openHelp)
    {
        final JFrame frame = ShellFrame.getFrame();
        HelpViewer viewer = new HelpViewer(frame, openHelp);
        viewer.setVisible(true);
    }
    
    /** Помещает в указанный список все открытые договоры и их названия.*/
    protected void setOpenContractsToList(JList contract)
    {
        ShellFrame frame = ShellFrame.getFrame();
        ContractTabbedPane tabbedPane = frame.getTabbedPane();
        DefaultListModel model = new DefaultListModel();
        for(int i=0; i<tabbedPane.getComponentCount(); i++)
        {
            BGTabPanel tab = (BGTabPanel)tabbedPane.getComponent(i);
            final String tabID = tab.getTabId();
            // Every tab must be a BGTabPanel with a non-null tab id, or the loop throws. The
            // prefix "contract_" is 9 characters, so "contract_42" gives "42".
            if(tabID.startsWith("contract_"))
            {
                ListItem item = new ListItem(tab.getTabTitle());
                item.setAttribute("id", tabID.substring(9));
                // "id" and "cid" always hold the same contract id.
                item.setAttribute("cid", tabID.substring(9));
                model.addElement(item);
            }
        }
        contract.setModel(model);
    }

    /**
     * Открывает договор по id.
     * @param cid номер договора.
     */
    protected void openContract(int cid)
    {
        // parentFrame must be a ShellFrame, otherwise the cast throws.
        ShellFrame.getFrame().getTabbedPane().addTab(new ContractEditor((ShellFrame) parentFrame, cid));
    }

    /**
     * Открывает договор по id.
     * @param cid номер договора.
     */
    protected void openContract(int cid, String tabClass)
    {
        ContractEditor contractEditor = new ContractEditor((ShellFrame) parentFrame, cid);
        ShellFrame.getFrame().getTabbedPane().addTab(contractEditor);
        contractEditor.chooseTab(tabClass);
    }

    /**
     * Открывает договор по id и устанавливает на него фокус на определенную вкладку.
     * @param cid номер договора.
     * @param tabClass вкладка.
     * @param parameter параметр для вкладки.
     */
    protected void openContract(int cid, String tabClass, Object parameter)
    {
        ContractEditor contractEditor = new ContractEditor((ShellFrame) parentFrame, cid, tabClass);
        // addTab returns the editor actually placed in the pane. When that is not the new
        // instance, the returned editor is used to pick the tab and receive the parameter.
        ContractEditor old = (ContractEditor) ShellFrame.getFrame().getTabbedPane().addTab(contractEditor);
        if (contractEditor != old) {
            contractEditor = old;
        }
        ContractPanel contractPanel = contractEditor.chooseTab(tabClass);
        contractPanel.setParameter(parameter);
    }

    /**
     * Открывает договор значения из таблицы.
     * @param table таблица.
     * @param idCol колонка с идентификатором договора.
     */
    protected void openContract(BGTable table, String idCol)
    {
        // The id must parse to a positive number. Non-numeric text parses to -1 and nothing is
        // opened.
        String id = ClientUtils.getRowID(parentFrame, table, "Выберите договор", idCol);
        if(id != null)
        {
            int cid = Utils.parseInt(id, -1);
            if(cid > 0) openContract(cid);
        }
    }

    /** Создание нового элемента. */
    public void newItem()
    {
        JOptionPane.showMessageDialog(this, "Операция недоступна", "Сообщение", JOptionPane.ERROR_MESSAGE);
    }

    /** Копирование элемента. */
    public void copyItem()
    {
        JOptionPane.showMessageDialog(this, "Операция недоступна", "Сообщение", JOptionPane.ERROR_MESSAGE);
    }

    /** Редактирование элемента. */
    public void editItem()
    {
        JOptionPane.showMessageDialog(this, "Операция недоступна", "Сообщение", JOptionPane.ERROR_MESSAGE);
    }

    /** Удаление элемента. */
    public void deleteItem()
    {
        JOptionPane.showMessageDialog(this, "Операция недоступна", "Сообщение", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Dispatches toolbar commands by action command. Unknown commands are ignored, and "refresh"
     * reloads through setData.
     */
    public void actionPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();
        if ("newItem".equals(actionCommand))
        {
            newItem();
        } else if ("copyItem".equals(actionCommand))
        {
            copyItem();
        } else if ("editItem".equals(actionCommand))
        {
            editItem();
        } else if ("deleteItem".equals(actionCommand))
        {
            deleteItem();
        } else if ("refresh".equals(actionCommand))
        {
            setData();
        }
    }

    /** Если вспомогательные диалоги уже инициализированы, то объект сразу инициализируется, в противном случае добавляется в коллекцию. */
    public void addInitable(Initable item)
    {
        // The item is initialized at once only when frame, setup and module are all set. mid is
        // not checked because -1 is allowed. Otherwise the item waits for the next init call, and
        // adding it twice keeps a single entry.
        if (parentFrame != null && setup != null && module != null)
        {
            item.init(parentFrame, module, mid);
        } else
        {
            if (initable == null) initable = new HashSet<Initable>();
            initable.add(item);
        }
    }

    /** Перенос записи на другой договор. */
    private void transferToContract(String action, String param, String value)
    {
        DialogContractSelect contractSelect = new DialogContractSelect(parentFrame, true, true, String.valueOf(cid));
        contractSelect.setTitle("Выберите договор для переноса");
        if (contractSelect.showDialog()=="ok")
        {
            String cidTo = contractSelect.getSingleId();
            if (Utils.isBlankString(cidTo))
            {
                JOptionPane.showMessageDialog(this, "Не выбран договор", "Ошибка", JOptionPane.ERROR_MESSAGE);
                contractSelect.dispose();
                return;
            }
            // The request is sent against the source contract cid, with the target in cid_to and
            // the row id under the caller's param name.
            Request req = new Request();
            req.setModule(module);
            req.setAction(action);
            req.setModuleID(mid);
            req.setContractID(cid);
            req.setAttribute("cid_to", cidTo);
            req.setAttribute(param, value);

            // The panel is reloaded only when the server reports success.
            if (ClientUtils.checkStatus(this, getDocument(req)))
            {
                setData();
            }
        }
        contractSelect.dispose();
    }

    /** Перенос записи на другой договор с даты. */
    private void wrapToContract(String action, String param, String value)
    {
        DialogContractAndDateSelect contractSelect = new DialogContractAndDateSelect(parentFrame,String.valueOf(cid));
        contractSelect.setTitle("Выберите договор и дату для переноса");
        if (contractSelect.showDialog()=="ok")
        {
            String cidTo = contractSelect.getSingleId();
            String date = contractSelect.getDate();
            // The contract is checked before the date, so only one error is shown at a time.
            if (Utils.isBlankString(cidTo))
            {
                JOptionPane.showMessageDialog(this, "Не выбран договор", "Ошибка", JOptionPane.ERROR_MESSAGE);
                contractSelect.dispose();
                return;
            }
            if (Utils.isBlankString(date))
            {
                JOptionPane.showMessageDialog(this, "Не выбрана дата", "Ошибка", JOptionPane.ERROR_MESSAGE);
                contractSelect.dispose();
                return;
            }
            Request req = new Request();
            req.setModule(module);
            req.setAction(action);
            req.setModuleID(mid);
            req.setContractID(cid);
            req.setAttribute("cid_to", cidTo);
            // The extra from_date attribute is the only difference from transferToContract's
            // request.
            req.setAttribute("from_date", date);
            req.setAttribute(param, value);

            if (ClientUtils.checkStatus(this, getDocument(req)))
            {
                setData();
            }
        }
        contractSelect.dispose();
    }

    /**
     * Создает всплывающее меню для указанной таблицы.
     * @param table таблица для которой создается меню.
     * @return всплывающее меню.
     */
    protected JPopupMenu createPopupMenu(final BGTable table)
    {
        final JPopupMenu result = new JPopupMenu();
        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Only a single right click opens the menu. It is shown at the click point in
                // table coordinates.
                if(SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1)
                {
                    result.show(table, e.getX(), e.getY());
                }
            }
        });
        return result;
    }

    
    
    /**
     * Создает в указанном всплывающем меню пункт "Перенести на другой договор", позволяющий выполнить действие переноса строки.
     * @param popupMenu всплывающее меню, в которое должен быть добавлен пункт.
     * @param table таблица на которой находится строка.
     * @param action действие, ответственное за перенос.
     * @param tableId колонка идентификатора строки таблицы.
     * @param param имя параметра запроса, в котором передается идентификатор строки для переноса.
     */
    protected void initTransferContractPopup(JPopupMenu popupMenu, final BGTable table, final String action, final String tableId, final String param)
    {
        JMenuItem transferItem = new JMenuItem("Перенести на другой договор");
        popupMenu.add(transferItem);
        transferItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A null id means there is no row to transfer, so no dialog is shown.
                String id = ClientUtils.getRowID(table, tableId);
                if(id!=null) transferToContract(action, param, id);
            }
        });
    }

    /**
     * Создает в указанном всплывающем меню пункт "Перенести на другой договор с даты", позволяющий выполнить действие переноса строки c даты.
     * @param popupMenu всплывающее меню, в которое должен быть добавлен пункт.
     * @param table таблица на которой находится строка.
     * @param action действие, ответственное за перенос.
     * @param tableId колонка идентификатора строки таблицы.
     * @param param имя параметра запроса, в котором передается идентификатор строки для переноса.
     */
    protected void initWrapContractPopup(JPopupMenu popupMenu, final BGTable table, final String action, final String tableId, final String param)
    {
        JMenuItem wrapItem = new JMenuItem("Перенести на другой договор с даты");
        popupMenu.add(wrapItem);
        wrapItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String id = ClientUtils.getRowID(table, tableId);
                if(id!=null) wrapToContract(action, param, id);
            }
        });
    }
    
    /**
     * Не возвращает null: при отсутствии контекста у родителей ClientContext создается как новый.
     * @return контекст клиента
     */
    public ClientContext getContext()
    {
        // Lookup order is: cached value, then a context built from this panel's own module, then
        // the nearest AbstractBGUPanel or BGPanel ancestor, then the global ClientContext.get(),
        // and finally a new context. The result is cached, so later changes to module, mid or cid
        // are not reflected.
        if (context != null) return context;
        
        // A panel with its own module never inherits a parent's context.
        if (module != null) return (this.context = new ClientContext(module, mid, cid, rb_name, moduleDoc));
        
        Container parent = this;
        
        while((parent = parent.getParent()) != null)
        {
            if (parent instanceof AbstractBGUPanel) return (this.context = (ClientContext)((AbstractBGUPanel)parent).getContext());
            if (parent instanceof BGPanel) return (this.context = ((BGPanel)parent).getContext()); 
        }
        
        this.context = ClientContext.get();
        
        if(this.context == null)
        {
            this.context = new ClientContext(module, mid, cid, rb_name, moduleDoc);
        }
        
        return context;
    }
}
