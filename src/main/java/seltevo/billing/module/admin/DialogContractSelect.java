package seltevo.billing.module.admin;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import seltevo.billing.module.common.BGDialog;

/**
 * Asks for a contract id (the target of a transfer). showDialog returns "ok" or "cancel".
 */
public class DialogContractSelect extends BGDialog
{
    protected JTextField contract = new JTextField(10);
    protected JPanel fields = new JPanel(new FlowLayout(FlowLayout.LEFT));

    /**
     * @param cid the current contract, which is not offered as the target
     */
    public DialogContractSelect(JFrame frame, boolean modal, boolean single, String cid)
    {
        super(frame);
        setModal(modal);
        fields.add(new JLabel("Договор:"));
        fields.add(contract);
        JButton ok = new JButton("OK");
        ok.setActionCommand(OK);
        ok.addActionListener(this);
        JButton cancel = new JButton("Отмена");
        cancel.setActionCommand(CANCEL);
        cancel.addActionListener(this);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        this.cid = cid;
        pack();
        moveWindowToCenterScreen();
    }

    private String cid;

    /** The entered contract id; empty when none, or when it is the current contract. */
    public String getSingleId()
    {
        String id = contract.getText().trim();
        return id.equals(cid) ? "" : id;
    }
}
