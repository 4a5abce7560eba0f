/*
 * Holds one cube's model: a fact table, named facts, named dimensions and a filter string. Facts
 * and dimensions are registered by name and later looked up when comma-separated request strings
 * are turned into Fact or Level objects. Fact lookups ignore case; dimension and level lookups do
 * not.
 */
package com.obralor.olap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang3.StringUtils;

/**
 * OLAP的cube
 */
public class Cube {
	private FactTable factTable;

	/**
	 * Case-insensitive, so "Total" and "total" address the same fact, and adding a fact under an
	 * equal name replaces the earlier one.
	 */
	private Map<String, Fact> factsMap = new CaseInsensitiveMap();

	private Map<String, Dimension> dimensionsMap = new HashMap<String, Dimension>();

	private String filter;

	private static final String ELEMENT_SEPARATOR = ",";
	private static final String LEVEL_SEPARATOR = ":";

	public Cube() {
	}

	public Cube(FactTable factTable) {
		this.factTable = factTable;
	}

	/**
	 * 得到事实表对象
	 * 
	 * @return
	 */
	public FactTable getFactTable() {
		return factTable;
	}

	public void setFactTable(FactTable factTable) {
		this.factTable = factTable;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public void addFact(Fact fact) {
		factsMap.put(fact.getFactName(), fact);
	}

	public Fact getFact(String factName) {
		return factsMap.get(factName);
	}

	public void addDimension(Dimension dimension) {
		dimensionsMap.put(dimension.getDimensionName(), dimension);
	}

	public Dimension getDimension(String dimensionName) {
		return dimensionsMap.get(dimensionName);
	}

	/**
	 * 从字符串中解析出fact对象
	 * 
	 * @param factsString
	 *            事实名称字符串，通过逗号分隔
	 * @return 返回解析后的fact对象集合，没有则返回空集合
	 */
	public Set<Fact> getFactsFromFactNameString(String factsString) {
		// Names that resolve to no fact are dropped silently. Repeated names collapse because Fact
		// equality is by name, so "a, b, a" yields at most two facts.
		String[] factStrings = factsString.split(ELEMENT_SEPARATOR);
		Set<Fact> facts = new HashSet<Fact>();
		for (String factString : factStrings) {
			Fact fact = getFact(factString.trim());
			if (fact != null)
				facts.add(fact);
		}
		return facts;
	}

	/**
	 * 从字符串中获取维度对象
	 * 
	 * @param dimensionsString
	 *            维度对象字符串，通过逗号分隔
	 * @return 返回解析后的dimension的level对象集合（按照level顺序排列），没有则返回空集合
	 */
	public List<Level> getLevelsFromDimensionString(String dimensionsString) {
		List<Level> levels = new LinkedList<Level>();
		if (StringUtils.isBlank(dimensionsString))
			return levels;
		String[] dimensionStrings = dimensionsString.split(ELEMENT_SEPARATOR);
		// Each element is "dimension" or "dimension:level". For "time:month, region" the result
		// holds time's level named month, then region's lowest-order level. Unknown dimensions or
		// levels, and elements with more than one colon, add nothing.
		dimensionLoop: for (String dimensionString : dimensionStrings) {
			String[] dimenLevelPair = dimensionString.trim().split(LEVEL_SEPARATOR);
			Dimension dimension = null;
			if (dimenLevelPair.length > 0 && (dimension = getDimension(dimenLevelPair[0].trim())) == null)
				continue;
			if (dimenLevelPair.length == 2) {
				Level level;
				for (Iterator<Level> iterator = dimension.getLevels().iterator(); iterator.hasNext();) {
					level = iterator.next();
					if (level.getName().equals(dimenLevelPair[1].trim())) {
						levels.add(level);
						// 进入下一个dimension循环
						continue dimensionLoop;
					}
				}
			} else if (dimenLevelPair.length == 1) {
				// 直接采用第一个Level
				if (dimension.getLevels().size() > 0) {
					// Dimension keeps its levels sorted by order, so index 0 is the level with the
					// smallest order.
					levels.add(dimension.getLevels().get(0));
				}
			}
		}
		return levels;
	}

}
