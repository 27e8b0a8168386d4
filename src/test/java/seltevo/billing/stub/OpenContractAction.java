package seltevo.billing.stub;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;
import seltevo.billing.module.contract.ContractEditor;

/**
 * Toolbar/menu action the stand-in's seed data names (a server-defined button): asks for a
 * contract number and opens its tab.
 */
public class OpenContractAction implements BillingAction
{
    public void doAction(JFrame frame, String command)
    {
        String cid = JOptionPane.showInputDialog(frame, "Номер договора:");
        if (cid != null && cid.trim().matches("\\d+"))
            ShellFrame.getFrame().getTabbedPane().addTab(new ContractEditor(ShellFrame.getFrame(), Integer.parseInt(cid.trim())));
    }
}
