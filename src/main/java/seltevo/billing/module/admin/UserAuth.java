/*
 * Builds a modal login dialog that lists every server DBInfoManager returns, each shown by its
 * title through BGDBComboBoxRenderer. Choosing a server copies its stored login and password into
 * the fields through fill. fill runs once during construction and again on each change of
 * selection. getDBInfo writes the edited credentials back into the selected DBInfo object itself,
 * so anything else holding that object sees the change.
 */
package seltevo.billing.module.admin;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import seltevo.billing.module.common.BGDialog;
import seltevo.billing.module.common.DBInfoManager;

/**
 * Login dialog: the server (from DBInfoManager), login and password. On OK the chosen server
 * holds the entered credentials.
 */
public class UserAuth extends BGDialog
{
    /** Shows a server by its title. */
    public static class BGDBComboBoxRenderer extends DefaultListCellRenderer
    {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // A value that is not a DBInfo is drawn as empty text rather than by its toString.
            String title = value instanceof DBInfo ? ((DBInfo) value).getDbServerTitle() : "";
            return super.getListCellRendererComponent(list, title, index, isSelected, cellHasFocus);
        }
    }

    private JComboBox<DBInfo> servers = new JComboBox<DBInfo>();
    private JTextField login = new JTextField(15);
    private JPasswordField password = new JPasswordField(15);

    /** Opens preselected on the given server, or on the default one when it is null. */
    public UserAuth(JFrame frame, DBInfo selected)
    {
        super(frame);
        setTitle("Авторизация");
        setModal(true);
        DBInfoManager manager = DBInfoManager.getManager();
        List<DBInfo> list = manager.geInfoLists();
        for (DBInfo info : list)
            servers.addItem(info);
        servers.setRenderer(new BGDBComboBoxRenderer());
        // With no explicit choice the dialog falls back to the manager's default server key; if
        // there is none, the combo box keeps its first added item selected.
        if (selected == null && manager.getDefaultServerKey() != null)
            selected = manager.getInfo(manager.getDefaultServerKey());
        if (selected != null)
            servers.setSelectedItem(manager.getInfo(selected.getDbServerKey()));
        // The listener is added after the first selection, so that selection does not trigger it;
        // the explicit fill call below covers it.
        servers.addActionListener(e -> fill());
        fill();

        JButton ok = new JButton("OK");
        // BGDialog handles the OK and CANCEL commands through this dialog as the listener, and
        // getDBInfo compares its result with OK.
        ok.setActionCommand(OK);
        ok.addActionListener(this);
        JButton cancel = new JButton("Отмена");
        cancel.setActionCommand(CANCEL);
        cancel.addActionListener(this);
        // Pressing Enter in either field presses OK.
        getRootPane().setDefaultButton(ok);

        JPanel panel = new JPanel(new GridBagLayout());
        Insets insets = new Insets(5, 5, 5, 5);
        // Labels sit in column 0, fields span columns 1 and 2 and stretch horizontally, and OK and
        // Cancel share row 3.
        panel.add(new JLabel("Сервер:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        panel.add(servers, new GridBagConstraints(1, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        panel.add(new JLabel("Логин:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        panel.add(login, new GridBagConstraints(1, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        panel.add(new JLabel("Пароль:"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        panel.add(password, new GridBagConstraints(1, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        panel.add(ok, new GridBagConstraints(1, 3, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 0, 0));
        panel.add(cancel, new GridBagConstraints(2, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 0, 0));
        setContentPane(panel);
        // pack sets the final size before centring, and centring depends on that size.
        pack();
        moveWindowToCenterScreen();
    }

    private void fill()
    {
        DBInfo info = (DBInfo) servers.getSelectedItem();
        if (info != null)
        {
            // Overwrites whatever the user typed, so switching servers discards any edits not yet
            // confirmed.
            login.setText(info.getDbServerLogin());
            password.setText(info.getDbServerPassword());
        }
    }

    /** The chosen server with the entered credentials, or null when the dialog was cancelled. */
    public DBInfo getDBInfo()
    {
        DBInfo info = (DBInfo) servers.getSelectedItem();
        // A cancelled dialog and an empty server list both give null.
        if (!OK.equals(result) || info == null)
            return null;
        info.setDbServerLogin(login.getText());
        info.setDbServerPassword(new String(password.getPassword()));
        return info;
    }
}
