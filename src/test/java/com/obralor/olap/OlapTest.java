/*
 * Runs Olap.calOLAP against the shared test tables. The tests check dimension formatting, filter
 * parsing, grouping and optional arguments, and that each result row is a map of the dimension
 * columns and the aliased facts.
 */
package com.obralor.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class OlapTest extends DatabaseTest {

	private final Olap olap = new Olap();

	@BeforeEach
	void wireOlap() {
		olap.setDataSource(dataSource);
	}

	@Test
	void calOLAPSelectsEveryDimensionBeforeTheFacts() {
		// Row 2 fails the product_id filter and row 5 is a refund. February then leaves open 5.00
		// (1 sale) and paid 7.25+20=27.25 (2 sales), ordered by status. "sale_date:month" comes
		// back under the key sale_date as "2024-02".
		List<Map<String, Object>> rows = olap.calOLAP("sales", "region", "sum(sales.amount) AS total, count(region.name) AS n",
				"sale_date:month,status", "status!='refund' AND sale_date:month=2024-02 AND product_id IS NOT NULL", "status");
		assertEquals(2, rows.size());
		assertEquals(Map.of("sale_date", "2024-02", "status", "open", "total", new BigDecimal("5.00"), "n", 1L), rows.get(0));
		assertEquals(Map.of("sale_date", "2024-02", "status", "paid", "total", new BigDecimal("27.25"), "n", 2L), rows.get(1));
	}

	@Test
	void calOLAPTakesFilterValuesAsDataAndMayLeaveOutFiltersAndOrder() {
		assertEquals(List.of(Map.of("status", "open", "n", 1L), Map.of("status", "paid", "n", 4L), Map.of("status", "refund", "n", 1L)),
				olap.calOLAP("sales", "", "count(*) AS n", "status", "", "status"));
		// The unquoted value paid is compared as data, and order may be null. Paid sales with
		// amount of at least 20 are rows 2 and 6, so the count is 2.
		assertEquals(List.of(Map.of("n", 2L)), olap.calOLAP("sales", "", "count(*) AS n", "", "status=paid AND amount>=20", null));
	}
}
