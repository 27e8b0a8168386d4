package seltevo.billing.module.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of a request to the billing server, sent as form fields in the order they were set.
 * The module, action, module id and contract id go as the fields module, action, mid and cid.
 */
public class Request {
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public void setModule(String module) {
		setAttribute("module", module);
	}

	public void setAction(String action) {
		setAttribute("action", action);
	}

	public void setModuleID(int mid) {
		setAttribute("mid", mid);
	}

	public void setContractID(int cid) {
		setAttribute("cid", cid);
	}

	/** Sets or replaces a field. The value is sent as its toString(), or written by itself if it is a Writable. */
	public void setAttribute(String name, Object value) {
		values.put(name, value);
	}

	public Iterable<String> keys() {
		return values.keySet();
	}

	public Object getValue(String key) {
		return values.get(key);
	}

	/** The server URL is not added to the fields. */
	public boolean isSendServerURL() {
		return false;
	}

	/** Removes all fields; TransferData calls it once the request is sent. */
	public void clear() {
		values.clear();
	}
}
