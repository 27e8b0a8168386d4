package seltevo.billing.common;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Substitutes macros in a template. A macro is written <code>${NAME}</code>, where NAME consists of
 * letters, digits and '_', e.g. <code>check.sh ${NAS_IP} ${USER_LOGIN}</code>. A macro is replaced by
 * the value mapped to NAME; a macro whose NAME has no (or a null) value is left as written.
 */
public class MacrosProcessor {
	private static final Pattern MACRO = Pattern.compile("\\$\\{(\\w+)\\}");

	private final String template;

	public MacrosProcessor(String template) {
		this.template = template;
	}

	public String getProcessedString(Map<String, String> values) {
		Matcher m = MACRO.matcher(template);
		StringBuilder result = new StringBuilder();
		while (m.find()) {
			String value = values.get(m.group(1));
			m.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(result);
		return result.toString();
	}
}
