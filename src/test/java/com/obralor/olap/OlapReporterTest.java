/*
 * Checks OlapReporter end to end against the shared test tables: parsing fact and level names,
 * building SQL with joins and filters, and running reports. Each test gets a fresh cube over
 * sales, with refunds filtered out, plus region and date dimensions. A reporter is wired to
 * PostgresqlBuilder and the shared dataSource. Some tests compare generated SQL text exactly, so
 * changes to spacing in the builder break them.
 */
package com.obralor.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.obralor.olap.sqlbuilder.PostgresqlBuilder;

public class OlapReporterTest extends DatabaseTest {
	private Cube cube;
	private Dimension region;
	private Dimension date;
	private OlapReporter reporter;

	/**
	 * Rebuilt before each test because some tests add facts to the cube.
	 */
	@BeforeEach
	void buildCube() {
		cube = new Cube(new FactTable("sales", "status <> 'refund'"));
		cube.addFact(new Fact("amount", "sum(amount)", null));
		cube.addFact(new Fact("orders", "count(sales.id)", null));
		cube.addFact(new Fact("paid", "count(sales.id)", "status = 'paid'"));
		cube.addFact(new Fact("avgAmount", "avg(amount)", null));
		// Refers to two other facts by name, so it is a computed fact rather than an aggregate.
		cube.addFact(new Fact("price", "amount/orders", null));
		region = new Dimension("region", "region", "id", "region_id", JoinType.INNER, null);
		region.addLevel(new Level("name", "name", "id", 1, null));
		// Joins on sale_date; the expected SQL below shows this becoming a match on year, month
		// and day.
		date = new Dimension("date", "date_dimension", "id", "sale_date", JoinType.LEFT, null);
		date.addLevel(new Level("month", "month", "month", 2, null));
		date.addLevel(new Level("year", "year", "year", 1, null));
		cube.addDimension(region);
		cube.addDimension(date);
		reporter = new OlapReporter();
		reporter.setSqlBuilder(new PostgresqlBuilder());
		reporter.setDataSource(dataSource);
	}

	@Test
	void cubePicksFactsAndLevelsByName() {
		// Name matching ignores case ("Orders" finds orders) and unknown names such as "nothing"
		// are dropped.
		assertEquals(Set.of(cube.getFact("amount"), cube.getFact("orders")), cube.getFactsFromFactNameString("amount, Orders, nothing"));
		// The unknown dimension city and the unknown level week are skipped. The result holds
		// three levels, and a blank string gives none.
		assertEquals(Arrays.asList(region.getLevel("name"), date.getLevel("month"), date.getLevel("year")),
				cube.getLevelsFromDimensionString("region, date:month, city, date:week, date"));
		assertTrue(cube.getLevelsFromDimensionString(" ").isEmpty());
		// A distinct count parses as COUNT, with "distinct" kept in the field.
		Fact distinct = new Fact("buyers", "count(distinct region_id)", null);
		assertEquals(Aggregate.COUNT, distinct.getAggregate());
		assertEquals("distinct region_id", distinct.getFactField());
		assertTrue(cube.getFact("price").isComputed());
	}

	@Test
	void factCalculationOfNeitherFormIsRejected() {
		assertThrows(IllegalArgumentException.class, () -> new Fact("x", "amount", null));
		assertThrows(IllegalArgumentException.class, () -> new Fact("x", "median(amount)", null));
	}

	@Test
	void getSqlJoinsDimensionsWithRuntimeFilters() {
		String sql = reporter.getSql(cube, "amount, paid, price", "region, date:month", "region:name in (1,2)");
		assertTrue(sql.startsWith("select region.id as \"region:name\",date_dimension.month as \"date:month\","), sql);
		// A conditional count turns into a sum of a case expression that yields 1 when the fact's
		// condition holds.
		assertTrue(sql.contains("sum(case when status = 'paid' then 1 else 0 end) as \"paid\""), sql);
		assertTrue(sql.contains(" case when count(sales.id) ::real = 0  then 0 else sum(amount) ::real/count(sales.id) ::real end as \"price\""), sql);
		// The runtime filter on region:name moves into the region subquery, using the level's
		// column id. The cube's fact filter goes into the sales subquery.
		assertEquals(" from (select * from sales where status <> 'refund') as sales"
				+ " inner join  (select * from region where true and id in (1,2)) as region on sales.region_id=region.id"
				+ " left join  (select * from date_dimension where true) as date_dimension on "
				+ " extract(year from sales.sale_date)=date_dimension.year"
				+ " and extract(month from sales.sale_date)=date_dimension.month"
				+ " and extract(day from sales.sale_date)=date_dimension.day"
				+ " group by region.id,date_dimension.month order by region.id,date_dimension.month", sql.substring(sql.indexOf(" from ")));
		// Non-refund sales group into north January, north February and south February, which
		// gives 3 rows.
		assertEquals(3, new JdbcTemplate(dataSource).queryForList(sql).size());
	}

