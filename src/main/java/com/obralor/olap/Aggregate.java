/*
 * Lists the five aggregate functions a fact can apply. Each constant carries the exact spellings
 * it accepts, and isMatched tests a word against them case-sensitively, so "sUm" matches nothing.
 */
package com.obralor.olap;

import java.util.HashSet;

public enum Aggregate {
	COUNT(new HashSet<String>() {
		{
			add("count");
			add("Count");
			add("COUNT");
		}
	}), SUM(new HashSet<String>() {
		{
			add("sum");
			add("Sum");
			add("SUM");
		}
	}), AVG(new HashSet<String>() {
		{
			add("avg");
			add("Avg");
			add("AVG");
		}
	}), MAX(new HashSet<String>() {
		{
			add("max");
			add("Max");
			add("MAX");
		}
	}), MIN(new HashSet<String>() {
		{
			add("min");
			add("Min");
			add("MIN");
		}
	});

	private HashSet<String> keyWords;

	private Aggregate(HashSet<String> keyWords) {
		this.keyWords = keyWords;
	}

	public boolean isMatched(String keyWord) {
		return keyWords.contains(keyWord);
	}
}
