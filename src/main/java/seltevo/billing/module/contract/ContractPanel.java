package seltevo.billing.module.contract;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

/**
 * Tab of a contract in a ContractEditor. This one shows the contract's parameters: a BGTable
 * whose columns come from the module description (table "parameters") and whose rows come from
 * the server's contract/ContractParameters reply. Other contract tabs extend it.
 */
public class ContractPanel extends BGPanel
{
    protected BGTable table = new BGTable();

    public ContractPanel()
    {
        setLayout(new BorderLayout());
        table.setName("contractParameters");
        table.setHeader(rb_name, moduleDoc, "parameters");
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    @Override
    public void init(JFrame frame, String module, int mid)
    {
        super.init(frame, module, mid);
        setData();
    }

    @Override
    public void setData()
    {
        Request request = new Request();
        request.setModule("contract");
        request.setAction("ContractParameters");
        request.setContractID(cid);
        table.updateData(getDocument(request));
    }

    /** A value passed when the tab is opened for a purpose; this tab takes none. */
    public void setParameter(Object parameter)
    {
    }
}
