/*
 * Turns a cube query (chosen fact names, dimension level names and a runtime filter) into one SQL
 * string, runs it through Spring JDBC, and returns the rows as column-to-value maps. The SQL is
 * built from select, from, join, group-by and order-by fragments, most of them delegated to the
 * injected SqlBuilder. After the query, each dimension id in a row is replaced by its label,
 * fetched with one extra query per distinct id. Two summary rows, totals and then averages, are
 * appended at the end. Both setters must be called before report or getSql, since the fields start
 * null.
 */
package com.obralor.olap;

import com.obralor.olap.util.StringUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class OlapReporter {

	/**
	 * Created from the DataSource in setDataSource; runs both the main report query and the per-id
	 * label lookups.
	 */
	private JdbcTemplate jdbcTemplate;

	private SqlBuilder sqlBuilder;

	/**
	 * The last two rows returned are the total and average summaries, unless the query returned no
	 * rows.
	 */
	public List<Map<String, Object>> report(Cube cube, String factsString, String dimensionsString, String filter) {
		Set<Fact> facts = cube.getFactsFromFactNameString(factsString);
		List<Level> levels = cube.getLevelsFromDimensionString(dimensionsString);
		String sql = getSql(cube, facts, levels, filter);

		// The later steps change these maps and this list in place rather than copying them.
		List<Map<String, Object>> resultWithDimensionId = jdbcTemplate.queryForList(sql);

		List<Map<String, Object>> resultWithoutSummary = replaceDimensionIdWithLabel(resultWithDimensionId, levels);
		List<Map<String, Object>> result = addSummaryToResult(cube, resultWithoutSummary);
		return result;

	}

	/**
	 * The column named by getDimensionLevelName holds an id for each level. Each distinct id is
	 * looked up once through buildDimensionLabelStatement and cached in idLabelMap, so ten rows
	 * sharing id 3 cost a single query. The label then overwrites the id in the same record.
	 */
	private List<Map<String, Object>> replaceDimensionIdWithLabel(List<Map<String, Object>> resultWithDimensionId,
			List<Level> levels) {
		for (Level level : levels) {
			Map<Integer, String> idLabelMap = new HashMap<Integer, String>();
			for (Map<String, Object> record : resultWithDimensionId) {
				Object rawId = record.get(level.getDimensionLevelName());
				Integer levelId = null;
				String levelLabel = null;
				// Whatever Number type the driver returns (Long, BigDecimal and so on) is narrowed
				// to int, so equal ids share one cache key.
				if (rawId instanceof Number) {
					levelId = ((Number) rawId).intValue();
				} else {
					levelId = (Integer) rawId;
				}

				if (idLabelMap.containsKey(levelId)) {
					levelLabel = idLabelMap.get(levelId);
				} else {
					if (null != levelId) {
						String sql = sqlBuilder.buildDimensionLabelStatement(level, levelId);
						// queryForObject needs exactly one row from the label statement; zero or
						// several rows make Spring throw instead of returning a label.
						levelLabel = jdbcTemplate.queryForObject(sql, new RowMapper<String>() {
							@Override
							public String mapRow(ResultSet rs, int rowNum) throws SQLException {
								return rs.getString(1);
							}
						});
					}
					// Stored even when the id is null and the label stays null, so a null id is
					// handled at most once per level.
					idLabelMap.put(levelId, levelLabel);
				}
				record.put(level.getDimensionLevelName(), levelLabel);
			}
		}
		return resultWithDimensionId;
	}

	/**
	 * Gives the generated SQL without running it; the fact and dimension strings are parsed the
	 * same way report parses them.
	 */
	public String getSql(Cube cube, String factsString, String dimensionsString, String filter) {
		Set<Fact> facts = cube.getFactsFromFactNameString(factsString);
		List<Level> levels = cube.getLevelsFromDimensionString(dimensionsString);
		return getSql(cube, facts, levels, filter);
	}

	private String getSql(Cube cube, Set<Fact> facts, List<Level> levels, String filter) {
		StringBuilder sb = new StringBuilder();
		// The fragments are joined in SQL clause order. The runtime filter only reaches the join
		// fragment, where it is attached to the dimension joins.
		String sql = sb.append(buildSelectStatement(cube, facts, levels)).append(buildFromStatement(cube))
				.append(buildJoinStatement(cube, levels, filter)).append(buildGroupStatement(cube, levels))
				.append(buildOrderStatement(cube, levels)).toString();
		return sql;
	}

	/**
	 * Keys containing a colon are treated as dimension label columns and get the marker text
	 * "total" and "average" instead of numbers. Facts with AVG aggregation are averaged over their
	 * non-null row values. Other facts are summed after nulls in the rows themselves are set to 0.
	 * Ratio facts whose calculation contains a slash are then recomputed from the totals.
	 */
	private List<Map<String, Object>> addSummaryToResult(Cube cube, List<Map<String, Object>> resultWithoutSummary) {

		// With no rows there is nothing to summarise, so no summary rows are added.
		if (resultWithoutSummary.size() == 0) {
			return resultWithoutSummary;
		}
		Map<String, Object> totalSummary = new HashMap<String, Object>();
		Map<String, Object> averageSummary = new HashMap<String, Object>();
		Map<String, List<Object>> avgFact = new HashMap<String, List<Object>>();
		for (Map<String, Object> record : resultWithoutSummary) {
			for (String key : record.keySet()) {
				Fact fact = cube.getFact(key);
				if (fact != null && fact.getAggregate() == Aggregate.AVG) {
					if (avgFact.get(key) == null) {
						avgFact.put(key, new ArrayList<Object>());
					}
					if (record.get(key) != null) {
						avgFact.get(key).add(record.get(key));
					}
				} else {
					if (record.get(key) == null) {
						// Writing back into the row means the returned data shows 0 rather than
						// null for missing non-AVG values.
						record.put(key, 0);
					}
					if (key.contains(":")) {
						if (!totalSummary.containsKey(key)) {
							totalSummary.put(key, "total");
						}
					} else {
						if (!totalSummary.containsKey(key)) {
							totalSummary.put(key, record.get(key));
						} else {
							totalSummary.put(key, addObjects(record.get(key), totalSummary.get(key)));
						}
					}
				}
			}
		}
		if (avgFact.size() > 0) {
			for (String key : avgFact.keySet()) {
				List<Object> list = avgFact.get(key);
				if (list != null && list.size() > 0) {
					BigDecimal avgTotal = BigDecimal.ZERO;
					for (Object val : list) {
						avgTotal = avgTotal.add(new BigDecimal(val.toString()));
					}
					// Scale 2 with half-down rounding: values 1, 2 and 2 give 5/3, stored as 1.67.
					totalSummary.put(key, avgTotal.divide(new BigDecimal(list.size() + ""), 2, BigDecimal.ROUND_HALF_DOWN));
				} else {
					// Reached when every row had null for this AVG fact.
					totalSummary.put(key, 0);
				}
			}

		}
		for (String key : totalSummary.keySet()) {
			Fact fact = cube.getFact(key);
			// Only calculations with a slash are recomputed: the first word-character name in the
			// calculation is divided by each following one in turn, using the summed totals. For
			// a/b with totals a=10 and b=4 the rate is 2.50; a zero divisor sets the rate to 0 and
			// stops the division.
			if (fact != null && fact.getCalculation().split("/").length > 1) {
				List<String> factNames = StringUtil.getMatchedGroups(fact.getCalculation(), "(\\w+)");
				// Every name in the calculation needs an entry in totalSummary, so the facts it
				// refers to have to be part of the query.
				BigDecimal rate = new BigDecimal(totalSummary.get(factNames.get(0)).toString());
				for (int i = 1; i < factNames.size(); i++) {
					if (new BigDecimal(totalSummary.get(factNames.get(i)).toString()).signum() == 0) {
						rate = BigDecimal.ZERO;
						break;
					}
					rate = rate.divide(new BigDecimal(totalSummary.get(factNames.get(i)).toString()), 2,
							BigDecimal.ROUND_HALF_DOWN);
				}
				totalSummary.put(fact.getFactName(), rate);
				// The average row shows the same rate as the total row, not a mean of per-row
				// rates.
				averageSummary.put(fact.getFactName(), rate);
			} else if (fact != null && fact.getAggregate() == Aggregate.AVG) {
				averageSummary.put(fact.getFactName(), totalSummary.get(fact.getFactName()));
			} else {
				if (key.contains(":")) {
					averageSummary.put(key, "average");
				} else {
					// Divides by the data row count only, because the summary rows are not
					// appended yet; a total of 10 over 4 rows gives 2.5.
					averageSummary.put(key, divideObject(totalSummary.get(key), resultWithoutSummary.size()));
				}
			}

		}
		resultWithoutSummary.add(totalSummary);
		resultWithoutSummary.add(averageSummary);
		return resultWithoutSummary;

	}

	/**
	 * Pairs of the same type (Integer, Long, Double or Float) keep that type. Mixed or other types
	 * fall back to BigDecimal through their string forms, so Integer 2 plus Long 3 gives
	 * BigDecimal 5. A null operand returns the other one.
	 */
	private Object addObjects(Object obj1, Object obj2) {
		if (obj1 == null) {
			return obj2;
		}
		if (obj2 == null) {
			return obj1;
		}
		if (obj1 instanceof Integer && obj2 instanceof Integer) {
			return ((Integer) obj1).intValue() + ((Integer) obj2).intValue();
		}
		if (obj1 instanceof Long && obj2 instanceof Long) {
			return (((Long) obj1).longValue() + ((Long) obj2).longValue());
		}
		if (obj1 instanceof Double && obj2 instanceof Double) {
			return (((Double) obj1) + ((Double) obj2));
		}
		if (obj1 instanceof Float && obj2 instanceof Float) {
			return (((Float) obj1) + ((Float) obj2));
		}
		return new BigDecimal(obj1.toString()).add(new BigDecimal(obj2.toString()));

	}

	/**
	 * Converts to float before dividing and always returns a Float. Size is never zero here,
	 * because empty results return before any division.
	 */
	private Float divideObject(Object obj, int size) {
		if (obj instanceof Integer) {
			return ((Integer) obj).floatValue() / size;
		}
		if (obj instanceof Long) {
			return ((Long) obj).floatValue() / size;
		}
		if (obj instanceof Double) {
			return (((Double) obj).floatValue() / size);
		}
		if (obj instanceof Float) {
			return ((Float) obj) / size;
		}
		return new BigDecimal(obj.toString()).floatValue() / size;
	}

	/**
	 * Columns come in a fixed order: level selectors in the given level order, then plain facts,
	 * then computed facts. They are joined with commas after "select ".
	 */
	public String buildSelectStatement(Cube cube, Set<Fact> facts, List<Level> levels) {
		StringBuilder sb = new StringBuilder("select ");
		List<String> selectors = new LinkedList<String>();
		for (Level level : levels) {
			selectors.add(sqlBuilder.buildSelectStatementByLevel(level));
		}
		for (Fact fact : facts) {
			if (fact.isComputed() == false) {
				selectors.add(sqlBuilder.buildSelectStatementByFact(fact));
			}
		}
		for (Fact fact : facts) {
			if (fact.isComputed() == true) {
				selectors.add(sqlBuilder.buildSelectStatementByComputedFact(cube, fact));
			}
		}
		sb.append(StringUtils.join(selectors, ","));
		return sb.toString();
	}

	public String buildFromStatement(Cube cube) {
		return sqlBuilder.buildFromStatement(cube.getFactTable());
	}

	/**
	 * Joins every dimension used by a requested level or named in the runtime filter. Each filter
	 * part must look like dimension:condition, and the dimension must exist in the cube. The
	 * dimension rewrites level names in the condition to level keys. Conditions are grouped by
	 * dimension name and passed to that dimension's join.
	 */
	public String buildJoinStatement(Cube cube, List<Level> levels, String runtimeFilter) {
		StringBuilder sb = new StringBuilder();
		Set<Dimension> dimensions = new HashSet<Dimension>();

		for (Level level : levels) {
			dimensions.add(level.getDimension());
		}

		Map<String, Set<String>> filterMap = new HashMap<String, Set<String>>();
		if (StringUtils.isNotBlank(runtimeFilter)) {
			// split on commas that are not inside parentheses
			for (String eachFilterString : runtimeFilter.split(",(?![^\\(]*\\))")) {
				// For example, "area:city in (1,2),time:year=2020" splits into two parts, and the
				// comma inside the parentheses stays in the first part.
				if (!eachFilterString.contains(":")) {
					throw new IllegalArgumentException("Runtime Filter必须包含dimension name和level name，且他们之间用冒号分隔");
				}
				String[] dimensionArray = eachFilterString.split(":");
				String dimensionName = dimensionArray[0].trim();
				Dimension dimension = cube.getDimension(dimensionName);
				if (dimension == null) {
					throw new IllegalArgumentException("Runtime Filter传入的dimension：" + dimensionName + "并没有在cube中定义");
				}
				if (!dimensions.contains(dimension)) {
					dimensions.add(dimension);
				}
				String filterContent = dimensionArray[1].trim();

				filterContent = dimension.replaceLevelNameWithLevelKey(filterContent);
				if (filterMap.containsKey(dimensionName)) {
					filterMap.get(dimensionName).add(filterContent);
				} else {
					HashSet<String> filters = new HashSet<String>();
					filters.add(filterContent);
					filterMap.put(dimensionName, filters);
				}
			}
		}

		List<Dimension> dimensionList = new LinkedList<Dimension>();
		dimensionList.addAll(dimensions);
		// Dimensions are joined in ascending order of their join type's ordinal. Dimensions with
		// equal ordinals keep the unspecified HashSet iteration order.
		Collections.sort(dimensionList, new Comparator<Dimension>() {
			@Override
			public int compare(Dimension d1, Dimension d2) {
				return d1.getJoinType().getOrdinal().compareTo(d2.getJoinType().getOrdinal());
			}
		});

		for (Dimension dimension : dimensionList) {
			Set<String> runtimeFilters = filterMap.get(dimension.getDimensionName());
			if (runtimeFilters == null) {
				runtimeFilters = new HashSet<String>();
			}
			sb.append(buildJoinStatementByDimension(cube.getFactTable().getTableName(), dimension, runtimeFilters));
		}
		return sb.toString();
	}

	private String buildJoinStatementByDimension(String factTable, Dimension dimension, Set<String> runtimeFilters) {
		StringBuilder sb = new StringBuilder();
		// A dimension whose table is named date_dimension, in any letter case, gets the date join;
		// every other dimension gets the normal join.
		if (dimension.getTable().equalsIgnoreCase("date_dimension")) {
			sb.append(sqlBuilder.buildDateJoinStatement(factTable, dimension, runtimeFilters));
		} else {
			sb.append(sqlBuilder.buildNormalJoinStatement(factTable, dimension, runtimeFilters));
		}
		return sb.toString();
	}

	public String buildWhereStatement(Cube cube, String filter) {
		return sqlBuilder.buildWhereStatement(cube, filter);
	}

	/**
	 * Groups by dimension table and level key for each level, in level order, for example " group
	 * by region.city_id,time.year". With no levels the query has no group-by clause.
	 */
	public String buildGroupStatement(Cube cube, List<Level> levels) {
		if (levels == null || levels.size() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder(" group by ");
		List<String> groupBys = new LinkedList<String>();
		for (Level level : levels) {
			groupBys.add(level.getDimension().getTable() + "." + level.getKey());
		}
		return sb.append(StringUtils.join(groupBys, ",")).toString();
	}
	
	/**
	 * Uses the same table.key list as the group clause, so rows come back sorted by the grouping
	 * columns.
	 */
	public String buildOrderStatement(Cube cube, List<Level> levels) {
		if (levels == null || levels.size() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder(" order by ");
		List<String> orderBys = new LinkedList<String>();
		for (Level level : levels) {
			orderBys.add(level.getDimension().getTable() + "." + level.getKey());
		}
		return sb.append(StringUtils.join(orderBys, ",")).toString();
	}

	public void setSqlBuilder(SqlBuilder sqlBuilder) {
		this.sqlBuilder = sqlBuilder;
	}

	public void setDataSource(DataSource dataSource) {
		// A new template is created on each call, wrapping the given data source.
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

}
