package seltevo.billing.common;

import java.util.StringTokenizer;

/**
 * Bit mask of values min..max (bit 0 = min), e.g. days of week 1..7, and its text "1,3,5".
 */
public class MaskUtils
{
	private int min;
	private int max;

	public MaskUtils(int min, int max)
	{
		this.min = min;
		this.max = max;
	}

	/** Values set in the mask, comma-separated in rising order. */
	public String longToString(long mask)
	{
		StringBuilder result = new StringBuilder();
		for (int v = min; v <= max; v++)
		{
			if ((mask & (1L << (v - min))) != 0)
				result.append(result.length() > 0 ? "," : "").append(v);
		}
		return result.toString();
	}

	/** Mask of comma-separated values; values outside min..max and non-numbers are skipped. */
	public long stringToLong(String values)
	{
		long mask = 0;
		StringTokenizer st = new StringTokenizer(values, ", ");
		while (st.hasMoreTokens())
		{
			try
			{
				int v = Integer.parseInt(st.nextToken());
				if (v >= min && v <= max)
					mask |= 1L << (v - min);
			}
			catch (NumberFormatException e)
			{
			}
		}
		return mask;
	}
}
