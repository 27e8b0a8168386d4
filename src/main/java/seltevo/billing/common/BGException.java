/*
 * Checked exception that can carry an optional tag beside its message; the tag shows up only in
 * toString and, through it, in getFaultInfo, which the WebFault annotation exposes as the fault
 * detail.
 */
package seltevo.billing.common;

import javax.xml.ws.WebFault;

@WebFault(name="BGException")
public class BGException extends Exception {

	private String tag = null;
	
	public BGException() {
		super();
		
	}
	
	public BGException(String message) {
		super(message);
	}
	
	public BGException(String message, String tag) {
		super(message);
		this.tag = tag;
	}
	
	public BGException(Throwable cause) {
		super(cause);
	}
	
	public BGException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public String getMessage() {
		return super.getMessage();
	}
	
	public String getTag() {
		return tag;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	/**
	 * Builds the class name, then ": message" if there is one, then " (tag)" if a tag is set; for
	 * example, message "x" and tag "t" give "seltevo.billing.common.BGException: x (t)".
	 */
	public String toString() {
		String s = getClass().getName();
		String message = getLocalizedMessage();
		String result = (message != null)?(s+": "+message):s; 

		if (tag != null)
			result += " (" + tag + ")";
		return result;
	}
	
	
	public String getFaultInfo() {
		return toString();
	}	
}
