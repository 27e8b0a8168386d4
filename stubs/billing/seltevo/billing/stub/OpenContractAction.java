/*
 * Stand-in for a toolbar/menu action that the billing server's modules supply; the seed data of
 * BillingServerStub (stubs/billing-stub.properties) names it for a server-defined button and menu
 * item. It asks for a contract number and opens that contract's tab. Built with the tests.
 */
package seltevo.billing.stub;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;
import seltevo.billing.module.contract.ContractEditor;

public class OpenContractAction implements BillingAction
{
    public void doAction(JFrame frame, String command)
    {
        String cid = JOptionPane.showInputDialog(frame, "Номер договора:");
        if (cid != null && cid.trim().matches("\\d+"))
            ShellFrame.getFrame().getTabbedPane().addTab(new ContractEditor(ShellFrame.getFrame(), Integer.parseInt(cid.trim())));
    }
}
