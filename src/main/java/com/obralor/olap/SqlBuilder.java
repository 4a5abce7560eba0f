package com.obralor.olap;

import java.util.Set;

public abstract interface SqlBuilder
{
  public abstract String buildSelectStatementByFact(Fact fact);
  
  public abstract String buildSelectStatementByLevel(Level level);
  
  public abstract String buildSelectStatementByComputedFact(Cube cube, Fact fact);
  
  public abstract String buildNormalJoinStatement(String factTable, Dimension dimension, Set<String> runtimeFilters);
  
  public abstract String buildDateJoinStatement(String factTable, Dimension dimension, Set<String> runtimeFilters);
  
  public abstract String buildDimensionLabelStatement(Level level, Integer levelId);
  
  public abstract String buildFromStatement(FactTable factTable);
  
  public abstract String buildWhereStatement(Cube cube, String filter);
}
