package zy.util;

import java.util.List;

public class GStringUtil {

	public static String lowerFirstChar(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		return Character.toLowerCase(text.charAt(0)) + text.substring(1);
	}

	/**
	 * Joins items with separator; with skipEmpty, null and empty items are left out.
	 */
	public static String join(List<String> items, String separator, boolean skipEmpty) {
		StringBuilder builder = new StringBuilder();
		for (String item : items) {
			if (skipEmpty && (item == null || item.isEmpty())) {
				continue;
			}
			if (builder.length() > 0) {
				builder.append(separator);
			}
			builder.append(item);
		}
		return builder.toString();
	}
}
