package ime.core.utils;

/**
 * Stand-in for the platform's number helpers.
 */
public class NumberUtil {

	public static int toInt(String value) {
		return (int) toLong(value);
	}

	/**
	 * 0 when the text is not a number.
	 */
	public static long toLong(String value) {
		try {
			return (long) Double.parseDouble(value.trim());
		} catch (Exception e) {
			return 0L;
		}
	}

	public static boolean isNumber(Object value) {
		if (value instanceof Number) {
			return true;
		}
		try {
			Double.parseDouble(value.toString().trim());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
