/*
 * Base class for database tests: before the tests of each subclass it connects to PostgreSQL and
 * rebuilds three small tables with fixed rows. The connection comes from a system property, then
 * an environment variable, then a default. Subclasses share the static dataSource.
 */
package com.obralor.olap;

import java.util.Arrays;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * 测试用的PostgreSQL数据库：olap.test.url/user/password（系统属性或OLAP_TEST_URL等环境变量）
 */
public abstract class DatabaseTest {
	protected static DataSource dataSource;

	@BeforeAll
	static void createTables() {
		dataSource = new DriverManagerDataSource(setting("olap.test.url", "jdbc:postgresql://127.0.0.1:5432/test"),
				setting("olap.test.user", "postgres"), setting("olap.test.password", ""));
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		// Dropping first lets every run start from the same rows, whatever an earlier run left
		// behind.
		jdbc.execute("drop table if exists sales, region, date_dimension");
		jdbc.execute("create table region(id bigint, name text)");
		jdbc.execute("create table sales(id int, region_id int, product_id int, sale_date date, amount numeric, status text, discount numeric)");
		jdbc.execute("create table date_dimension(id int, year int, month int, day int)");
		jdbc.batchUpdate("insert into region values (?, ?)", Arrays.asList(new Object[] { 1, "north" },
				new Object[] { 2, "south" }, new Object[] { 3, "east" }));
		// Dates and amounts are passed as strings and cast in SQL. Row 2 has a null product_id,
		// row 5 is the only refund, and row 4 is the only open sale.
		jdbc.batchUpdate("insert into sales values (?, ?, ?, ?::date, ?::numeric, ?, ?::numeric)", Arrays.asList(
				new Object[] { 1, 1, 10, "2024-01-15", "10.00", "paid", "0.00" },
				new Object[] { 2, 1, null, "2024-02-03", "20.00", "paid", "0.00" },
				new Object[] { 3, 2, 11, "2024-02-10", "7.25", "paid", "0.00" },
				new Object[] { 4, 2, 11, "2024-02-20", "5.00", "open", "0.00" },
				new Object[] { 5, 1, 10, "2024-02-21", "100.00", "refund", "0.00" },
				new Object[] { 6, 2, 12, "2024-02-25", "20.00", "paid", "0.00" }));
		// Builds one date_dimension row per sale, with the sale's id and the year, month and day
		// split out of sale_date.
		jdbc.execute("insert into date_dimension select id, extract(year from sale_date), extract(month from sale_date),"
				+ " extract(day from sale_date) from sales");
	}

	private static String setting(String name, String fallback) {
		// Turns the property name into an environment variable name, e.g. "olap.test.url" becomes
		// "OLAP_TEST_URL".
		String env = System.getenv(name.toUpperCase().replace('.', '_'));
		// A system property wins over the environment variable, which wins over the fallback.
		return System.getProperty(name, env != null ? env : fallback);
	}
}
