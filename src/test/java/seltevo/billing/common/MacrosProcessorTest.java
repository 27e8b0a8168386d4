/*
 * Checks that MacrosProcessor replaces each known ${NAME} every time it occurs, keeps a $ in a
 * value literally, and leaves unknown macros such as ${USER_PORT} as they are.
 */
package seltevo.billing.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MacrosProcessorTest {

	@Test
	void substitutesKnownMacrosOnly() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("NAS_IP", "10.0.0.1");
		params.put("USER_LOGIN", "a$b");
		assertEquals("--nas=10.0.0.1 a$b a$b ${USER_PORT}",
				new MacrosProcessor("--nas=${NAS_IP} ${USER_LOGIN} ${USER_LOGIN} ${USER_PORT}").getProcessedString(params));
	}
}
