/*
 * Maps short numeric code strings to one or more group numbers in a table filled once when the
 * class loads, and answers whether two codes share no group. After the static block nothing
 * changes the table, so every call reads the same data.
 */
package com.tm.util;

import java.util.Hashtable;

public final class CodeGroups {

	private static final Integer GROUP_1 = 1;
	private static final Integer GROUP_2 = 2;
	private static final Integer GROUP_3 = 3;
	private static final Integer GROUP_4 = 4;
	private static final Integer GROUP_5 = 5;
	private static final Integer GROUP_6 = 6;
	private static final Integer GROUP_7 = 7;
	private static final Integer GROUP_8 = 8;
	private static final Integer GROUP_9 = 9;
	private static final Integer GROUP_10 = 10;
	private static final Integer GROUP_11 = 11;

	/**
	 * Key is a code and value lists every group it belongs to, so one code can overlap many
	 * others: "338" sits in groups 1, 2, 5, 7 and 10 and so shares a group with "344", "350",
	 * "372", "346" and "376".
	 */
	private static final Hashtable<String, Integer[]> groupsByCode;
	static {
		groupsByCode = new Hashtable<String, Integer[]>();

		groupsByCode.put("338", new Integer[] { GROUP_1, GROUP_2, GROUP_5, GROUP_7, GROUP_10 });
		groupsByCode.put("344", new Integer[] { GROUP_1 });
		groupsByCode.put("350", new Integer[] { GROUP_2 });
		groupsByCode.put("282", new Integer[] { GROUP_3 });
		groupsByCode.put("289", new Integer[] { GROUP_3 });
		groupsByCode.put("310", new Integer[] { GROUP_4, GROUP_11 });
		groupsByCode.put("311", new Integer[] { GROUP_4, GROUP_11 });
		groupsByCode.put("372", new Integer[] { GROUP_5 });
		groupsByCode.put("404", new Integer[] { GROUP_6 });
		groupsByCode.put("405", new Integer[] { GROUP_6 });
		groupsByCode.put("346", new Integer[] { GROUP_7 });
		groupsByCode.put("220", new Integer[] { GROUP_8 });
		groupsByCode.put("297", new Integer[] { GROUP_8 });
		groupsByCode.put("212", new Integer[] { GROUP_9 });
		groupsByCode.put("293", new Integer[] { GROUP_9 });
		groupsByCode.put("376", new Integer[] { GROUP_10 });
		groupsByCode.put("200", new Integer[] { GROUP_11 });
		groupsByCode.put("316", new Integer[] { GROUP_11 });
		groupsByCode.put("890", new Integer[] { GROUP_11 });
	}

	/**
	 * Two country codes are exclusive if they do not belong to the same group.
	 * 
	 * @return true if the two codes belong to different groups.
	 */
	public static boolean areExclusive(String one, String two) {
		// Null for either code gives false, and equal codes give false. A second code missing from
		// the table gives true, and so does a first code missing from it. Otherwise the result is
		// false only when some group appears in both lists: "310" and "200" meet in group 11, so
		// false; "344" and "350" share nothing, so true.
		boolean excl = false;
		if (one != null && two != null) {
			if (two.equals(one)) {
				excl = false;
			} else if (groupsByCode.containsKey(two)) {
				Integer[] s1 = groupsByCode.get(two);
				Integer[] s2 = groupsByCode.get(one);

				if (s2 != null) {
					for (Integer g1 : s1) {
						for (Integer g2 : s2)
							if (g1 == g2) {
								excl = false;
								return excl;
							}
					}
				}
				excl = true;
			} else
				excl = true;
		} else
			excl = false;
		return excl;
	}

}
