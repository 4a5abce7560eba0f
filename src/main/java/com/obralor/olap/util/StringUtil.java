/*
 * Collects the first capture group of each regular expression match in text, keeping the order in
 * which the matches occur.
 */
package com.obralor.olap.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * 得到text中每个regex匹配的第一个分组，按出现顺序排列
	 * 
	 * @param text
	 * @param regex
	 * @return
	 */
	public static List<String> getMatchedGroups(String text, String regex) {
		List<String> groups = new ArrayList<String>();
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find()) {
			// group(1) needs the regex to contain a capturing group, or Matcher throws
			// IndexOutOfBoundsException; a group that took no part in a match adds null.
			groups.add(m.group(1));
		}
		return groups;
	}
}
