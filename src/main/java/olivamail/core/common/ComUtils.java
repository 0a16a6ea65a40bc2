package olivamail.core.common;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Common string utilities
 */

public class ComUtils {

	/**
	 * Gives the value as its file writes it in the given encoding. A value read as ISO-8859-1
	 * holds the file's bytes as chars and is decoded. A value that is no such bytes in that
	 * encoding comes back unchanged.
	 */
	public static String getStringInternals(String value, String encoding) {
		try {
			byte[] bytes = value.getBytes("ISO-8859-1");
			if (!new String(bytes, "ISO-8859-1").equals(value)) {
				return value;
			}
			return Charset.forName(encoding).newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (Exception e) {
			return value;
		}
	}

	/**
	 * "true" or "false" in any case, blanks around ignored. Anything else gives the default.
	 */
	public static boolean parseBoolean(String value, boolean defaultValue) {
		if (value != null) {
			value = value.trim();
			if (value.equalsIgnoreCase("true")) return true;
			if (value.equalsIgnoreCase("false")) return false;
		}
		return defaultValue;
	}
}
