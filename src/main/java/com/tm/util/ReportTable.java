package com.tm.util;

import java.util.ArrayList;

/** A table of binary columns (Base64) for the reports: {@code name{rows{n}col{name#unit#type#data}...}}. */
public final class ReportTable {

	private final String name;
	private final int rows;
	private final ArrayList<String> columns = new ArrayList<String>();

	public ReportTable(final String name, final int rows) {
		this.name = name;
		this.rows = rows;
	}

	public final void addColumn(final String columnName, final String unit, final String type, final String base64Data) {
		columns.add(columnName + "#" + unit + "#" + type + "#" + base64Data);
	}

	public final void appendTo(final StringBuilder sb) {
		sb.append(name).append("{rows{").append(rows).append("}");
		for (final String column : columns) {
			sb.append("col{").append(column).append("}");
		}
		sb.append("}");
	}
}
