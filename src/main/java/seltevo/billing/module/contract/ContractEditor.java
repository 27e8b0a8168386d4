package seltevo.billing.module.contract;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BGTabPanel;

/**
 * Main-window tab of one contract (tab id "contract_&lt;cid&gt;"), holding the contract's tabs
 * (ContractPanel and its subclasses); the first is a ContractPanel.
 */
public class ContractEditor extends BGTabPanel
{
    private final int cid;
    private final JTabbedPane tabs = new JTabbedPane();
    private JFrame frame;

    public ContractEditor(ShellFrame frame, int cid)
    {
        this(frame, cid, ContractPanel.class.getName());
    }

    /** Opens with the tab of the given class chosen. */
    public ContractEditor(ShellFrame frame, int cid, String tabClass)
    {
        super("contract_" + cid, "Договор " + cid);
        this.cid = cid;
        this.module = "contract";
        setLayout(new BorderLayout());
        add(tabs, BorderLayout.CENTER);
        chooseTab(tabClass);
    }

    @Override
    public void init(JFrame frame, String module, int mid)
    {
        super.init(frame, this.module, mid);
        this.frame = frame;
        for (Component c : tabs.getComponents())
            ((ContractPanel) c).init(frame, this.module, mid);
    }

    @Override
    public void setData()
    {
        ((ContractPanel) tabs.getSelectedComponent()).setData();
    }

    /** Selects the contract's tab of that class, adding it first when it is not there. */
    public ContractPanel chooseTab(String tabClass)
    {
        for (Component c : tabs.getComponents())
        {
            if (c.getClass().getName().equals(tabClass))
            {
                tabs.setSelectedComponent(c);
                return (ContractPanel) c;
            }
        }
        try
        {
            ContractPanel panel = (ContractPanel) Class.forName(tabClass).getDeclaredConstructor().newInstance();
            panel.setContractId(cid);
            tabs.addTab(tabs.getTabCount() == 0 ? "Параметры" : tabClass.substring(tabClass.lastIndexOf('.') + 1), panel);
            tabs.setSelectedComponent(panel);
            if (frame != null)
                panel.init(frame, module, mid);
            return panel;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalArgumentException("No contract tab " + tabClass, e);
        }
    }
}