	@Test
	void runtimeFilterMustNameADimensionOfTheCube() {
		// A filter must have a known dimension prefix; a bare column or an unknown dimension is
		// rejected.
		assertThrows(IllegalArgumentException.class, () -> reporter.getSql(cube, "amount", "region", "name in (1,2)"));
		assertThrows(IllegalArgumentException.class, () -> reporter.getSql(cube, "amount", "region", "city:name = 1"));
	}

	@Test
	void reportAddsLabelsTotalAndAverage() {
		// Two region rows plus total and average. North is 10+20=30 over 2 orders and south is
		// 7.25+5+20=32.25 over 3. Price in the total row is 62.25/5=12.45, while avgAmount there
		// is 12.87, not total amount over total orders.
		List<Map<String, Object>> rows = reporter.report(cube, "amount, orders, avgAmount, price", "region", "");
		assertEquals(4, rows.size());
		assertRow(rows.get(0), "north", "30.00", "2", "15", "15");
		assertRow(rows.get(1), "south", "32.25", "3", "10.75", "10.75");
		assertRow(rows.get(2), "total", "62.25", "5", "12.87", "12.45");
		assertRow(rows.get(3), "average", "31.125", "2.5", "12.87", "12.45");
	}

	@Test
	void reportKeepsFilteredMinMaxAndGuardsEveryZeroDivisor() {
		// Only paid sales count here. South's paid amounts are 7.25 and 20, so min gives 7.25 and
		// max(-amount) gives -7.25.
		cube.addFact(new Fact("minPaid", "min(amount)", "status = 'paid'"));
		cube.addFact(new Fact("maxPaid", "max(-amount)", "status = 'paid'"));
		cube.addFact(new Fact("discount", "sum(discount)", null));
		cube.addFact(new Fact("ratios", "amount/discount + amount/orders", null));
		List<Map<String, Object>> rows = reporter.report(cube, "amount, orders, minPaid, maxPaid, discount, ratios", "region", "");
		assertEquals(new BigDecimal("7.25"), rows.get(1).get("minPaid"));
		assertEquals(new BigDecimal("-7.25"), rows.get(1).get("maxPaid"));
		// Every discount is zero, so ratios comes out 0 even though amount/orders alone is
		// nonzero. It is a Float in a region row and BigDecimal.ZERO in the total row.
		assertEquals(0f, rows.get(1).get("ratios"));
		assertEquals(BigDecimal.ZERO, rows.get(2).get("ratios"));
	}

	@Test
	void reportWithNoRowsStaysEmpty() {
		// East has no sales, so no region rows come back and no total or average rows are added.
		assertTrue(reporter.report(cube, "amount, price", "region", "region:name = 3").isEmpty());
	}

	@Test
	void buildWhereStatementTranslatesDimensionsAndLevels() {
		// "region:name" maps to the level column region.id and "date.year" to date_dimension.year;
		// sales.amount passes through unchanged.
		assertEquals(" where region.id = 1 and date_dimension.year = 2024 and sales.amount > 5",
				reporter.buildWhereStatement(cube, "region:name = 1 and date.year = 2024 and sales.amount > 5"));
	}

	@Test
	void buildWhereStatementRejectsUnknownDimensionOrLevel() {
		assertThrows(IllegalArgumentException.class, () -> reporter.buildWhereStatement(cube, "city:name = 1"));
		assertThrows(IllegalArgumentException.class, () -> reporter.buildWhereStatement(cube, "region:code = 1"));
		assertThrows(IllegalArgumentException.class, () -> reporter.buildWhereStatement(cube, "city.name = 1"));
	}

	/**
	 * Compares numbers with compareTo, so differences in scale or number type (15 against 15.00)
	 * do not fail.
	 */
	private void assertRow(Map<String, Object> row, String label, String amount, String orders, String avgAmount, String price) {
		assertEquals(label, row.get("region:name"));
		String[] expected = { amount, orders, avgAmount, price };
		String[] facts = { "amount", "orders", "avgAmount", "price" };
		for (int i = 0; i < facts.length; i++) {
			assertEquals(0, new BigDecimal(expected[i]).compareTo(new BigDecimal(row.get(facts[i]).toString())), facts[i] + " in " + row);
		}
	}
}
