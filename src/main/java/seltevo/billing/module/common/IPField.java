package seltevo.billing.module.common;

import seltevo.billing.common.IPUtils;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

public class IPField extends BGMaskTextField
{
	public IPField()
	{
		this(false);
	}
	
	public IPField(boolean select)
	{
		this(select, "");
	}
	
	public IPField(String ip)
	{
		this(false, ip);
	}
	
	public IPField(boolean select, String ip)
	{
		this(select, ip, null, null);
	}
	
	public IPField(boolean select, String ip, Color colorSelect, Color colorNoSelect)
	{
		super(
			"   .   .   .   ",
			".",
			new BGMaskTextField.IntegerValidator( 0, 255),
			new BGMaskTextField.IntegerValidator( 0, 255),
			new BGMaskTextField.IntegerValidator( 0, 255),
			new BGMaskTextField.IntegerValidator( 0, 255)
		);

		setHorizontalAlignment(JTextField.CENTER);
		setCopyPasteCutAll("0.0.0.0");
		setIP(ip);
		// A border is set only when the colour for the chosen state is given; with select true, a
		// brighter colorSelect is used.
		if ((select ? colorSelect : colorNoSelect) != null)
			setSelectEdge(select, colorSelect, colorNoSelect);
	}
	
	public void setSelectEdge(boolean select, Color colorSelect, Color colorNoSelect)
	{
		setBorder(BorderFactory.createLineBorder(select?colorSelect.brighter():colorNoSelect, 1));
	}
	
	public void setIP(String IP)
	{
		if(IP==null)
			setText("0.0.0.0");
		else
			setText(IP);
	}

	public String getIP()
	{
		return getText();
	}

	public void setIPValue(long IP)
	{
		setIP(IPUtils.convertLongIpToString(IP));
	}

	public long getIPValue()
	{
		return IPUtils.isIPaddress(getIP());
	}

}
