/*
 * Builds a Swing table whose columns come either from a resource bundle or from a column list in
 * an XML module description with titles from a bundle, then fills rows from DOM elements, StAX
 * readers or maps. A nested model marks rows that span all columns, keeps those marks aligned when
 * rows are removed or moved, and picks a column class from each descriptor. The header popup
 * stretches columns to the viewport, and stores, resets and restores widths, view order and hidden
 * columns through server requests. Those layouts are cached in static maps shared by every
 * instance and keyed by module name plus table id. The order that matters is: constructor, a
 * setHeader call to build columns, then init, which a BGPanel ancestor or the header code triggers
 * and which only completes once columns exist.
 */
package seltevo.billing.module.common.table;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.common.XMLStreamResolver;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.Initable;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.contract.ContractPanel;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginClient;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;

/**
 * Исходный класс - BGTable, в качестве аргументов получает XML модуль, на основе
 * которого идет формирование заголовка и описание поведения каждой ячейки таблицы
 */

public class BGTable extends JTable implements Initable 
{       
    /**
     * Layout caches shared by all tables, keyed by module name concatenated with table id. Widths
     * and positions are in view order, with positions holding the model index shown at each view
     * slot; visibility flags are indexed by model column. An empty widths array means the key was
     * already looked up with no stored layout, or was reset, so init neither asks the server nor
     * restores anything.
     */
    private static Map<String, int[]> tableWidths = new HashMap<String, int[]>();
    private static Map<String, int[]> tablePositions = new HashMap<String, int[]>();
    private static Map<String, boolean[]> tableVisibility = new HashMap<String, boolean[]>();

    /**
     * Last viewport width acted on; starting at Integer.MIN_VALUE makes the first viewport change
     * always recompute the column widths.
     */
    private int parentWidth = Integer.MIN_VALUE;
    /**
     * Gate for columnWidthsByTableWidth: while false, stretching to the viewport does nothing and
     * the method just returns true.
     */
    private boolean setColumnWidth = false;
    
    /**
     * Runs when the table gets a native peer, so the ancestor chain is already in place for the
     * walk below.
     */
    public void addNotify()
    {
        super.addNotify();

        // поиск родительского компонента
        Component parent = this;
        // Climbs until it reaches a ServiceConfigTabbedPanel or a ContractPanel; if neither is an
        // ancestor the loop ends with null, the instanceof test below fails and no menu is built.
        while((parent = parent.getParent()) != null && !(parent instanceof ServiceConfigTabbedPanel) && !(parent instanceof ContractPanel))
            ;
        
        if(!(parent instanceof JComponent))
            return;
        
        // создает общий контекстно меню
        if(getName() != null)
            BGSwingUtilites.buildPopupMenu(this, (JComponent) parent, getName() + ".");
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
    }
   
    /**
     * Column descriptors in model order: entry i describes model column i, and BGTableModel reads
     * it for the column class and editability, so this list and the model column count must stay
     * in step.
     */
    protected List<BGTableColumn> columns = new ArrayList<BGTableColumn>();
    protected DefaultTableModel tableModel = null;
    /**
     * Same object as tableModel after setNewTableModel; addRow marks spanned rows only while the
     * two references are identical.
     */
    protected SpannedRowModel spannedRowModel = null;
    protected ResourceBundle resourceBundle = null;
    protected Document doc = null;
    protected String tableId = null;
    /**
     * Module name set by init; together with tableId it forms the key of the static layout caches.
     */
    protected String module = null;
    protected JFrame parentFrame = null;
    /**
     * Initialisation state: 0 means init has not been called, 1 means init was called before any
     * columns existed and tryInit must finish it, 2 means the header menu and stored layout have
     * been applied and further init calls return at once.
     */
    protected int inited;
    
