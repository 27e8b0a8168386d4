/*
 * Two-button panel: OK sends "ok", Cancel sends "cancel"; the public constants let listeners and
 * other panels use the same commands.
 */
package ru.seltevo.common.client;

/** OK and Cancel buttons. */
public class BGButtonPanelOkCancel extends BGButtonPanel
{
    public static final ButtonCommand OK = new ButtonCommand("ok");
    public static final ButtonCommand CANCEL = new ButtonCommand("cancel");

    public BGButtonPanelOkCancel()
    {
        super("OK", OK.command, "Отмена", CANCEL.command);
    }
}
