/*
 * Builds and runs one aggregate SQL query through Spring's JdbcTemplate, which setDataSource must
 * create before calOLAP is called. calOLAP turns the filter string into a WHERE clause with bound
 * parameters. exCalOLAP then adds the selected columns, optional LEFT JOINs, GROUP BY and ORDER
 * BY. Bare column names get the main table as prefix, and a "column:format" key becomes a to_char
 * call.
 */
package com.obralor.olap;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlParameterValue;

public class Olap {
	private JdbcTemplate jdbcTemplate;
	/**
	 * Checked in this order so two-character operators win: "a>=1" is split on ">=" rather than on
	 * ">" or "=".
	 */
	private String[] operators = new String[] { "!=", "<>", "<=", ">=", "<", ">", "=" };

	public List<Map<String, Object>> calOLAP(String tableName, String joinTable, String fact, String dimension, String filters,
			String orderBy) {

		// 查询条件拼接
		String[] filterses = StringUtils.isBlank(filters) ? new String[0] : filters.split(" AND ");
		// Only the exact uppercase " AND " separates conditions.
		StringBuilder where = new StringBuilder(filterses.length > 0 ? " WHERE " : "");
		List<Object> args = new ArrayList<Object>();
		for (int i = 0; i < filterses.length; i++) {
			String filter = filterses[i];
			// NULL checks carry no value, so the whole condition is kept as text and only gets the
			// table prefix.
			if (filter.toUpperCase().indexOf("IS NOT NULL") > -1 || filter.toUpperCase().indexOf("IS NULL") > -1) {
				if (i > 0) {
					where.append(" AND ");
				}
				where.append(tablePlusColumn(tableName, filter));
			} else {
				String operator = "=";
				for (int j = 0; j < operators.length; j++) {
					if (filter.indexOf(operators[j]) > -1) {
						operator = operators[j];
						break;
					}
				}
				String[] ws = filter.split(operator);
				if (i > 0) {
					where.append(" AND ");
				}
				String key = ws[0].trim();
				// Strips surrounding single quotes and undoes quote doubling, so 'a''b' binds a'b.
				String value = StringUtils.unwrap(ws[1].trim(), "'").replace("''", "'");
				if (key.indexOf(":") > -1) {
					// 时间函数
					key = getColumn(key, tableName);
				}
				where.append(tablePlusColumn(tableName, key) + operator + "?");
				// Each value is bound as a parameter with SQL type OTHER rather than written into
				// the SQL text.
				args.add(new SqlParameterValue(Types.OTHER, value));
			}
		}
		return exCalOLAP(tableName, joinTable, fact, dimension, where.toString(), orderBy, args.toArray());
	}

	private List<Map<String, Object>> exCalOLAP(String tableName, String joinTable, String fact, String dimension, String where,
			String orderBy, Object[] args) {
		String columns = fact;
		String groupBy = "";
		if (StringUtils.isNotBlank(dimension)) {
			String[] dimensions = dimension.split(",");
			StringBuilder dimenPlus = new StringBuilder("");
			for (String dss : dimensions) {
				if (dimenPlus.length() > 0) {
					dimenPlus.append(", ");
				}
				String column = getColumn(dss, tableName);
				dimenPlus.append(column);
				// Keeps the fact expressions last. For dimension "created:year,region" and fact
				// "sum(x)" on table t, columns becomes "to_char(t.created, 'yyyy') AS created,
				// t.region AS region, sum(x)", and each dimension column also goes into GROUP BY.
				columns = StringUtils.removeEnd(columns, fact) + column + " AS " + dss.split(":")[0] + ", " + fact;
			}
			groupBy = " GROUP BY " + dimenPlus;
		}
		if (StringUtils.isNotBlank(orderBy)) {
			orderBy = " ORDER BY " + orderBy;
		} else {
			orderBy = "";
		}
		String sql = "SELECT " + columns + " FROM " + tableName + where + groupBy + orderBy;
		// Each "+"-separated entry is "table" or "table[foreignKey,primaryKey]".
		// "dept+user[owner_id,uid]" on table t joins on dept.id=t.dept_id and user.uid=t.owner_id,
		// and the SQL is rebuilt with the joins placed before WHERE.
		if (StringUtils.isNotBlank(joinTable)) {
			StringBuilder join = new StringBuilder("");
			String[] joinTableNames = joinTable.split("\\+");
			for (String joinTableName : joinTableNames) {
				String joinName = joinTableName;
				String joinTablePrimary = "id";
				String tableForeign = joinName + "_id";
				if (joinTableName.indexOf("[") > -1 && joinTableName.indexOf("]") > -1) {
					joinName = joinTableName.substring(0, joinTableName.indexOf("["));
					String priFor = joinTableName.substring(joinTableName.indexOf("[") + 1, joinTableName.indexOf("]"));
					tableForeign = priFor.split(",")[0];
					if (priFor.split(",").length == 2) {
						joinTablePrimary = priFor.split(",")[1];
					}
				}
				join.append(" LEFT JOIN " + joinName);
				join.append(" ON " + joinName + "." + joinTablePrimary + "=" + tablePlusColumn(tableName, tableForeign));
			}
			sql = "SELECT " + columns + " FROM " + tableName + join + where + groupBy + orderBy;
		}
		return jdbcTemplate.queryForList(sql, args);

	}

	/**
	 * A name that already contains a dot counts as qualified and is returned unchanged.
	 */
	private String tablePlusColumn(String tableName, String columnName) {
		String tablePlusColumn = columnName;
		if (columnName.indexOf(".") == -1) {
			tablePlusColumn = tableName + "." + columnName;
		}
		return tablePlusColumn;
	}

	private String getColumn(String key, String tableName) {
		if (key.indexOf(":") > -1) {
			String column = key.split(":")[0].trim();
			String format = key.split(":")[1].trim();
			// Only year, month and day are translated; any other text after the colon is passed to
			// to_char as the format itself.
			if (format.equals("year")) {
				format = "yyyy";
			} else if (format.equals("month")) {
				format = "yyyy-mm";
			} else if (format.equals("day")) {
				format = "yyyy-mm-dd";
			}
			return "to_char(" + tablePlusColumn(tableName, column) + ", '" + format + "')";
		}
		return tablePlusColumn(tableName, key);
	}

	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}
}