    /**
     * Auto-resize is off, so column widths come only from preferred widths, which
     * columnWidthsByTableWidth stretches to fill the viewport.
     */
    public BGTable(){
        super();
        setAutoResizeMode(AUTO_RESIZE_OFF);
        
        addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                // Until init has run, every parent change looks for the nearest BGPanel above the
                // new parent and registers this table with it as an Initable, so that panel can
                // later call init with the frame and module.
                if(inited == 0 && (e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) > 0){
                    Component comp = e.getChangedParent();
                    while(comp != null && !(comp instanceof BGPanel))
                        comp = comp.getParent();
                    
                    if(comp != null)
                        ((BGPanel)comp).addInitable(BGTable.this);
                }

                // Only reacts when this table itself is placed straight into a viewport, as
                // happens when it is wrapped in a JScrollPane.
                if(e.getID() == HierarchyEvent.HIERARCHY_CHANGED
                        && (e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) > 0
                        && e.getChanged() == BGTable.this
                        && e.getChangedParent() instanceof JViewport)
                {
                    Container cont = getParent();
                    
                    final JViewport viewport = (JViewport)cont;
                    
                    if(viewport != null)
                    {
                        cont = viewport.getParent();
                        
                        // With the vertical scrollbar always shown, the viewport width does not
                        // change when rows start to overflow, so the listener below is not
                        // triggered by row count alone.
                        if(cont instanceof JScrollPane)
                        {
                            ((JScrollPane)cont).setVerticalScrollBarPolicy(
                                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
                        }
                        
                        viewport.addChangeListener(new ChangeListener() {
                            public void stateChanged(ChangeEvent e) {
                                // Viewport change events also fire on scrolling; comparing widths
                                // limits the recalculation to real width changes.
                                if(parentWidth != viewport.getWidth())
                                {
                                    parentWidth = viewport.getWidth();                                                            
                                    columnWidthsByTableWidth();
                                }
                            }                                
                        });
                    }
                }
            }            
        });
        
        setColumnWidth = true;
        // Creating the model here means tableModel and spannedRowModel are set as soon as the
        // constructor returns, before any header is configured.
        setNewTableModel();
    }

    /**
     * метод вызывается для настройки столбцов таблицы
     * 
     * @param col
     *            - номер столбца
     * @param title
     *            - заголовок
     * @param w1
     *            - минимальная ширина
     * @param w2
     *            - предпочтительная ширина
     * @param w3
     *            - максимальная ширина
     */
    protected void setColumnProperties(int col, String title, int w1, int w2,
            int w3) {
        if (col <= getColumnModel().getColumnCount()) {
            TableColumn tableColumn = getColumnModel().getColumn(col);
            tableColumn.setHeaderValue(title);

            // A negative value leaves that limit as it was: with w1 = -1, w2 = 120 and w3 = -1
            // only the preferred width becomes 120.
            if (w1 > -1)
                tableColumn.setMinWidth(w1);
            if (w2 > -1)
                tableColumn.setPreferredWidth(w2);
            if (w3 > -1)
                tableColumn.setMaxWidth(w3);
        }
    }
    
    protected void setColumnProperties(int col, BGTableColumn tc){
        if (col <= getColumnModel().getColumnCount()) {
            TableColumn tableColumn = getColumnModel().getColumn(col);
            tableColumn.setHeaderValue(tc.getTitle());
            // Storing the descriptor as the column identifier lets saveColumnProperties get back
            // to it from the TableColumn to read the width saved in slot 3.
            tableColumn.setIdentifier(tc);
            if (tc.getColumnsWidth()[0] > -1)
                tableColumn.setMinWidth(tc.getColumnsWidth()[0]);
            if (tc.getColumnsWidth()[1] > -1)
                tableColumn.setPreferredWidth(tc.getColumnsWidth()[1]);
            if (tc.getColumnsWidth()[2] > -1)
                tableColumn.setMaxWidth(tc.getColumnsWidth()[2]);
        }
    }

    public void addRow(Vector<?> rowData) {
        if (tableModel != null)
            tableModel.addRow(rowData);
    }

    public void insertRow(int row, Vector<?> rowData) {
        // Only positions inside the current rows are accepted; row equal to the row count, the
        // append position, is ignored, so appending needs addRow.
        if (row > -1 && tableModel != null && row < tableModel.getRowCount())
            tableModel.insertRow(row, rowData);
    }

    /**
     * Удаляет все строки таблицы
     */

    public void removeRows() {
        if(tableModel != null) {
            // BGTableModel clears all rows with one event and also drops the spanned-row marks;
            // any other model is emptied one row at a time from the top.
            if (tableModel instanceof BGTableModel)
                 ((BGTableModel)tableModel).removeRows();
            else 
                while(tableModel.getRowCount() > 0)
                    tableModel.removeRow(0);
        }
    }

    /**
     * Удаляет заданную строку из таблицы
     * 
     * @param row
     *            - номер строки в пределах существующих строк таблицы
     */
     
    public void removeRow(int row) {
        // Indices outside the current rows are ignored; tableModel must be non-null here.
        if(row > -1 && row < tableModel.getRowCount()) 
            tableModel.removeRow(row);
        
        this.revalidate();        
    }

    /**
     * функция конвертирует строковое значение к виду <code>Double</code>
     * 
     * @param s - строка с записью цифрового значения
     * @return <code>Double</code> цифровое представление строки, в случае
     *         ошибок или отсутствия данных - 0.00
     */
    
    protected Double getSumma(String s)
    {
        // Null or unparseable input yields 0.0: "12.5" gives 12.5, while "abc" and "12,5" both
        // fail parsing and give 0.0.
        Double summa = new Double(0.0);
        
        try {
            summa = new Double(s);
    	} catch(Exception e) {}
	
    	return summa;
    }

    public DefaultTableModel getBGTableModel() {
        return tableModel;
    }

    /**
     * Getting header from properties file (baseName - is filename )
     * 
     * @param baseName
     * @param table_id
     */
    
    public void setHeader(String baseName, String table_id) {
        if(baseName == null || table_id == null)
            return;

        // Keys read below have the form table.<id>.selection and table.<id>.column.<i>.<name>.
        tableId = table_id;
        ResourceBundle rb = ResourceBundle.getBundle(baseName);
        if (rb == null)
            return;

        // A fresh model drops any rows and columns of the previous one before columns are added.
        setNewTableModel();
    
        String valueString;
        String fieldPrefix;
        
        try {
            // The value is one of the ListSelectionModel mode numbers; a missing key or a
            // non-number falls back to multiple-interval selection.
            String selection = rb.getString("table." + table_id + ".selection");
            setSelectionMode(Integer.parseInt(selection));
        } catch (Exception e) {
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }
            
        // Columns must be numbered without gaps from 0: the loop stops at the first index that has
        // no title, so a missing column 2 hides columns 3 and up.
        for (int i = 0;; i++) {
            fieldPrefix = "table." + table_id + ".column." + i + ".";
            String title = getValue(rb, fieldPrefix, "title", null);
            if(title == null)
                break;
                
            int[] w = { -1, -1, -1, -1};
            String w1 = null;
            String w2 = null;
            String w3 = null;
            
            // Widths come either as one "min,preferred,max" value, such as "40,120,300", or as
            // separate w1, w2 and w3 keys; a part that is absent or not a number becomes -1,
            // meaning unset.
            valueString = getValue(rb, fieldPrefix, "width", null);
            if(valueString != null)
            {
                StringTokenizer st = new StringTokenizer(valueString, ",");
                if(st.hasMoreTokens())
                    w1 = st.nextToken().trim();
                if(st.hasMoreTokens())
                    w2 = st.nextToken().trim();
                if(st.hasMoreTokens())
                    w3 = st.nextToken().trim();
            }
            else
            {
                w1 = getValue(rb, fieldPrefix, "w1", w1);
                w2 = getValue(rb, fieldPrefix, "w2", w2);
                w3 = getValue(rb, fieldPrefix, "w3", w3);
            }
                
            w[0] = Utils.parseInt(w1, -1);
            // Slot 3 keeps a copy of the preferred width; saveColumnProperties stores it for a
            // hidden column whose current width is zero.
            w[3] = w[1] = Utils.parseInt(w2, -1);
            w[2] = Utils.parseInt(w3, -1);
     
            String editableValue = getValue(rb, fieldPrefix, "editable", "0");
            String className = getValue(rb, fieldPrefix, "class", "");

            // Columns built from a bundle get ids f0, f1 and so on, which addRow also uses as the
            // attribute names to read.
            BGTableColumn column = BGTableColumn.getInstance("f"+i, title, w, false, className);
            // Only the exact value "yes" makes a column editable; the default "0" and any other
            // value leave it read-only.
            column.setEditable(editableValue.equals("yes"));
            columns.add(column);
        }
        // Setting the column count makes the table recreate its TableColumns, so titles and widths
        // are applied afterwards.
        tableModel.setColumnCount(columns.size());
        
        for(int i=0; i<columns.size(); i++)
        {
            BGTableColumn tc = columns.get(i);
            setColumnProperties(i, tc);
        }
        // If init was called before this header existed, this is where the popup menu and the
        // stored layout get applied.
        tryInit();
        resizeAndRepaint();
    }
    
    private String getValue(ResourceBundle rb, String prefix, String key, String defaultValue)
    {
        // A missing key throws in ResourceBundle.getString; the catch turns that into the default.
        String result = defaultValue;
        try {
            result = rb.getString(prefix + key);
        }catch(Exception e){
        }
        return result;
    }

    public void setHeader(String baseName, Document doc, String table_id)
    {
        ResourceBundle rb = null;
        if(baseName == null)
            return;

        rb = ResourceBundle.getBundle(baseName);
        if(rb == null || doc == null || table_id == null)
            return;
        
        this.doc = doc;
                
        Element table = null;
        // Selects the table element with the given id under module/tables in the module document.
        String path = "/module/tables/table[@id='"+table_id+"']";
    
        try {
            // A failed lookup leaves table null, and the overload called next returns without
            // changing anything.
            table = XMLUtils.selectElement(doc, path);
        }catch(Exception e){}
        
        setHeader(rb, table, table_id);
    }
    

    /**
     * Getting header from doc
     * 
     * @param rb
     * @param table_id
     */

    public void setHeader(ResourceBundle rb, Element table, String table_id)
    {
        if(rb == null || table == null || table_id == null)
            return;

        // The new model must exist before the private setHeader builds a row sorter on it.
        setNewTableModel();
        
        try {
            // getAttribute returns an empty string when the attribute is absent, which fails
            // parsing and selects multiple-interval selection.
            setSelectionMode(Integer.parseInt(table.getAttribute("selection")));
        } catch (Exception e) {
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }
        
        // getElementsByTagName returns every descendant named column in document order, and that
        // order becomes the model column order.
        setHeader(rb, table.getElementsByTagName("column"), table_id);
    }
    
    
    /**
     * Sorter bound to the model current at the last XML setHeader; the header click handler in
     * setSorting reinstalls and drives it.
     */
    protected TableRowSorter<DefaultTableModel> rowSorter = null;
    
    /**
     * Установка заголовка сортировочной таблицы
     * 
     * @param rb
     * @param list
     * @param table_id
     */
    
    private void setHeader(ResourceBundle rb, NodeList list, String table_id)
    {
        // Built on the model that setNewTableModel just created, so the sorter and the table see
        // the same data.
        rowSorter = new TableRowSorter<DefaultTableModel>(tableModel);
        setRowSorter(rowSorter);
        
        tableId = table_id;
        columns.clear();
        for (int i = 0; i < list.getLength() ; i++) {
            Element columnElement = (Element) list.item(i);
            
            String id = XMLUtils.getAttribute(columnElement, "id", null);
                        
            String title = "";
            
            try
            {
                // Titles are looked up by column id, not by position; a missing key shows "?" as
                // the title.
                title = rb.getString("table." + table_id + ".column." + 
                        id + ".title");
            }
            catch(Exception ex)
            {
                title = "?";
            }
            
            
            String width = null;
            String w1 = null;
            String w2 = null;
            String w3 = null;

            // Unlike the bundle path, XML columns take widths only from one "min,preferred,max"
            // attribute; missing parts stay -1 and the preferred width is copied into slot 3 as
            // well.
            width = XMLUtils.getAttribute(columnElement, "width", null);
            if (width != null) {
                StringTokenizer st = new StringTokenizer(width, ",");
                if(st.hasMoreTokens())
                    w1 = st.nextToken().trim();
                if(st.hasMoreTokens())
                    w2 = st.nextToken().trim();
                if(st.hasMoreTokens())
                    w3 = st.nextToken().trim();
            }
            
            int[] w = new int[4];
            w[0] = Utils.parseInt(w1, -1);
            w[3] = w[1] = Utils.parseInt(w2, -1);
            w[2] = Utils.parseInt(w3, -1);
            
            String editableValue = XMLUtils.getAttribute(columnElement, "editable", "no");
            String className = XMLUtils.getAttribute(columnElement, "class", "");

            BGTableColumn column = BGTableColumn.getInstance(id, title, w, false, className);
            column.setEditable(editableValue.equals("yes"));
            columns.add(column);
        }

        tableModel.setColumnCount(columns.size());
        
        for(int i=0; i<columns.size(); i++)
        {
            BGTableColumn tc = columns.get(i);
            setColumnProperties(i, tc);
        }
        
        // Sorting is configured only after the columns exist, because it addresses sorter columns
        // and header renderers by index.
        setSorting(list);
        tryInit();
        resizeAndRepaint();
    }

    /**
     * Click state for the header sorting cycle, shared by all clicks on this table's header.
     */
    protected int  sortClicks     = 0;
    protected int  lastClickedColumn = -1;

    /**
     * настройка сортировки
     */
    
    protected void setSorting(NodeList list)
    {
        if(rowSorter == null)
            return;
        
        for(int i = 0; i < list.getLength(); i++)
        {
            Element columnElement = (Element) list.item(i);
            
            String type = XMLUtils.getAttribute(columnElement, "sorttype", null);
            // A column without a sorttype attribute cannot be sorted; one with it gets the
            // comparator for its type and a bold header renderer.
            if(type == null)
                rowSorter.setSortable(i, false);
            else
            {
                rowSorter.setComparator(i, getComparator(type));
                
                SortTableHeaderRenderer renderer = new SortTableHeaderRenderer();
                renderer.setFont(tableHeader.getFont().deriveFont(Font.BOLD));
                tableHeader.getColumnModel().getColumn(i).setHeaderRenderer(renderer);
            }
        }
        
        final BGTable self = this;
        
        // Each call adds one more listener to the header; this method runs once per XML setHeader
        // call.
        tableHeader.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                try
                {
                    int column = tableHeader.columnAtPoint(e.getPoint());
                    // A click outside any column gives index -1, which the sorter rejects with an
                    // exception that the catch below swallows.
                    if(!rowSorter.isSortable(column))
                        return;
                    
                    
                    // Clicking a new column resets the counter to -1 and toggles the sort; after
                    // the increment below the counter is 0. Further clicks on the same column: the
                    // next one only moves it to 1, the one after clears all sort keys and moves it
                    // to 2, and the next sets an ascending key and goes back to 0.
                    if(lastClickedColumn == -1 || lastClickedColumn != column)
                    {
                        sortClicks = -1;
                        
                        self.setRowSorter(rowSorter);
                        rowSorter.toggleSortOrder(column);
                    }
                    lastClickedColumn = column;
                    
                    if(sortClicks == 2)
                    {
                        RowSorter.SortKey sk = new RowSorter.SortKey(column, SortOrder.ASCENDING);
                        List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>(1);
                        sortKeys.add(sk);
                        rowSorter.setSortKeys(sortKeys);
                        sortClicks = 0;
                        return;
                    }
                    else if(sortClicks == 1)
                    {
                        rowSorter.setSortKeys(null);
                    }
                    sortClicks++;
                }
                catch(Exception ex)
                {
                    
                }
            }
        });
    }
    
    /**
     * Returns a comparator for the values held in the model, which are compared as strings except
     * for the boolean type; an unknown or null type returns null, which leaves the sorter's
     * default comparator in place.
     */
    protected Comparator<?> getComparator(String type)
    {
        Comparator<?> comparator = null;
        
        if("string".equals(type))
            comparator = new Comparator<String>()
            {
                public int compare(String o1, String o2)
                {
                    return o1.compareTo(o2);
                }
            };
        else if("integer".equals(type))
            comparator = new Comparator<String>()
            {
                public int compare(String o1, String o2)
                {
                    Integer i1 = null;
                    Integer i2 = null;
                    try
                    {
                        i1 = Integer.valueOf(o1);
                        i2 = Integer.valueOf(o2);
                    }
                    catch(Exception ex)
                    {
                        
                    }
                    
                    // A value that does not parse as an integer sorts after one that does:
                    // comparing "x" with "5" returns 1 and "5" with "x" returns -1.
                    if(i1 == null)
                        return 1;
                    if(i2 == null)
                        return -1;
                    
                    return i1.compareTo(i2);
                }
            };
        else if("float".equals(type))
            comparator = new Comparator<String>()
            {
                public int compare(String o1, String o2)
                {
                    Double d1 = null;
                    Double d2 = null;
                    try
                    {
                        // For example "1.5" against "2" compares as 1.5 and 2.0 and returns a
                        // negative number; a failed parse sends the unparsed side after the other.
                        d1 = Double.valueOf(o1);
                        d2 = Double.valueOf(o2);
                    }
                    catch(Exception ex)
                    {
                        if(d1 == null)
                            return 1;
                        if(d2 == null)
                            return -1;
                    }
                    
                    return d1.compareTo(d2);
                }
            };
        else if("date".equals(type))
            comparator = new Comparator<String>()
            {
                public int compare(String o1, String o2)
                {
                    // Values are day.month.year strings; when parseDate gives null for a value,
                    // that value sorts after the other.
                    Date date1 = TimeUtils.parseDate(o1, "dd.MM.yyyy");
                    Date date2 = TimeUtils.parseDate(o2, "dd.MM.yyyy");
                    
                    if(date1 == null)
                        return 1;
                    if(date2 == null)
                        return -1;
                    
                    return date1.compareTo(date2);
                }
            };
        else if("datetime".equals(type))
            comparator = new Comparator<String>()
            {
                public int compare(String o1, String o2)
                {
                    try
                    {
                        Date date1 = TimeUtils.parseDate(o1, "dd.MM.yyyy HH:mm:ss");
                        Date date2 = TimeUtils.parseDate(o2, "dd.MM.yyyy HH:mm:ss");
                        
                        if(date1 == null)
                            return 1;
                        if(date2 == null)
                            return -1;
                        
                        return date1.compareTo(date2);
                    }
                    catch(Exception ex)
                    {
                    }
                    return 0;
                }
            };
        else if("period".equals(type))
            comparator = new Comparator<String>()
            {
                public int compare(String o1, String o2)
                {
                    try
                    {
                        // A period is two day.month.year dates separated by one or more hyphens
                        // with optional spaces; rows are ordered by the begin date, then by the
                        // end date when the begins are equal, and values without a match sort
                        // last.
                        String regex = "(\\d{2}\\.\\d{2}\\.\\d{4})\\s*-{1,}\\s*(\\d{2}\\.\\d{2}\\.\\d{4})";
                        Matcher m1 = Pattern.compile(regex).matcher(o1);
                        Date begin1 = null;
                        Date end1 = null;
                        if(m1.find())
                        {
                            begin1 = TimeUtils.parseDate(m1.group(1), "dd.MM.yyyy");
                            end1 = TimeUtils.parseDate(m1.group(2), "dd.MM.yyyy");
                        }
                        
                        Matcher m2 = Pattern.compile(regex).matcher(o2);
                        Date begin2 = null;
                        Date end2 = null;
                        if(m2.find())
                        {
                            begin2 = TimeUtils.parseDate(m2.group(1), "dd.MM.yyyy");
                            end2 = TimeUtils.parseDate(m2.group(2), "dd.MM.yyyy");
                        }
                        
                        if(begin1 == null)
                            return 1;
                        if(begin2 == null)
                            return -1;
                        
                        int result = begin1.compareTo(begin2);
                        if(result != 0)
                            return result;
                        
                        if(end1 == null)
                            return 1;
                        if(end2 == null)
                            return -1;
                        
                        result = end1.compareTo(end2);
                        return result;
                    }
                    catch(Exception ex)
                    {
                    }
                    return 0;
                }
            };
        else if("boolean".equals(type))
            comparator = new Comparator<Boolean>()
            {
                public int compare(Boolean o1, Boolean o2)
                {
                    // Boolean.compareTo places false before true.
                    return o1.compareTo(o2);
                }
            };
        
        return comparator;
    }    

    /**
     * Convenience form that builds a descriptor with no column class and appends it as the last
     * column.
     */
    public void addColumn(String id, String title, int w[], boolean editable)
    {
        BGTableColumn column = BGTableColumn.getInstance(
                id, title, w, false, "");
        column.setEditable(editable);
        
        addColumn(column);
    }
    
    public void addColumn(BGTableColumn column)
    {
        columns.add(column);
        // Adding a TableColumn and then setting the model column count to the view count makes the
        // table rebuild all its columns, which drops earlier titles and widths; the loop below
        // therefore reapplies every descriptor, not only the new one.
        addColumn(new TableColumn());
        
        int count = getColumnCount();
        tableModel.setColumnCount(count);
        
        for(int i=0; i<columns.size(); i++)
        {
            BGTableColumn tc = columns.get(i);
            setColumnProperties(i, tc);
        }
    }
    
    public void removeColumns()
    {
        // Zero model columns and an empty descriptor list keep the two in step for a later
        // setHeader or addColumn.
        tableModel.setColumnCount(0);
        columns.clear();
    }
    
    public void updateData(Node node)
    {
        // A null node or one without children returns before clearing, so the current rows stay.
        if (node == null || !node.hasChildNodes())
            return;
        Node data = null;
        NodeList list = node.getChildNodes();
        for(int i=0; i < list.getLength(); i++)
        {
            Node childNode = list.item(i);
            String childNodeName = childNode.getNodeName();
            // When several children are named data, the last one wins because the loop keeps
            // overwriting data.
            if (childNodeName != null && "data".equals(childNodeName))
                data = childNode;
        }
        
        // Rows are cleared even when no data child exists, leaving the table empty in that case.
        removeRows();
        
        if (tableModel == null || data == null || !data.hasChildNodes())
            return;
        
        list = data.getChildNodes();
        for(int i=0; i<list.getLength(); i++)
        {
            Node item = list.item(i);
            // Text and whitespace nodes and elements without attributes are skipped; each
            // remaining element becomes one row.
            if (item.getNodeType() == Node.ELEMENT_NODE && item.hasAttributes())
                addRow((Element)item);
        }
    }

    /**
     * Resolver parameter for streaming rows: its startDocument hook clears the rows, and each
     * element the resolver hands over for the path is added as a row from the reader's attributes.
     */
    public XMLStreamResolver.XMLStreamResolverParam newXMLStreamResolverParam(final String path)
    {
        return new XMLStreamResolver.XMLStreamResolverParam(path,
                new XMLStreamResolver()
                {
                    @Override
                    public void resolveElement(XMLStreamReader r)
                    {
                        addRow(r);
                    }
                })
        {
            @Override
            protected void startDocument()
            {
                removeRows();
            }
        };
    }

    public void addRow(Element item)
    {
        // Builds one value per descriptor in model order from the element's attributes, so
        // attributes without a column are ignored.
        int columnCount = columns.size();
        Vector<Object> rowData = new Vector<Object>();
        for(int k = 0; k < columnCount; k++)
        {
            BGTableColumn column = columns.get(k);
            String id = String.valueOf(column.getId());
            String value = item.getAttribute(id);
            
            // DOM returns an empty string for a missing attribute, so an empty value falls back to
            // the id with an "f" prefix: a column with id 3 reads attribute "3", then "f3".
            if(value.length() == 0)
                value = item.getAttribute("f" + id);
            
            // The descriptor's getValue turns the attribute string into the object stored in the
            // cell.
            rowData.addElement(column.getValue(value));
        }
        tableModel.addRow(rowData);
        
        // A non-empty colspan attribute marks the row just appended, whose index is the row count
        // minus one.
        if(spannedRowModel == tableModel && !"".equals(item.getAttribute("colspan")))
            spannedRowModel.setSpannedRow(tableModel.getRowCount() - 1);
    }
    
    /**
     * The reader must be on a start element, since attribute access is only defined there in StAX.
     */
    public void addRow(XMLStreamReader r)
    {
        int columnCount = columns.size();
        Vector<Object> rowData = new Vector<Object>();
        for(int k = 0; k < columnCount; k++)
        {
            BGTableColumn column = columns.get(k);
            String id = String.valueOf(column.getId());
            String value = r.getAttributeValue(null, id);
            
            // StAX gives null for a missing attribute, so here the "f" fallback is triggered by
            // null rather than by an empty string.
            if(value == null)
                value = r.getAttributeValue(null, "f" + id);
            
            rowData.addElement(column.getValue(value));
        }
        tableModel.addRow(rowData);
        
        if(spannedRowModel == tableModel && Utils.notEmptyString(r.getAttributeValue(null, "colspan")))
            spannedRowModel.setSpannedRow(tableModel.getRowCount() - 1);
    }
    
    /**
     * Values are looked up by column id only, with no "f" prefix fallback, and must be strings or
     * null because of the cast; any non-null colspan entry marks the row as spanned.
     */
    public void addRow(Map<String, ?> map)
    {
        int columnCount = columns.size();
        Vector<Object> rowData = new Vector<Object>();
        for(int k = 0; k < columnCount; k++)
        {
            BGTableColumn column = columns.get(k);
            
            rowData.addElement(column.getValue((String)map.get(column.getId())));
        }
        tableModel.addRow(rowData);
        
        if(spannedRowModel == tableModel && map.get("colspan") != null)
            spannedRowModel.setSpannedRow(tableModel.getRowCount() - 1);
    }
    
    /**
     * Inner class so it can read the outer table's descriptor list; it adds per-column class and
     * editability plus a set of spanned row indices.
     */
    public final class BGTableModel extends DefaultTableModel implements SpannedRowModel
    {
        /**
         * Model row indices of rows marked as spanned; every method that removes or moves rows
         * must keep these indices aligned with the data.
         */
        private final HashSet<Integer> colspanSet = new HashSet<Integer>();
        
        @Override
        public Class<?> getColumnClass(int col) { 
            // The declared class chooses the renderer and editor, such as the BGRadio, Button and
            // BGColorCell ones registered in setNewTableModel; an empty class name keeps the
            // default, and an unknown one is printed and also keeps the default.
            Class<?> clazz = super.getColumnClass(col);                         
            if(col < columns.size())
            {
                try
                {
                    String cl = (columns.get(col)).getColumnsClass();
                    if(!"".equals(cl))            
                        clazz = Class.forName(cl);
                }
                catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                }
            }            
            return clazz;
        }        
        
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            boolean edit = false;
            
            // Model columns beyond the descriptor list are never editable.
            if(columnIndex < columns.size())
            {               
                edit = columns.get(columnIndex).isEditable();
            }
            
            return edit;
        } 
        
        public void setSpannedRow(int row)
        {
            colspanSet.add(row);
        }
        
        public boolean isSpannedRow(int row)
        {
            return colspanSet.contains(row);
        }
        
        public boolean isSpannedRowExists()
        {
            if(colspanSet.size() > 0)
                return true;
            
            return false;
        }
        
        public void removeRow(int row)
        {
            super.removeRow(row);
            // Example: with marks {2, 5, 6}, removing row 2 drops mark 2, then shifts 5 to 4 and 6
            // to 5, giving {4, 5}.
            colspanSet.remove(row);
            // Marks above the removed row are shifted down by one. A copy is iterated because the
            // set changes inside the loop, in ascending order so that a mark moved down never
            // lands on a mark that is still to be moved.
            for(Integer i: new TreeSet<Integer>(colspanSet))
            {
                if(i > row)
                {
                    colspanSet.remove(i);
                    colspanSet.add(i - 1);
                }
            }
        }
        
        public void moveRow(int start, int end, int to)
        {
            super.moveRow(start,  end, to);
            // Marks follow their rows: the moved block starts at to, and the rows it passed over
            // shift by the block's length the other way.
            HashSet<Integer> moved = new HashSet<Integer>();
            // Example moving rows 1 to 2 to position 3 in five rows: data becomes rows 0, 3, 4, 1,
            // 2, so a mark on row 1 moves to 3 and marks on rows 3 and 4 move to 1 and 2.
            for(Integer i: colspanSet)
            {
                if(i >= start && i <= end)
                    moved.add(i - start + to);
                else if(i >= to && i < start)
                    moved.add(i + end - start + 1);
                else if(i > end && i <= end + to - start)
                    moved.add(i - (end - start + 1));
                else
                    moved.add(i);
            }
            colspanSet.clear();
            colspanSet.addAll(moved);
        }
        
        public void removeRows()
        {
            // An empty model fires no event; otherwise the data vector is replaced by an empty one
            // and a single deletion event covers rows 0 to the old last row.
            int lastRow = getRowCount() - 1;
            if(lastRow >= 0)
            {
                dataVector = new Vector<Vector>();
                colspanSet.clear();
                fireTableRowsDeleted(0, lastRow);
            }
        }        
    }
    
    /**
     * Spanned-row access used by addRow; BGTableModel is the implementation installed by
     * setNewTableModel.
     */
    public interface SpannedRowModel
    {
        public void setSpannedRow(int row);
        public boolean isSpannedRow(int row);
        public boolean isSpannedRowExists();
    }
    
    /**
     * Replaces the model and everything tied to it; the column-spanning UI and the class-based
     * renderers and editors are installed again with each new model.
     */
    protected void setNewTableModel()
    {
        BGTableModel tableModel = new BGTableModel();
        this.tableModel = tableModel;
        setModel(this.tableModel);
        
        // Points the spanned-row reference at the same object as tableModel so addRow's identity
        // check passes.
        this.spannedRowModel = tableModel;
        
        setUI(new ColspanTableUI(this));
        
        setDefaultRenderer(BGRadio.class, new RadioTableCellRenderer());
        setDefaultEditor(BGRadio.class, new RadioTableCellEditor());
        setDefaultRenderer(Button.class, new ButtonTableCellRenderer());
        setDefaultEditor(Button.class, new ButtonTableCellEditor());
        // Color cells show the cell's color as background and its text in place of the value's
        // string form; the value must be a BGColorCell.
        setDefaultRenderer(BGColorCell.class, new DefaultTableCellRenderer(){
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column)
            {
                Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if(comp instanceof JLabel){
                    comp.setBackground(((BGColorCell)value).getColor());
                    ((JLabel)comp).setText(((BGColorCell)value).getText());
                }
                return comp;
            }
         });
    }
    
    /**
     * метод для сбора элементов первого столбца, бежит по строкам по номеру столбца 2, если получает
     * <i>true</i>, то забиает значение первых колонок, по которым фильтрует данные
     * 
     * @param col_1 - первый столбцец
     * @param col_2 - по чекбоксу отслеживает нужные строки
     * @return результат - первые колонки помечанные в таблице
     */
    
    public String getValues(int col_1, int col_2)
    {
        String values = "";
        
        for(int i = 0; i < getRowCount(); i++)
        {
            String id = (String)getBGTableModel().getValueAt(i, col_1);
            Boolean b = (Boolean)getBGTableModel().getValueAt(i, col_2);
            if(b)
                values += id + ",";
        }
        return values;
    }

    /**
     * Returns the col_1 value of the first row whose radio in col_2 is selected, using view
     * indices; an empty string means no radio is selected.
     */
    public String getRadioValue(int col_1, int col_2)
    {
        String value = "";
        
        for(int i = 0; i < getRowCount(); i++)
        {
            String id = (String)getValueAt(i, col_1);
            BGRadio cellValue = (BGRadio)getValueAt(i, col_2);
            if(cellValue.isSelected()){
                value = id;
                break;
            }
        }
        return value;
    }

    /**
     * Selects the radio in each row whose row id parses to selectValue and deselects the others;
     * rows whose id does not parse to a non-negative number are left as they are.
     */
    public void setRadioValue(int column, int selectValue)
    {
        for(int i = 0; i < getRowCount(); i++)
        {
            int id = Utils.parseInt(getRowID(i, null), -1);
            if(id >= 0){
	            Object obj = getBGTableModel().getValueAt(i, column);
	            if(obj instanceof BGRadio)
	                ((BGRadio)obj).setSelected(id == selectValue);
            }
        }
        revalidate();
    }
    
    public String getColumnValueString(int row, String columnName)
    {
        return (String)(getColumnValue(row, columnName));
    }
    
    /**
     * Matches a column by id, by title or by its position as a string, taking the first column
     * that matches; the row is a model index read straight from the data vector, and no match
     * returns null.
     */
    public Object getColumnValue(int row, String columnName)
    {
        Object result = null;
        
        BGTableColumn column = null;
        
        for(int i=0, size=columns.size(); i<size; i++)
        {
            column = columns.get(i);
            if(column.getId().equals(columnName) || column.getTitle().equals(columnName) || String.valueOf(i).equals(columnName))
            {
                Vector<?> rowData = (Vector<?>)tableModel.getDataVector().get(row);
                result = rowData.get(i);
                break;
            }
        }

        return result;
    }
    
    public Map<String,Object> getColumnValueMap(int row)
    {
        Map<String,Object> result = new HashMap<String, Object>();
        Vector<?> rowData = (Vector<?>)tableModel.getDataVector().get(row);
        for(int i=0; i < columns.size(); i++)
        {
            BGTableColumn column = columns.get(i);
            result.put(column.getId(), rowData.get(i));
        }
        return result;
    }
    
    /**
     * Here the last matching column wins because the loop does not stop; returns the first model
     * row whose value equals columnValue, or Integer.MIN_VALUE when none does.
     */
    public int findColumnValue(String columnName, Object columnValue)
    {
        int colNum = -1;
        for(int i=0; i < columns.size(); i++)
        {
            BGTableColumn column = columns.get(i);
            if(column.getId().equals(columnName) || column.getTitle().equals(columnName) || String.valueOf(i).equals(columnName))
                colNum = i;
        }
        for(int row = 0; row < tableModel.getRowCount(); row++)
        {
            Object obj = tableModel.getValueAt(row, colNum);
            if(obj.equals(columnValue))
                return row;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Uses the same id, title or position matching as getColumnValue; with no match nothing is
     * written.
     */
    public void setColumnValue(int row, String columnName, Object value)
    {
        BGTableColumn column = null;

        for(int i=0, size=columns.size(); i<size; i++)
        {
            column = columns.get(i);
            if(column.getId().equals(columnName) || column.getTitle().equals(columnName) || String.valueOf(i).equals(columnName))
            {
                tableModel.setValueAt(value, row, i);
                break;
            }
        }
    }
    
    /**
     * Tries the given column, then a column called "id", then "ID", then "0", which also matches
     * column position 0; a bundle table with ids f0, f1 therefore falls through to its first
     * column.
     */
    public String getRowID(int row, String columnName)
    {
        String sValue = null;
        if(columnName != null)
            sValue = getColumnValueString(row, columnName);
        if(sValue == null)
            sValue = getColumnValueString(row, "id");
        if(sValue == null)
            sValue = getColumnValueString(row, "ID");
        if(sValue == null)
            sValue = getColumnValueString(row, "0");
        
        return sValue;
    }
    
    /**
     * Spreads the width the viewport has left over the preferred widths evenly across the columns,
     * without taking any past its maximum. Example: viewport 500, columns preferred 100 and 150
     * with maxima 120 and unlimited leave 250; the first column gets a share of 125 but has room
     * for 20, so it becomes 120, and the second takes the remaining 230 and becomes 380.
     */
    public final boolean columnWidthsByTableWidth()
    {
        Container cont = getParent();
        if(cont instanceof JViewport && setColumnWidth){
            JViewport viewport = (JViewport)cont;
            
            int delta = viewport.getWidth();
            
            // Returns false only for a negative viewport width; every other path returns true.
            if(delta < 0)
                return false;
            
            Vector<TableColumn> cols = new Vector<TableColumn>();
            
            for(int i = 0; i < getColumnCount(); i++)
            {
                TableColumn tableColumn = getColumnModel().getColumn(i);
                
                delta -= tableColumn.getPreferredWidth();
                cols.add(tableColumn);
            }
            
            // распределяем свободную ширину между столбцами, не превышая их максимальной ширины
            while(delta > 1 && cols.size() != 0)
            {
                int i = 0;
                while(i < cols.size())
                {
                    // Each share is the remaining width divided by the columns not yet visited in
                    // this pass, so leftover from columns that hit their maximum goes to the later
                    // ones.
                    int share = delta / (cols.size() - i);
                    
                    TableColumn tableColumn = cols.elementAt(i);
                    int w = tableColumn.getPreferredWidth();
                    int max = tableColumn.getMaxWidth();
                    int room = max - w;
                    
                    if(room == 0)
                    {
                        cols.removeElementAt(i);
                    }
                    else if(room > share)
                    {
                        tableColumn.setPreferredWidth(w + share);
                        delta -= share;
                        i++;
                    }
                    else
                    {
                        tableColumn.setPreferredWidth(max);
                        cols.removeElementAt(i);
                        delta -= room;
                    }
                }
            }
            
            return true;
        }
        return true;
    }    
   
    /**
     * Returns the live descriptor list, so changes made through it affect the model's column
     * classes and editability.
     */
    public List<BGTableColumn> getColumns()
    {
        return columns;
    }
    
    /**
     * Sets each column's preferred width to the widest of its header and its cells, plus 4,
     * clamped to 50 to 200: a header of 30 and a widest cell of 70 give 74, and a header of 20
     * with no rows gives 50.
     */
    public void columnWidthsByContent ()
    {
        Enumeration<TableColumn> columnList = getColumnModel ().getColumns ();
        while (columnList.hasMoreElements ())
        {
            TableColumn column = columnList.nextElement ();
            TableCellRenderer renderer = column.getHeaderRenderer ();
            
            if (renderer == null)
                renderer = getTableHeader ().getDefaultRenderer ();
            
            int index = convertColumnIndexToView (column.getModelIndex ());

            Component comp
              = renderer.getTableCellRendererComponent (
                  this, column.getHeaderValue (), false, false, 0, index);

            int width = comp.getPreferredSize ().width;
            if (getRowCount () > 0)
                renderer = getCellRenderer (0, index);
            
            for (int r=0; r < getRowCount (); r++)
            {
            	comp = renderer.getTableCellRendererComponent (this, 
                        getValueAt (r, index), false, false, r, index);
                
                width = Math.max (width, comp.getPreferredSize ().width);
            }
            width += 4;
            if (width < 50) 
                width = 50;
            else if (width > 200) 
                width = 200;
            column.setPreferredWidth (width);
        }
    }
    
    /**
     * Finishes an init that arrived before any columns existed, with the frame and module it
     * stored.
     */
    private void tryInit() {
        if(inited == 1){
            init(parentFrame, module, 0);
        }            
    }    
    
    @Override
    public void init(final JFrame parentFrame, String moduleName, int mid) {
        if(inited == 2)
            return;
        this.parentFrame = parentFrame;
        this.module = moduleName;
        // Set before the column check, so an early call is remembered as state 1 and completed by
        // tryInit after setHeader.
        this.inited = 1;
        
        if(columns.size() == 0)
            return;
         
        try {                                
            // Always true here because the state was just set to 1; it moves to 2 so later calls
            // return at the top.
            if(inited < 2)
                inited = 2;
            else
                return;
            ActionListener listener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if("extend".equals(e.getActionCommand()))
                    {
                        setColumnWidth = true;
                        columnWidthsByTableWidth();                    
                    }
                    else if("store".equals(e.getActionCommand()))
                    {
                        saveColumnProperties();
                    }
                    else if("visibility".equals(e.getActionCommand()))
                    {
                        configureVisibility();
                    }
                    else if("reset".equals(e.getActionCommand()))
                    {
                        // Resetting asks for confirmation first because it also clears the layout
                        // stored on the server for this table.
                        if (JOptionPane.showConfirmDialog(parentFrame,
                                "Сбросить расположение?", "Подтверждение",
                                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                        {
                            resetColumnProperties();
                        }
                    }
                }
            };
            
            final JPopupMenu menu = new JPopupMenu();
            JMenuItem item = new JMenuItem("<< Расширить >>");
            item.setActionCommand("extend");
            item.addActionListener(listener);
            menu.add(item);

            menu.addSeparator();
            item = new JMenuItem("Запомнить расположение");
            item.setActionCommand("store");
            item.addActionListener(listener);
            menu.add(item);

            item = new JMenuItem("Видимость столбцов...");
            item.setActionCommand("visibility");
            item.addActionListener(listener);
            menu.add(item);

            item = new JMenuItem("Сбросить расположение");
            item.setActionCommand("reset");
            item.addActionListener(listener);
            menu.add(item);
            
            // The built-in menu opens on a right click in the header, shown at the click point
            // relative to the table.
            getTableHeader().addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    if (SwingUtilities.isRightMouseButton(e)) 
                    {
                        menu.show(BGTable.this, e.getX(), e.getY());
                    }
                }
            });
            
            Element extensionElement;
            NodeList popupitemList;
            BGPluginClient plugin;
            String actionCommand;
            String actionListener;
            String title;
            JMenuItem menuItemPlugin;
                
            // Plugins add items for this table when their extension element names this module and
            // table id; each popupitem needs a title, an action command and a listener class with
            // a no-argument constructor.
            List<BGPlugInElement> plugInElements = BGPluginManagerClient.getManager().extensionListForPoint("seltevo.billing.module.common.table.BGTable");            
            for (BGPlugInElement extension : plugInElements)
            {
                try
                {
                    extensionElement = extension.getElement();
                    
                    String module = XMLUtils.getAttribute(extensionElement, "module", null);  
                    String tableid = XMLUtils.getAttribute(extensionElement, "tableid", null);
                                
                    if(module == null || tableid == null ||
                        !module.equals(getModule()) || !tableid.equals(getTableId()))
                            continue;
                    
                    plugin = (BGPluginClient) extension.getPlugin();
                    popupitemList = extensionElement.getElementsByTagName("popupitem");
                    
                    for(int index = 0; index < popupitemList.getLength(); index ++)
                    { 
                        Element popupitemElement = (Element)popupitemList.item(index);
                        actionCommand = XMLUtils.getAttribute(popupitemElement, "ActionCommand", null);
                        actionListener  = XMLUtils.getAttribute(popupitemElement, "ActionListener", null);
                        title  = XMLUtils.getAttribute(popupitemElement, "title", null);
                        
                        if(actionCommand != null && actionListener != null && title != null)
                        {
                            menuItemPlugin = new JMenuItem(plugin.getResourceString(title));
                            menuItemPlugin.setActionCommand(actionCommand);
                            menuItemPlugin.addActionListener((ActionListener)Class.forName(actionListener).newInstance());
                            // Plugin items go into the table's own popup menu, not the header
                            // menu, and an item whose action command is already there is not added
                            // again.
                            addPopupMenuIfNotExists(getPopupMenu(), menuItemPlugin);
                        }
                    }
                }
                catch (Exception ex)
                {
                    // A failing extension is printed and skipped, so the remaining extensions are
                    // still processed.
                    ex.printStackTrace();
                }
            }
            
            int[] widths = tableWidths.get(this.module + tableId);
            int[] positions = tablePositions.get(this.module + tableId);
            boolean[] hiddens = tableVisibility.get(this.module + tableId);
            
            // An empty cached widths array means this key has no stored layout, so nothing is
            // requested or applied.
            if(widths != null && widths.length <= 0)
                return;
            
            // Only on a cache miss does the server get asked; its table_param attributes width,
            // positions and hiddens hold number lists, and a non-zero hiddens entry marks a hidden
            // column.
            if(widths == null)
            {
                Request request = new Request();
                request.setAction("BGTable");
                request.setModule("admin");
                request.setAttribute("table", tableId);
                request.setAttribute("table_module", this.module);
                
                try
                {
                    Document document = TransferManager.getDocument(request, this);
                    if(document != null && "ok".equals(document.getDocumentElement().getAttribute("status")))
                    {
                        Element param = XMLUtils.selectElement(document, "//table_param");
                        if(param!=null)
                        {                                        
                            List<?> params = Utils.stringToIntegerList(param.getAttribute("width"));
                            if(params.size() > 0)
                            {
                                widths = new int[params.size()];
                                int i = 0;
                                for(Object par: params)
                                    widths[i++] = (Integer)par;
                            }
                            params = Utils.stringToIntegerList(param.getAttribute("positions"));
                            if(params.size() > 0)
                            {
                                positions = new int[params.size()];
                                int i = 0;
                                for(Object par: params)
                                    positions[i++] = (Integer)par;
                            }
                            params = Utils.stringToIntegerList(param.getAttribute("hiddens"));
                            if(params.size() > 0)
                            {
                                hiddens = new boolean[params.size()];
                                int i = 0;
                                for(Object par: params)
                                    hiddens[i++] = ((Integer)par).intValue() != 0;
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            
            // Widths are stored in view order, and the view is still in model order here, so the
            // width of saved view slot i goes to the column of model index positions[i].
            if(widths != null) {
                for (int i = 0; i < widths.length && i < getColumnModel ().getColumnCount (); i++)
                {
                    int index = (positions != null && i < positions.length) ? positions[i] : i;
                    getColumnModel ().getColumn (index).setPreferredWidth(widths[i]);
                }
            }
        
            // The view is still in model order here, so hiddens[i] applies to model column i; a
            // hidden column gets minimum, preferred and maximum width zero.
            if(hiddens != null) {
                int i = 0;
                Enumeration<TableColumn> columnList = getColumnModel ().getColumns ();
                while (columnList.hasMoreElements () && i < hiddens.length)
                {
                    TableColumn column = columnList.nextElement ();
                    if(hiddens[i++])
                    {
                        column.setMinWidth(0);
                        column.setPreferredWidth(0);
                        column.setMaxWidth(0);
                    }
                }
            }

            if(positions != null) {
                // temp inverts positions, giving the view slot each model column must reach; vect
                // then holds the target slot of the column now in each slot. Example: positions
                // [2, 0, 1] gives vect [1, 2, 0], and three moves of slot 0 to its target turn the
                // view into model columns 2, 0, 1 and vect into [0, 1, 2].
                int[] temp = new int[positions.length];
                for(int i=0; i<positions.length; i++)
                    temp[positions[i]] = i;
                
                Vector<Integer> vect = new Vector<Integer>();
                for(int i=0; i<columnModel.getColumnCount(); i++)
                    vect.add(temp[i]);
                
                for(int i=0; i<positions.length; )
                {
                    if(vect.get(i).intValue() > i)
                    {
                        int newPos = vect.get(i).intValue();
                        columnModel.moveColumn(i, newPos);
                        vect.insertElementAt(vect.remove(i), newPos);
                    }
                    else
                        i++;
                }
            }
            
            // Missing widths and positions are cached as empty arrays, so later tables with the
            // same key neither ask the server again nor apply a layout.
            if(widths == null)
                widths = new int[0];
            tableWidths.put(this.module + tableId, widths);
            
            if(positions == null)
                positions = new int[0];
            tablePositions.put(this.module + tableId, positions);

            tableVisibility.put(this.module + tableId, hiddens);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Adds the item unless the menu already holds an item with the same action command.
     */
    private void addPopupMenuIfNotExists(JPopupMenu popupMenu, JMenuItem itemPlugin)
    {
        for (int i = 0; i < popupMenu.getComponentCount(); i++)
        {
            if (popupMenu.getComponent(i) instanceof JMenuItem)
                if (((JMenuItem)popupMenu.getComponent(i)).getActionCommand().equals(itemPlugin.getActionCommand()))
                    return;
        }
        popupMenu.add(itemPlugin);
    }

    /**
     * Reads the columns in view order: widths and positions per view slot, hidden flags by model
     * index. Example: view showing model column 1 at width 80, then model column 0 hidden, gives
     * widths 80 and column 0's slot-3 width, positions 1, 0 and hiddens "1,0".
     */
    private void saveColumnProperties()
    {
        List<Integer> widthList = new ArrayList<Integer>();
        List<Integer> posList = new ArrayList<Integer>();
        boolean[] hiddens = new boolean[columnModel.getColumnCount()];
        int[] widthValues = new int[columnModel.getColumnCount()];
        int[] positionValues = new int[columnModel.getColumnCount()];

        int width, pos;
        int i=0;
        Enumeration<TableColumn> columnList = columnModel.getColumns();
        while (columnList.hasMoreElements()) {
            TableColumn column = columnList.nextElement();
            pos = column.getModelIndex();
            width = column.getWidth();
            // A hidden column has width zero, so its descriptor's saved preferred width is stored
            // instead, giving it a width to return to once shown again.
            if (width == 0)
                width = ((BGTableColumn)column.getIdentifier()).getColumnsWidth()[3];
            widthList.add(width);
            widthValues[i] = width;
            posList.add(column.getModelIndex());
            positionValues[i] = pos;
            hiddens[pos] = column.getWidth() <= 0;
            i++;
        }
        
        String widths = Utils.listToString(widthList);
        String positions = Utils.listToString(posList);

        StringBuffer vis = new StringBuffer();
        if(hiddens.length > 0)
            vis.append(hiddens[0] ? "1" : "0");
        for(i=1; i<hiddens.length; i++)
            vis.append(hiddens[i] ? ",1" : ",0");
        
        Request request = new Request();
        request.setAction("BGTable");
        request.setModule("admin");
        request.setAttribute("table", tableId);
        request.setAttribute("table_module", module);
        request.setAttribute("width", widths);
        request.setAttribute("positions", positions);
        request.setAttribute("hiddens", vis.toString());
        // The server's reply is not read; the caches below are updated so tables opened later with
        // the same key use this layout without a request.
        TransferManager.getDocument(request, this);
        
        tableWidths.put(this.module + tableId, widthValues);
        tablePositions.put(this.module + tableId, positionValues);
        tableVisibility.put(this.module + tableId, hiddens);
    }
    
    private void resetColumnProperties()
    {
        Request request = new Request();
        request.setAction("BGTable");
        request.setModule("admin");
        request.setAttribute("table", tableId);
        request.setAttribute("table_module", module);
        request.setAttribute("reset", "1");
        TransferManager.getDocument(request, this);
        
        // An empty widths array makes later init calls skip both the server request and the
        // restore; positions and visibility are simply removed.
        tableWidths.put(this.module + tableId, new int[0]);
        tablePositions.remove(this.module + tableId);
        tableVisibility.remove(this.module + tableId);
        
        // Repeated passes move each column whose model index is greater than its current view slot
        // to the slot equal to its model index, so the view returns to model order before widths
        // are reset by index.
        for(int j=1; j<columnModel.getColumnCount(); j++)
        {
            Enumeration<TableColumn> columns = getColumnModel().getColumns();
            int i = 0;
            while(columns.hasMoreElements())
            {
                TableColumn column = columns.nextElement();
                int pos = column.getModelIndex();
                if(pos > i)
                    columnModel.moveColumn(i, pos);
                i++;
            }
        }

        for(int i=0; i<columns.size(); i++)
        {
            BGTableColumn tc = columns.get(i);
            TableColumn tableColumn = getColumnModel().getColumn(i);
            tableColumn.setHeaderValue(tc.getTitle());
            // The maximum is reset before the minimum and preferred widths because a column hidden
            // with a maximum of zero would otherwise clamp the new preferred width back to zero.
            int width = tc.getColumnsWidth()[2];
            if(width > -1)
                tableColumn.setMaxWidth(width);
            else
                tableColumn.setMaxWidth(Integer.MAX_VALUE);
            
            width = tc.getColumnsWidth()[0];
            
            if(width > -1)
                tableColumn.setMinWidth(width);
            else
                tableColumn.setMinWidth(15);

            width = tc.getColumnsWidth()[1];
            if(width > -1)
                tableColumn.setPreferredWidth(width);
        }
        
        setColumnWidth = true;
        columnWidthsByTableWidth();
    }
    
    private void configureVisibility()
    {
        // Opens the column visibility dialog for this table, owned by the frame given to init.
        new BGTableColumnVisibility(this, parentFrame);
    }

    /**
     * Enables stretching and lays the table out again; when stretching is already enabled it does
     * nothing.
     */
    public void setColumnWidths()
    {
        if(!setColumnWidth)
        { 
            setColumnWidth = true;
            doLayout();
        }
    }
    
    private int visibleRowCount = -1;
    
    /**
     * Computed once from the viewport height divided by the row height, such as 400 / 16 = 25, and
     * then cached; outside a viewport it stays -1 and is tried again on the next call.
     */
    public int getVisibleRowCount()
    {
        if(visibleRowCount <=0 ){
            Container cont = getParent();
            if(cont instanceof JViewport){
                JViewport viewport = (JViewport)cont;
                final Dimension viewportSize = viewport.getSize();
                visibleRowCount = viewportSize.height/rowHeight;
            }
        }
        return visibleRowCount;
    }    
    
    public String getModule() {
        return module;
    }

    public String getTableId() {
        return tableId;
    }
       
    public Element updateData(Document doc)
    {
        // Uses the first table element anywhere in the document.
        return updateData(doc, "//table");
    }

    public Element updateData(Document doc, String tableElementName)
    {
        final Element tableElement = XMLUtils.selectElement(doc, tableElementName);
        // When no element matches, updateData(Node) returns early and the current rows stay.
        updateData(tableElement);
        return tableElement;
    }

    /**
     * Creates the component popup menu on first use, so plugin items always have a menu to go
     * into.
     */
    public JPopupMenu getPopupMenu()
    {
        JPopupMenu popupMenu = getComponentPopupMenu();
        if (popupMenu == null) {
            setComponentPopupMenu(popupMenu = new JPopupMenu());
        }
        return popupMenu;
    }
}
