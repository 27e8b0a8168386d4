/*
 * Shows a read-only text field with a "..." button that opens a Swing file chooser and shows the
 * chosen path in the field. Each click reuses one lazily created chooser, applies the configured
 * extension filters, and runs a save or open dialog depending on the constructor flag. The chosen
 * directory is stored in ClientSetup under a key built from this panel's component hierarchy. On
 * the first click that key is read back, unless a directory was set explicitly. Callers then read
 * the result through getSelectedFile or getSelectedFiles.
 */
package seltevo.billing.module.common;

import seltevo.billing.ShellFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import ru.seltevo.bgbilling.client.util.ClientSetup;

public class BGSelectFilePanel extends JPanel
{   
    public BGSelectFilePanel()
    {
       this(null, false);
    }
    
    /**
     * Chooses between a save and an open dialog, with single selection.
     */
    public BGSelectFilePanel(Component parent, boolean saveDialog)
    {
        this(parent, saveDialog, false);
    }
    
    public BGSelectFilePanel(Component parent, boolean saveDialog, boolean multiSelect)
    {
        try
        {
            // A null parent falls back to the application frame, so dialogs are centred on it;
            // exceptions from jbInit are printed and swallowed, leaving a partly built panel.
            if (parent == null)
                parent = ShellFrame.getFrame();
            
            this.saveDialog = saveDialog;
            this.parent = parent;          
            this.multiSelect = multiSelect;
            
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Фильтр для диалоговых окон
     */
    private class SimpleFileFilter extends FileFilter
    {
        /**
         * @param filter           Расширение
         * @param filterName   Имя используемого типа файла 
         */
        public SimpleFileFilter(String filter, String filterName)
        {
            this.filter = "." + filter;
            this.filterName = filterName;
        }
        
        private String filter;
        private String filterName;
        
        public String getFileFilterExt()
        {
            return filter;
        }

        public boolean accept(File f)
        {
            // Directories are always accepted so the user can navigate; files must end with the
            // dot-prefixed extension, case-sensitively, e.g. "csv" accepts "/a/b.csv" but not
            // "/a/b.CSV".
            if(f.isDirectory() || f.getAbsolutePath().endsWith(filter))
                return true;
            else
                return false;
        }

        public String getDescription()
        {
            return filterName;
        }       
    }
    
    private SimpleFileFilter[] filters;
    
    private boolean showAllFilter = true;
    
    private File _file;

    private File[] _files;

    private boolean saveDialog = false;
    
    private boolean multiSelect = false;
   
    private Component parent = null;
    
    private BGTextField fileName_TF = new BGTextField();
    private BGButton jButton1 = new BGButton();
    

    private void jbInit() throws Exception
    {  
        this.setLayout(new GridBagLayout());

        // The field is not editable, so its text only changes through the dialog or reset.
        fileName_TF.setEditable(false);
        fileName_TF.setText("");

        jButton1.setForeground(new Color(66, 0, 25));
        jButton1.setPreferredSize(new Dimension(26, 26));
        jButton1.setMargin(new Insets(2, 2, 2, 2));
        jButton1.setText("...");
        jButton1.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                jButton1_actionPerformed(e);
            }
        });
      
