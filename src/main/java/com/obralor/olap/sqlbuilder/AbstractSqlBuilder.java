/*
 * Builds SQL text fragments from the cube model for any SQL dialect that subclasses it. The
 * fragments are a level's select column, a from clause that wraps the fact table in a filtered
 * subquery, join clauses that wrap each dimension table in a subquery, and a where clause. Each
 * subquery is aliased with its own table name, so outer references such as table.key keep
 * resolving. Dimension filters have level names rewritten to key columns, and cube-level filters
 * have dimension:level references rewritten to table.key.
 */
package com.obralor.olap.sqlbuilder;

import com.obralor.olap.Cube;
import com.obralor.olap.Dimension;
import com.obralor.olap.FactTable;
import com.obralor.olap.JoinType;
import com.obralor.olap.Level;
import com.obralor.olap.SqlBuilder;
import com.obralor.olap.util.StringUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractSqlBuilder implements SqlBuilder {

    public String buildSelectStatementByLevel(Level level){
        // Yields, for example, dimTable.keyCol as "dimensionLevelName", and qualifies the key by
        // the dimension's physical table.
        return level.getDimension().getTable()+"."+ level.getKey() + " as \"" + level.getDimensionLevelName() + "\"";
    }

    public String buildFromStatement(FactTable factTable){
        StringBuilder sb = new StringBuilder();
        sb.append(" from (select * from ").append(factTable.getTableName());
        if(StringUtils.isNotBlank(factTable.getTableFilter())){
            sb.append(" where ").append(factTable.getTableFilter());
        }
        // The alias equals the table name, so join conditions written as factTable.column still
        // resolve against the subquery.
        sb.append(") as ").append(factTable.getTableName());
        return sb.toString();
    }

    public String buildNormalJoinStatement(String factTable, Dimension dimension,Set<String> runtimeFilters){
        String joinKeyWords = this.buildJoinKeyWordByJoinType(dimension.getJoinType());
        // For fact f, dimension table d, foreign key fk and key id, a LEFT join gives " left join
        // (select * from d where ...) as d on f.fk=d.id".
        return new StringBuilder(joinKeyWords).append(buildDimensionTableSubQuery(dimension,runtimeFilters))
                .append(" on ").append(factTable).append(".").append(dimension.getForeignKey()).append("=")
                .append(dimension.getTable()).append(".").append(dimension.getKey())
                .toString();
    }


    public String buildDimensionLabelStatement(Level level, Integer levelId){
        StringBuilder sb = new StringBuilder("select ");
        sb.append(level.getLabel()).append(" from ").append(level.getDimension().getTable()).append(" where ")
                .append(level.getKey()).append("=").append(levelId).append(" limit 1");
        return sb.toString();
    }

    protected String buildJoinKeyWordByJoinType(JoinType joinType){
        switch (joinType){
            case INNER: return " inner join ";
            case LEFT: return " left join ";
            case RIGHT: return " right join ";
            case FULL: return " full outer join ";
            // Unlisted join types fall back to an inner join.
            default: return " inner join ";
        }
    }
    protected String buildDimensionTableSubQuery(Dimension dimension, Set<String> runtimeFilters) {
        StringBuilder sb = new StringBuilder(" (select * from ");
         sb.append(dimension.getTable()).append(buildDimensionWhereStatement(dimension,runtimeFilters)).append(") as ").append(dimension.getTable());
        return sb.toString();
    }

    protected String buildDimensionWhereStatement(Dimension dimension,Set<String> runtimeFilters){


        String filter = dimension.getDimensionFilter();
        StringBuilder sb = new StringBuilder(" where ");
        if(StringUtils.isNotBlank(filter)){
            // Collects each word directly followed by a comparison operator. For example, "region
            // = 'x' and code in (1)" yields region and code.
            List<String> fieldNames = StringUtil.getMatchedGroups(filter,"(\\w+)\\s*(?:=|!|<|>|is|in|not)");
            for(String fieldName : fieldNames){
                Level level = dimension.getLevel(fieldName);
                // Names that match no level are left as written, so raw column names pass through
                // unchanged.
                if(level != null) {
                    // With level region keyed by region_id, "region = 'x'" becomes "region_id =
                    // 'x'", and $1 keeps the original spacing and operator.
                    filter = filter.replaceAll("\\b" + fieldName + "(\\s*(?:=|!|<|>|is|in|not))", level.getKey() + "$1");
                }
            }

            sb.append(filter);
        } else {
            // "true" keeps the clause valid when there is no static filter, so each runtime filter
            // can be appended with a leading " and ".
            sb.append("true");
        }

        // Runtime filters are appended verbatim, in the iteration order of the given set.
        for(String runtimeFilter : runtimeFilters){
            sb.append(" and ").append(runtimeFilter);
        }
        return sb.toString();

    }

    public String buildWhereStatement(Cube cube,String filter) {
        //  1.获得一个Pattern对象
         Pattern p = Pattern.compile("(\\w+):(\\w+)");
        //  2.获得一个匹配器对象
        Matcher m = p.matcher(filter);
        List<DimensionLevelNamePair> pairs = new LinkedList<>();
        // find不要求整串匹配
        while (m.find()){
            String dimensionName = m.group(1);
            String levelName = m.group(2);
            pairs.add(new DimensionLevelNamePair(dimensionName,levelName));
        }

        for(DimensionLevelNamePair pair : pairs){
           // A reference to an unknown dimension or level aborts the whole build with
           // IllegalArgumentException.
           Dimension dimension = cube.getDimension(pair.getDimensionName());
           if(dimension == null){
               throw new IllegalArgumentException("该dimension并没有在cube中定义:"+pair.getDimensionName());
           }
           Level level = dimension.getLevel(pair.getLevelName());
           if(level == null){
               throw new IllegalArgumentException("该level:"+pair.getLevelName()+"并没有在dimension:"+pair.getDimensionName()+"中定义");
           }
           // Rewrites dimension:level to dimension.levelKey. For example, geo:city with key
           // city_id becomes geo.city_id.
           filter = filter.replaceAll( "(" + pair.getDimensionName() + "):" +pair.getLevelName(),"$1."+level.getKey());
        }

        // The second pass picks up both rewritten references and any dimension.column written
        // directly in the filter.
        List<String> tmpDimensions = StringUtil.getMatchedGroups(filter,"(\\w+)[:\\.]");
        for(String dimensionName : tmpDimensions){
            // Fact-table qualifiers are not dimensions, so they are skipped and kept as written.
            if(dimensionName.equals(cube.getFactTable().getTableName())){
                continue;
            }
            Dimension dimension = cube.getDimension(dimensionName);
            if(dimension == null){
                throw new IllegalArgumentException("该dimension并没有在cube中定义:"+dimensionName);
            }
            // Swaps the logical dimension name for its physical table and keeps the separator.
            // Continuing the example, geo.city_id becomes geo_dim.city_id when geo's table is
            // geo_dim.
            filter = filter.replaceAll(dimensionName + "([:\\.])",dimension.getTable() + "$1");
        }

        return " where "+ filter;
    }


    /**
     * Holds the two names captured from one dimension:level match.
     */
    class DimensionLevelNamePair {

          private String dimensionName;
          private String levelName;

        public DimensionLevelNamePair(String dimensionName,String levelName){
               this.dimensionName = dimensionName;
               this.levelName = levelName;
           }

        public String getDimensionName() {
            return dimensionName;
        }

        public String getLevelName() {
            return levelName;
        }
    }
}
