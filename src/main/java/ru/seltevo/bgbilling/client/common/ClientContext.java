package ru.seltevo.bgbilling.client.common;

import org.w3c.dom.Document;

/**
 * What a panel or dialog works in: module name and id, contract id, texts base name and module
 * description.
 */
public class ClientContext
{
    private final String module;
    private final int mid;
    private final int cid;
    private final String rbName;
    private final Document moduleDoc;

    public ClientContext(String module, int mid, int cid, String rbName, Document moduleDoc)
    {
        this.module = module;
        this.mid = mid;
        this.cid = cid;
        this.rbName = rbName;
        this.moduleDoc = moduleDoc;
    }

    /** The client-wide context: this client sets none, so null and callers make their own. */
    public static ClientContext get()
    {
        return null;
    }
}
