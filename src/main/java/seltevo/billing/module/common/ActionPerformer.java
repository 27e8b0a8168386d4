package seltevo.billing.module.common;

import java.awt.event.ActionEvent;

/** A panel of buttons whose command can be fired from outside (e.g. Ctrl+Enter / Esc). */
public interface ActionPerformer
{
    void fireActionPerformed(ActionEvent e);
}
