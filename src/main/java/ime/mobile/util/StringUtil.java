/*
 * Two null-tolerant text helpers: a null-or-blank test, and null mapped to an empty string.
 */
package ime.mobile.util;

public class StringUtil {

	/**
	 * null 或空白文本视为空
	 */
	public static boolean isNull(Object value){
		return value == null || "".equals(value.toString().trim());
	}

	/**
	 * null 时返回空串，否则返回其文本
	 */
	public static String getValue(Object value){
		return value == null ? "" : value.toString();
	}
}
