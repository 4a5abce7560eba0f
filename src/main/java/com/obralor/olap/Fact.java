/*
 * Models one measure of a cube: a name, a calculation string and an optional filter. The
 * constructor accepts a single aggregate call such as "sum(price)" or "count(distinct id)", from
 * which it derives the Aggregate and the text inside the brackets. It also accepts an arithmetic
 * expression over words such as "(a+b)/c", for which both stay null, and rejects anything else.
 * Equality and hashing use only the name.
 */
package com.obralor.olap;

/**
 * OLAP数据模型的事实类
 */
public class Fact {

	private String factName;

	private String calculation;

	private String filter;

	private Aggregate aggregate;

	private String factField;

	/**
	 * Case-insensitive. The argument may hold words, dots, digits, arithmetic signs and spaces but
	 * no brackets, so the first ")" found later is the closing one.
	 */
	private final static String REGEX_NORMAL_FACT = "(?i)^(" + "count|sum|avg|max|min" + ")\\((?:distinct\\s+)?[\\w\\d\\.\\+\\*\\-/\\s]+\\)$";

	/**
	 * 判断是否是计算型的fact项，这种由一些非聚合项组合成的fact
	 */
	private final static String REGEX_COMPUTED_FACT = "\\(*\\w+\\)*(\\s*[\\+\\-\\*/]\\s*\\(*\\w+\\)*)+";

	public Fact(String factName, String calculation, String filter) {
		super();
		this.factName = factName;
		this.calculation = calculation;
		this.filter = filter;
		if (!calculation.matches(REGEX_NORMAL_FACT) && !isComputed())
			throw new IllegalArgumentException("输入的calculation不符合格式");
		if (isComputed())
			return;
		// Lowercased first, so "SUM(x)" is matched through the lowercase spelling in Aggregate.
		String aggregateKeyWord = this.calculation.substring(0, this.calculation.indexOf("(")).toLowerCase();
		if (Aggregate.COUNT.isMatched(aggregateKeyWord)) {
			this.aggregate = Aggregate.COUNT;
		} else if (Aggregate.SUM.isMatched(aggregateKeyWord)) {
			this.aggregate = Aggregate.SUM;
		} else if (Aggregate.AVG.isMatched(aggregateKeyWord)) {
			this.aggregate = Aggregate.AVG;
		} else if (Aggregate.MAX.isMatched(aggregateKeyWord)) {
			this.aggregate = Aggregate.MAX;
		} else if (Aggregate.MIN.isMatched(aggregateKeyWord)) {
			this.aggregate = Aggregate.MIN;
		}
		// For "count(distinct id)" this gives "distinct id", with the keyword kept in the field.
		this.factField = this.calculation.substring(this.calculation.indexOf("(") + 1,
				this.calculation.indexOf(")"));
	}

	public String getFactName() {
		return factName;
	}

	public void setFactName(String factName) {
		this.factName = factName;
	}

	public String getCalculation() {
		return calculation;
	}

	/**
	 * The aggregate and field were derived in the constructor and are not updated here, while
	 * isComputed re-reads the new value.
	 */
	public void setCalculation(String calculation) {
		this.calculation = calculation;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((factName == null) ? 0 : factName.hashCode());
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
		Fact other = (Fact) obj;
		if (factName == null) {
			if (other.factName != null)
				return false;
		} else if (!factName.equals(other.factName))
			return false;
		return true;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public Aggregate getAggregate() {
		return aggregate;
	}

	public String getFactField() {
		return factField;
	}

	/**
	 * 判断是否是计算类型的fact项，即是否是由其他fact项组合而成的fact
	 * 
	 * @return 是计算类型的fact项返回true，否则返回false
	 */
	public boolean isComputed() {
		if (getCalculation().matches(REGEX_COMPUTED_FACT)) {
			return true;
		}
		return false;
	}

}
