package seltevo.billing.module.common;

import javax.swing.JFrame;

/** Action of a server-defined toolbar button (its className attribute). */
public interface BillingAction
{
    void doAction(JFrame frame, String command);
}
