/*
 * Serializable bean for one SQL entry of the list configuration: its key, description, column
 * headers, column widths and query, each kept as a raw string.
 */
package com.alvelia.lov;

import java.io.Serializable;

public class SQLObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String description;
	private String colHeader;
	/**
	 * Kept as one unsplit string, such as "10, 90" in the reader tests.
	 */
	private String colHeaderWidth;
	private String query;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getColHeader() {
		return colHeader;
	}

	public void setColHeader(String colHeader) {
		this.colHeader = colHeader;
	}

	public String getColHeaderWidth() {
		return colHeaderWidth;
	}

	public void setColHeaderWidth(String colHeaderWidth) {
		this.colHeaderWidth = colHeaderWidth;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
}
