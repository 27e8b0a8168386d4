/*
 * Settings tab with three areas: look and feel with font size, the closed period per type, and an
 * embedded ServiceConfigModule. The constructor builds the layout, fills the look-and-feel list
 * from setup, then calls setData. setData loads the saved font choice and the closed-period types
 * and date, then refreshes the module; the refresh action calls it again. Apply writes look and
 * feel and font to the user config and asks for a restart. Set sends the shown closed date to the
 * server for the selected type.
 */
package seltevo.billing.module.common;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.services.ServiceConfigModule;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.LookAndFeelUtils;
import ru.seltevo.common.model.IdTitle;

public class EditorParameters extends BGTabPanel
{
    private ServiceConfigModule serviceConfigModule = new ServiceConfigModule();

    private JComboBox lookAndFeel = new JComboBox();
    private BGUComboBox<IdTitle> font = new BGUComboBox<IdTitle>(IdTitle.class);
    private BGComboBox closedPeriodType = new BGComboBox();
    private BGCalendarButton closedDateButton = new BGCalendarButton();

    public EditorParameters(JFrame owner, String conf)
    {
        super("editorParameters", conf);

        // Set before jbInit, which hands parentFrame to serviceConfigModule.init.
        this.parentFrame = owner;

        // A failure while building the layout is only printed, and construction goes on with
        // whatever was added.
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reads look.and.feel.0, .1 and onward in order and stops at the first index that lacks a
        // title or class, so a gap hides all later entries. The theme may be null and is kept on
        // the item.
        int i = 0;
        String prefix = "look.and.feel.";
        while(true)
        {
            String lafTitle = setup.get(prefix + i + ".title", null);
            String lafClass = setup.get(prefix + i + ".class", null);
            String lafTheme = setup.get(prefix + i + ".theme", null);
            if(lafTitle!=null && lafClass!=null)
            {
                ComboBoxItem item=new ComboBoxItem(lafClass, lafTitle);
                item.put("theme", lafTheme);

                lookAndFeel.addItem(item);
                i++;
            }
            else
                break;
        }

        setData();
    }

    private void jbInit() throws Exception
    {
        List<IdTitle> fontData=new ArrayList<IdTitle>();
        // The ids 0 to 2 are the values stored as minfont by jButton2_actionPerformed and read
        // back in setData.
        fontData.add(new IdTitle(0, "Обычный"));
        fontData.add(new IdTitle(1, "Меньше"));
        fontData.add(new IdTitle(2, "Маленький"));

        font.setData(fontData);

        JButton jButton2 = new JButton("Применить");
        JPanel jPanel2 = new JPanel();
        serviceConfigModule.init(parentFrame, "config", 0);
        
        jButton2.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                jButton2_actionPerformed(e);
            }
        });

        jPanel2.setBorder(new BGTitleBorder(" Вид и поведение "));
        jPanel2.setLayout(new GridBagLayout());
        jPanel2.add(lookAndFeel,     new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        jPanel2.add(new JLabel("Шрифт:"),new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        jPanel2.add(font,                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 5, 0), 0, 0));
        jPanel2.add(jButton2,            new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        JButton setPeriodButton = new JButton(" Установить ");
        setPeriodButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                setPeriod();
            }
        });

        // Each change of period type reloads the closed date for that type.
        closedPeriodType.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                loadPeriod();
            }
        });

        JPanel closedDatePanel=new JPanel(new GridBagLayout());
        closedDatePanel.setBorder(new BGTitleBorder(" Закрытый период "));
        closedDatePanel.add(closedPeriodType, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5), 0, 0));
        closedDatePanel.add(closedDateButton, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5), 0, 0));
        closedDatePanel.add(setPeriodButton,  new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5), 0, 0));

        setLayout(new GridBagLayout());

        // The look panel takes the spare width of row 0; serviceConfigModule spans both columns of
        // row 1 and takes all spare height.
        add(jPanel2,               new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        add(closedDatePanel,       new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        add(serviceConfigModule,   new GridBagConstraints( 0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
    }

    private void loadPeriod()
    {
        Request request = new Request();
        request.setModule("admin");
        request.setAttribute("typeId", closedPeriodType.getSelectedId());
        request.setAction("GetClosedDate");

        Document doc = getDocument(request);
        // The shown date changes only when the reply status checks out.
        if (ClientUtils.checkStatus(doc))
        {
            String dateStr = XMLUtils.selectText(doc.getDocumentElement(), "closed/@date");
            closedDateButton.setCalendar(TimeUtils.convertStringToCalendar(dateStr));
        }
    }

    private void setPeriod()
    {
        Request request = new Request();
        request.setModule("admin");
        request.setAction("SetClosedDate");
        request.setAttribute("date", TimeUtils.formatDate(closedDateButton.getCalendar()));
        request.setAttribute("typeId", closedPeriodType.getSelectedId());

        // The reply is discarded; the shown date stays as chosen.
        TransferManager.getDocument(request);
    }

    public void actionPerformed(ActionEvent e)
    {
        String actionCommand=e.getActionCommand();

        // Only the refresh command is handled; others are ignored.
        if("refresh".equals(actionCommand))
        {
            setData();
        }
    }

    public void setData()
    {		
        // A missing setting reads as 0, the first font entry.
        font.setSelectedItem(setup.getInt(LookAndFeelUtils.class.getName()+".minfont", 0));
        Request req = new Request();
        req.setModule("admin");
        req.setAction("ClosedDateTypeList");
        Document doc = getDocument(req);
        if(ClientUtils.checkStatus(doc))
        {
            Element list = XMLUtils.selectElement(doc, "/data/list");
            if (list != null)
            {
                // The types are replaced only when the reply is ok and holds a list element;
                // otherwise the previous types stay.
                closedPeriodType.setModel(ClientUtils.buildComboBox(list, ""));
            }
        }

        // Runs even when the type list failed to load, using whatever type is selected.
        loadPeriod();

        serviceConfigModule.setData();
    }

    private void jButton2_actionPerformed(ActionEvent e)
    {
        // Items come from the constructor loop. With no look.and.feel entries nothing is selected,
        // item is null, and the look and feel settings are left as they are.
        ComboBoxItem item = (ComboBoxItem) lookAndFeel.getSelectedItem();
        if (item != null)
        {
            LookAndFeelUtils.LookAndFeelTheme theme = LookAndFeelUtils.getTheme((String) item.getObject(), (String) item.get("theme"));
            setup.getUserConfig().set(LookAndFeelUtils.class.getName() + ".laf", theme.getLafClass().getName());
            setup.getUserConfig().set(LookAndFeelUtils.class.getName() + ".lafTheme", (theme.getThemeName() != null) ? theme.getThemeName() : "");
        }
        // Font is saved even when no look-and-feel item exists; the cast expects an entry to be
        // selected.
        setup.getUserConfig().set(LookAndFeelUtils.class.getName() + ".minfont", String.valueOf(((IdTitle) font.getSelectedItem()).getId()));
        setup.saveUserConfig();
        // Settings are only persisted here; the message asks for a restart for them to take
        // effect.
        JOptionPane.showMessageDialog(parentFrame, "Необходимо перезапустить клиент для применения изменений.", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
    }
}
