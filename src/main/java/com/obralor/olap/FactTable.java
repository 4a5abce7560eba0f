/*
 * Holds the fact table's name and a filter condition, both set once in the constructor and only
 * read afterwards.
 */
package com.obralor.olap;

/**
 * OLAP数据模型的事实表类
 */
public class FactTable {
	private String tableName;

	private String tableFilter;

	public FactTable(String tableName, String tableFilter) {
		this.tableName = tableName;
		this.tableFilter = tableFilter;
	}

	public String getTableName() {
		return tableName;
	}

	public String getTableFilter() {
		return tableFilter;
	}
}
