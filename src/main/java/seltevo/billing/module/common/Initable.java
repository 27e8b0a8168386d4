/*
 * Contract for objects set up from an owner frame, config name and mode.
 */
package seltevo.billing.module.common;

import javax.swing.JFrame;

public interface Initable
{
	public void init(JFrame owner, String configFile, int mode);	
}
