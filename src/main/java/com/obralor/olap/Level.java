/*
 * Describes one level of a dimension: its name, display label, column key and sort order. It also
 * holds a back-reference to its dimension, which Dimension sets when the level is added or set.
 */
package com.obralor.olap;

/**
 * OLAP数据模型的level类
 */
public class Level {
	private String name;

	private String label;

	private String key;

	private Integer order;

	private Dimension dimension;

	public final static String DIMENSION_LEVEL_SPLITTER=":";
	
	public Level(String name, String label, String key, Integer order, Dimension dimension) {
		super();
		this.name = name;
		this.label = label;
		this.key = key;
		this.order = order;
		this.dimension = dimension;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getKey() {
		return key;
	}

	public Integer getOrder() {
		return order;
	}

	public Dimension getDimension() {
		return dimension;
	}

	public void setDimension(Dimension dimension) {
		this.dimension = dimension;
	}

	/**
	 * 获取维度和层次名称，通过分隔符分隔
	 * @return
	 */
	public String getDimensionLevelName(){
		// Yields names like "time:month", so the dimension must be set first.
		return getDimension().getDimensionName()+DIMENSION_LEVEL_SPLITTER+getName();
	}
}
