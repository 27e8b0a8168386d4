/*
 * Four-button panel sending "restore", "ok", "cancel" and "help"; OK and Cancel reuse
 * BGButtonPanelOkCancel's commands, so listeners compare against one set of constants.
 */
package ru.seltevo.common.client;

/** Restore, OK, Cancel and Help buttons. */
public class BGButtonPanelRestoreOkCancelHelp extends BGButtonPanel
{
    public BGButtonPanelRestoreOkCancelHelp()
    {
        super("Восстановить", "restore", "OK", BGButtonPanelOkCancel.OK.command,
                "Отмена", BGButtonPanelOkCancel.CANCEL.command, "Справка", "help");
    }
}
