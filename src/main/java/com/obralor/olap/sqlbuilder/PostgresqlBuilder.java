/*
 * Adds PostgreSQL-specific pieces to the shared builder: aggregate columns for facts, a join to a
 * date dimension, and computed facts. A filtered fact puts its filter in a CASE inside the
 * aggregate, so facts with different filters can share one query. A computed fact replaces each
 * fact name in its formula with that fact's aggregate, cast to real, and wraps any division in a
 * zero-divisor guard.
 */
package com.obralor.olap.sqlbuilder;

import com.obralor.olap.Cube;
import com.obralor.olap.Dimension;
import com.obralor.olap.Fact;
import com.obralor.olap.util.StringUtil;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class PostgresqlBuilder extends AbstractSqlBuilder {


    public String buildSelectStatementByFact(Fact fact){
        String factSelect = null;
        switch (fact.getAggregate()){
            case COUNT: {
                // A filtered COUNT sums 1 or 0 per row, because count() would also count the rows
                // the filter rejects.
                if(StringUtils.isBlank(fact.getFilter())) {
                    factSelect = "count(" + fact.getFactField() + ")";
                } else {
                    factSelect = "sum(case when "+ buildFactFilterStatement(fact)+" then 1 else 0 end)";
                }
                break;
            }
            case SUM: {
                if(StringUtils.isBlank(fact.getFilter())) {
                    factSelect = "sum(" + fact.getFactField() + ")";
                } else {
                    // SUM uses 0 for rejected rows because 0 leaves a sum unchanged. AVG, MAX and
                    // MIN use null, which those aggregates ignore.
                    factSelect = "sum(case when "+ buildFactFilterStatement(fact)+" then " + fact.getFactField()+ " else 0 end)";
                }
                break;
            }
            case AVG: {
                if(StringUtils.isBlank(fact.getFilter())){
                    factSelect = "avg(" + fact.getFactField() + ")";
                } else {
                    factSelect = "avg(case when "+  buildFactFilterStatement(fact)+" then " + fact.getFactField()+ " else null end)";
                }

                break;
            }
            case MAX: {
                if(StringUtils.isBlank(fact.getFilter())){
                    factSelect = "max(" + fact.getFactField() + ")";
                } else {
                    factSelect = "max(case when "+  buildFactFilterStatement(fact)+" then " + fact.getFactField()+ " else null end)";
                }
                break;
            }
            // MIN and any other aggregate type end up here.
            default: {
                if(StringUtils.isBlank(fact.getFilter())){
                    factSelect = "min(" + fact.getFactField() + ")";
                } else {
                    factSelect = "min(case when "+  buildFactFilterStatement(fact)+" then " + fact.getFactField()+ " else null end)";
                }
                break;
            }
        }

        // A SUM fact on amount named Sales with filter status='paid' gives sum(case when
        // status='paid' then amount else 0 end) as "Sales".
        return factSelect + " as \""+ fact.getFactName()+"\"";
    }

    private String buildFactFilterStatement(Fact fact){

        return fact.getFilter();
    }



    public String buildDateJoinStatement(String factTable, Dimension dimension, Set<String> runtimeFilters){
        // Returns an empty string for any table other than date_dimension (compared
        // case-insensitively), so a caller can append the result unconditionally.
        if(!dimension.getTable().equalsIgnoreCase("date_dimension")){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Matches the year, month and day parts of the fact's date column against the year, month
        // and day columns of the date table.
        sb.append(this.buildJoinKeyWordByJoinType(dimension.getJoinType())).append(buildDimensionTableSubQuery(dimension,runtimeFilters)).append(" on ")
            .append(" extract(year from ").append(factTable).append(".").append(dimension.getForeignKey()).append(")").append("=").append(dimension.getTable()).append(".").append("year")
            .append(" and extract(month from ").append(factTable).append(".").append(dimension.getForeignKey()).append(")").append("=").append(dimension.getTable()).append(".").append("month")
            .append(" and extract(day from ").append(factTable).append(".").append(dimension.getForeignKey()).append(")").append("=").append(dimension.getTable()).append(".").append("day");
        return sb.toString();
    }


    public String buildSelectStatementByComputedFact(Cube cube,Fact fact){
        // Collects every word of the formula, numbers included. Only words that resolve to a fact
        // are replaced later.
        List<String> factNames = StringUtil.getMatchedGroups(fact.getCalculation(),"(\\w+)");

        String statement = fact.getCalculation() + " as \"" + fact.getFactName()+"\"";
        // Each piece after the first "/" begins with a divisor.
        String[] divisors = fact.getCalculation().split("/");
        if (divisors.length > 1) {
            String judge0 = "";
            for (int i = 1; i < divisors.length; i++) {
                if (judge0.length() > 0)
                    judge0 += " or ";
                // Keeps the leading word or the leading flat parenthesized group. For "a / (b + c)
                // * 2", the guard becomes "(b + c) = 0 ", and a zero divisor yields 0.
                judge0 += divisors[i].replaceAll("^\\s*(\\w+|\\([^()]*\\)).*$", "$1") + " = 0 ";
            }
            statement = " case when "+judge0+" then 0 else " + fact.getCalculation() + " end as \"" + fact.getFactName()+"\"";
        }

        Matcher matcher = Pattern.compile("\\b\\w+\\b").matcher(statement);
        StringBuffer sb = new StringBuffer();
        while(matcher.find()) {
            Fact theFact = factNames.contains(matcher.group()) ? cube.getFact(matcher.group()) : null;
            // quoteReplacement stops $ or backslash in the generated SQL from being read as group
            // references. The alias of each referenced fact is replaced with ::real, giving for
            // example sum(amount)::real.
            matcher.appendReplacement(sb, theFact == null ? "$0" : Matcher.quoteReplacement(this.buildSelectStatementByFact(theFact).replaceAll("as\\s+\"\\w+\"","::real")));
        }
        statement = matcher.appendTail(sb).toString();

        return statement;
    }

}
