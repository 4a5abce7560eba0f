/*
 * Declares the SQL fragments that OlapReporter joins into one report query, plus the single-row
 * label lookup it runs for each distinct dimension id.
 */
package com.obralor.olap;

import java.util.Set;

public interface SqlBuilder
{
  public String buildSelectStatementByFact(Fact fact);
  
  public String buildSelectStatementByLevel(Level level);
  
  public String buildSelectStatementByComputedFact(Cube cube, Fact fact);
  
  /**
   * Runtime filters arrive with level names already replaced by level keys; when no filter
   * applies, the set is empty rather than null.
   */
  public String buildNormalJoinStatement(String factTable, Dimension dimension, Set<String> runtimeFilters);
  
  public String buildDateJoinStatement(String factTable, Dimension dimension, Set<String> runtimeFilters);
  
  public String buildDimensionLabelStatement(Level level, Integer levelId);
  
  public String buildFromStatement(FactTable factTable);
  
  public String buildWhereStatement(Cube cube, String filter);
}
