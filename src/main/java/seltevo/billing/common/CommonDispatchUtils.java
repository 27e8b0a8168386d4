/*
 * Pulls named values out of a parameter string whose fields are separated by '%', where each value
 * sits two fields after its name.
 */
package seltevo.billing.common;

public class CommonDispatchUtils {
	
	public static String getParametDW (String parametrs) {
	String result = null;
	// For "dw%a%5" the tokens are dw, a, 5, so str[i + 2] is "5", which is parsed as a long and
	// formatted with MaskUtils(1, 7); when no name matches, the result stays null.
	String[] str = parametrs.split("%");
	for (int i = 0; i < str.length; i++) {
		if("dw".equals(str[i].trim())) {
			MaskUtils maskUtils = new MaskUtils(1, 7);
			result = maskUtils.longToString(Long.valueOf(str[i + 2]));
			break;
		}
	}
	return result;
}
	public static long setParametDW(String dw) {
		return new MaskUtils(1, 7).stringToLong(dw.trim());
	}
		
	public static String getParametrBalance (String parametrs) {
		String result = null;
		String[] str = parametrs.split("%");
		for (int i = 0; i < str.length; i++) {
			if("balance_limit".equals(str[i].trim())) {
				result = str[i + 2];
				break;
			}
		}
		return result;
	}
	public static float setParametrBalance (String parametrs) {
		return Float.parseFloat(parametrs);
	}
	
	
	public static String getParametLID (String parametrs) {
		String result = null;
		String[] str = parametrs.split("%");
		for (int i = 0; i < str.length; i++) {
			if("lid".equals(str[i].trim())) {
				result = str[i + 2];
				break;
			}
		}
		
		return result;	
	}
}