        // The text field takes all extra width (weightx 1, horizontal fill); the button keeps its
        // size with a 5-pixel gap on its left.
        this.add(fileName_TF, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));      
        this.add(jButton1, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    }
    
    private File currentDirectory;
    
    public void setCurrentDirectory(File value)
    {
        currentDirectory = value;
        // Marking the directory as set stops the first click from replacing it with the remembered
        // path.
        currentDirInited = true;
    }
    
    /**
     * Настройка файловых фильтров
     * 
     * @param filter Параметр в формате extension:description;extension:description и т.п.
     */
    public void setFileFilters(String filter)
    {
        if(filter != null && filter.length() > 0)
        {
            // For example "csv:CSV files;txt:Text" gives two filters, ".csv" and ".txt"; an entry
            // without exactly one colon leaves its slot null.
            String[] sFilters = filter.split(";");
            filters = new SimpleFileFilter[sFilters.length];
            for(int i = 0; i < sFilters.length; ++i)
            {
                String[] ft = sFilters[i].split(":");
                if(ft.length == 2)
                    filters[i] = new SimpleFileFilter(ft[0], ft[1]);
            }
        }
        else
            filters = null;
    }
    
    /**
     * Настройка одного файлового фильтра
     * 
     * @param ext            Расширение файла
     * @param filterName  Имя типа файла
     */
    public void setFileFilter(String ext, String filterName)
    {
        filters = new SimpleFileFilter[1];
        filters[0] = new SimpleFileFilter(ext, filterName);        
    }

    /**
     * Only takes effect when filters are set, since the accept-all filter is handled only in that
     * branch of the click handler.
     */
    public void showDefaultFileFilter( boolean show)
    {
        this.showAllFilter = show;
    }
    
    /*
     * Получить расширение файла по абсолютному пути 
     */
    private String getExtension(File f)
    {
        String ext = null;
        String name = f.getName();
        int dot = name.lastIndexOf('.');

        // Requires a dot that is neither first nor last: "report.CSV" gives "csv", while ".bashrc"
        // and "name." give null.
        if (dot > 0 && dot < name.length() - 1)
            ext = name.substring(dot + 1).toLowerCase();

        return ext;
    }
    
    private boolean currentDirInited = false;
    
    private JFileChooser choose = null;
    
    private void jButton1_actionPerformed(ActionEvent e)
    {
        // The chooser is kept between clicks, so it remembers its last directory and filters.
        if(choose == null)
            choose = new JFileChooser();
       
        if(currentDirectory != null)
        {
            choose.setCurrentDirectory(currentDirectory);    
        }
                
        if(filters != null && filters.length > 0)
        {
            // The reused chooser still holds the filters from the last click, so they are removed
            // first to avoid duplicates. The chooser's accept-all filter goes back last when
            // showAllFilter is set.
            FileFilter[] choosableFilters = choose.getChoosableFileFilters();
            if (choosableFilters != null)
                for (int i = 0; i < choosableFilters.length; i++)
                    choose.removeChoosableFileFilter(choosableFilters[i]);

            for (int i = 0; i < filters.length; i++)
                choose.addChoosableFileFilter(filters[i]);
            if(showAllFilter)
                choose.addChoosableFileFilter(choose.getAcceptAllFileFilter());
            // The first configured filter is preselected.
            choose.setFileFilter(filters[0]);   
        }
    
        // The remembered directory is loaded at most once, on the first click, and only if
        // setCurrentDirectory was never called.
        if (!currentDirInited)
        {
            currentDirInited = true;
            File _curr = getRememberedPath();
            if (_curr != null)
                choose.setCurrentDirectory(_curr);
        }
        
        if (this.saveDialog)
        {
            if(choose.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
            {

                _file = choose.getSelectedFile();
                // The directory is stored before any extension is appended; rememberPath stores
                // the parent of a file.
                rememberPath(_file);
                if(_file != null)
                    if(filters != null && filters.length > 0 && this.getExtension(_file) == null)
                    {
                        FileFilter cur = choose.getFileFilter() ;
                        if (cur.getClass().isInstance(filters[0]))
                              _file = new File(_file.getParentFile(),_file.getName() + ((SimpleFileFilter)cur).getFileFilterExt());
                    }
                
                fileName_TF.setText(_file.getAbsolutePath());
            }            
        }
        else
        {
            // Multi-selection is only switched on, never back off, on the reused chooser.
            if (this.multiSelect)
                choose.setMultiSelectionEnabled(true);
            
            if(choose.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
            {
                
                _file = choose.getSelectedFile();
                _files = choose.getSelectedFiles();
                rememberPath(_file);
                // Several files are shown by name only, separated by single spaces; the trailing
                // space is cut off.
                if(_files != null && _files.length > 1)
                {
                    StringBuilder sb = new StringBuilder(50);
                    for(File f : _files) {sb.append(f.getName()); sb.append(' ');}
                    if(sb.length() > 0) sb.setLength(sb.length()-1);
                    fileName_TF.setText(sb.toString());
                    return;
                }
                fileName_TF.setText(_file.getAbsolutePath());
            }
        }
    }
    
    /**
     * Walks from this panel up to the top-level container, joining each component's name or class
     * name with ":"; for example an unnamed panel inside a container named "form" with no parent
     * gives "BGSelectFilePanel:form.file.currentDir". The same panel placed in another hierarchy
     * gets its own remembered directory.
     */
    private String getPanelKey()
    {
        StringBuilder sb = new StringBuilder();

        Component c = this;
        while (c != null)
        {
            if (c.getName() != null)
                sb.append(c.getName());
            else
                sb.append(c.getClass().getSimpleName());
            sb.append(":");
            c = c.getParent();
        }

        if (sb.length() > 0)
            sb.setLength(sb.length() - 1);
        sb.append(".file").append(".currentDir");

        return sb.toString();
    }

    private void rememberPath(File file)
    {
        try
        {
            if (file == null)
                return;

            if (!file.isDirectory())
                file = file.getParentFile();

            ClientSetup.getInstance().set(getPanelKey(), file.getAbsolutePath());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private File getRememberedPath()
    {
        try
        {
            String path = ClientSetup.getInstance().get(getPanelKey(), null);
            if (path == null)
                return null;

            File file = new File(path);
            // A stored path that is no longer a directory falls back to its parent.
            if (!file.isDirectory())
                file = file.getParentFile();

            return file;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public File getSelectedFile()
    {
        return _file;
    }

    /**
     * Only set by the open dialog; a save dialog leaves the earlier value.
     */
    public File[] getSelectedFiles()
    {
        return _files;
    }

    public void reset()
    {
        fileName_TF.setText("");
        _file = null;
        _files = null;
    }

    /**
     * @see javax.swing.JComponent#setEnabled(boolean)
     */
    @Override
	public void setEnabled( boolean enabled )
    {
        super.setEnabled(enabled);
        // Disabling the button as well blocks the dialog, since the field itself is never
        // editable.
        jButton1.setEnabled(enabled);
    }
}
