package ru.seltevo.common.client;

import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.common.ClientContext;

/** Panel that carries a client context for the panels inside it. */
public abstract class AbstractBGUPanel extends JPanel
{
    public abstract ClientContext getContext();
}
