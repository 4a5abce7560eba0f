/*
 * Kinds of table join; getOrdinal returns the boxed declaration position, so INNER is 0.
 */
package com.obralor.olap;

public enum JoinType {
	INNER, LEFT, RIGHT, FULL;
	public Integer getOrdinal(){
		return this.ordinal();
	}
}
