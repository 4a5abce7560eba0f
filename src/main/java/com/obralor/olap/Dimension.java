/*
 * Models a dimension: its table, join keys, join kind, optional filter and an ordered list of
 * levels. Adding or setting levels points each level back at this dimension and re-sorts the list
 * by order, which Cube relies on when it picks the first level. Equality and hashing use only the
 * name.
 */
package com.obralor.olap;

import com.obralor.olap.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * OLAP数据模型的维度类
 */
public class Dimension {
	private String dimensionName;

	private String table;

	private String key;

	private String foreignKey;

	private JoinType joinType;

	private String dimensionFilter;

	private List<Level> levels;

	public Dimension(String dimensionName, String table, String key, String foreignKey,
			JoinType joinType, String dimensionFilter) {
		this.dimensionName = dimensionName;
		this.table = table;
		this.key = key;
		this.foreignKey = foreignKey;
		this.joinType = joinType;
		this.dimensionFilter = dimensionFilter;
		this.levels = new ArrayList<Level>();
	}

	/**
	 * 获取维度名称
	 * 
	 * @return 维度名称
	 */
	public String getDimensionName() {
		return dimensionName;
	}

	public String getTable() {
		return table;
	}

	public String getKey() {
		return key;
	}

	public String getForeignKey() {
		return foreignKey;
	}

	/**
	 * Returns the live list, so adding to it directly skips the back-link and the re-sort that
	 * addLevel performs.
	 */
	public List<Level> getLevels() {
		return levels;
	}

	public void setLevels(List<Level> levels) {
		for (Level level : levels) {
			level.setDimension(this);
		}
		// The caller's list is kept and sorted in place, not copied.
		this.levels = levels;
		this.sortLevels();
	}

	public void addLevel(Level level) {
		level.setDimension(this);
		this.levels.add(level);
		// 对新添加的level重新排序
		sortLevels();
	}

	/**
	 * 对level进行排序，按照order值升序排列
	 */
	private void sortLevels() {
		// Every level needs a non-null order, since compareTo is called on it. Levels with equal
		// orders keep their insertion order because Collections.sort is stable.
		Collections.sort(this.levels, new Comparator<Level>() {
			@Override
			public int compare(Level level1, Level level2) {
				return level1.getOrder().compareTo(level2.getOrder());
			}
		});
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dimensionName == null) ? 0 : dimensionName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Dimension other = (Dimension) obj;
		if (dimensionName == null) {
			if (other.dimensionName != null)
				return false;
		} else if (!dimensionName.equals(other.dimensionName))
			return false;
		return true;
	}

	/**
	 * 根据level名称得到level对象
	 * 
	 * @param levelName
	 * @return
	 */
	public Level getLevel(String levelName) {
		// Matches the level name exactly and case-sensitively. If names repeat, the first match
		// wins; null means no such level.
		for (Level level : getLevels()) {
			if (level.getName().equals(levelName)) {
				return level;
			}
		}
		return null;
	}

	public JoinType getJoinType() {
		return joinType;
	}

	public void setJoinType(JoinType joinType) {
		this.joinType = joinType;
	}

	public String getDimensionFilter() {
		return dimensionFilter;
	}

	public void setDimensionFilter(String dimensionFilter) {
		this.dimensionFilter = dimensionFilter;
	}

	/**
	 * 将text文本替换的levelName替换为levelKey
	 * 
	 * @param text
	 * @return
	 */
	public String replaceLevelNameWithLevelKey(String text) {
		// Rewrites comparisons so level names become column keys: if level region has key
		// region_code, "region = 'north'" becomes "region_code = 'north'". Only names that resolve
		// to a level of this dimension are replaced, and the \b and the trailing operator leave
		// other words that contain the name untouched.
		for (String levelName : StringUtil.getMatchedGroups(text,
				"(\\w+)\\s*(?:=|!|<|>|is|in|not)")) {
			Level level = getLevel(levelName);
			if (level != null)
				text = text.replaceAll("\\b" + levelName + "(\\s*(?:=|!|<|>|is|in|not))", level.getKey()
						+ "$1");
		}
		return text;
	}

}
