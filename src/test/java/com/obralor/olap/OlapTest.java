package com.obralor.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class OlapTest extends DatabaseTest {

	@Test
	void calOLAPSelectsEveryDimensionBeforeTheFacts() {
		Olap olap = new Olap();
		olap.setDataSource(dataSource);
		List<Map<String, Object>> rows = olap.calOLAP("sales", "region", "sum(sales.amount) AS total, count(region.name) AS n",
				"sale_date:month,status", "status!='refund' AND sale_date:month=2024-02 AND product_id IS NOT NULL", "status");
		assertEquals(2, rows.size());
		assertEquals(Map.of("sale_date", "2024-02", "status", "open", "total", new BigDecimal("5.00"), "n", 1L), rows.get(0));
		assertEquals(Map.of("sale_date", "2024-02", "status", "paid", "total", new BigDecimal("27.25"), "n", 2L), rows.get(1));
	}
}
