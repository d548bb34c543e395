/*
 * Supplies the data and columns of a report list for an analysis data query. It turns the report
 * parameters into a query model, reads rows from the model's query table, reshapes them for
 * display, and builds the matching report columns. Paged loading runs in two steps: queryBatchBy
 * returns only ids in display order and sets the batch size, then query reloads the full fields
 * for the ids of each batch, while queryAll does both in one pass. When the common filter tests
 * the account dimension, the filter's account conditions are rewritten to match on the account
 * masterids collected by a first query. Each query method stores the model in a field that
 * getColumns and the column builders read, so a query method has to run before getColumns.
 */
package kd.macc.faf.dataquery.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.TextReportColumn;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.dataquery.dto.FAFDataQueryModelDTO;
import kd.macc.faf.dataquery.func.FAFReportDateTimeFormatFunction;
import kd.macc.faf.dataquery.func.FAFReportQueryDetailCalMeasureMapFunction;
import kd.macc.faf.dataquery.func.FAFReportQueryReviewDetailMapFunction;
import kd.macc.faf.dataquery.func.FAFReportQuerySourceBillMapFunction;
import kd.macc.faf.enums.DataQueryTypeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.exception.StopRecursionException;
import kd.macc.faf.util.AnalysisModelUtil;

public class FAFDataQueryReviewListPlugin extends AbstractReportListDataPlugin {

    /**
     * Query model from the latest call to query, queryBatchBy or queryAll. getColumns, the
     * versioning checks and both column builders read it, so it is null until one of those methods
     * has run.
     */
    private FAFDataQueryModelDTO dataQueryModelDTO;

    /**
     * Loads one batch for display. It takes the id of each row in the current batch, reads the
     * model's query fields for only those ids in org order with newest createtime first, and
     * passes the result through the display mapping.
     */
    @SuppressWarnings("unchecked")
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        try {
            // The model is rebuilt on every call, so the stored field always matches the current
            // report parameters.
            dataQueryModelDTO = FAFDataQueryModelDTO.buildOf(reportQueryParam);
            ORM orm = ORM.create();
            // The org dimension's number is the first sort key and createtime desc is the second,
            // so rows are grouped by org and the newest rows come first within each org.
            String dimensionNumberOfOrg = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ORG).getString("number");
            String queryFieldsInfo = dataQueryModelDTO.getQueryFieldsInfo();
            //计算本批次跟报表联动相关的id信息
            IReportBatchQueryInfo byBatchInfo = reportQueryParam.byBatchInfo();

            // Only the id column of the batch rows is used; it is the one column that queryBatchBy
            // selects.
            List<Long> currentBatchRows = byBatchInfo.getCurrentBatchRows().stream()
                    .map(row -> row.getLong("id")).collect(Collectors.toList());
            //按本批次id查询数据
            DataSet dataSet = orm.queryDataSet(FAFDataQueryReviewListPlugin.class.getName(),
                    dataQueryModelDTO.getQueryTableEntityNumber(),
                    queryFieldsInfo,
                    // 批次filter
                    new QFilter("id", "in", currentBatchRows)
                            .toArray(),
                    // 排序
                    String.format("%s,createtime desc", dimensionNumberOfOrg));

            //进行数据返回值处理
            return processReportQueryDataSetForDisplay(dataSet, dataQueryModelDTO);
        } catch (Exception exception) {
            // Any failure is rethrown as a KDBizException whose message is the localized
            // query-failure text followed by the cause's own message.
            throw new KDBizException(exception, BosErrorCode.reportQueryError,
                    String.format(ResManager.loadKDString("数据查询失败：%s", "FAFDataQueryReviewListPlugin_4",
                            "macc-faf-formplugin", new Object[0]), exception.getMessage()));
        }
    }

    /**
     * Produces the sorted, id-only data set that the framework splits into batches for query. With
     * an account condition it first selects id and account masterid under the original filter,
     * gathers the masterids, rewrites the filter so that account conditions become masterid in
     * that set, and reruns the query for ids. Example: if the original filter keeps rows whose
     * accounts carry masterids 7 and 9, the second pass keeps every row whose account masterid is
     * 7 or 9.
     */
    public DataSet queryBatchBy(ReportQueryParam reportQueryParam) {

        try {
            dataQueryModelDTO = FAFDataQueryModelDTO.buildOf(reportQueryParam);
            ORM orm = ORM.create();
            String dimensionNumberOfOrg = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ORG).getString("number");
            String dimensionNumberOfAccount = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ACCOUNT).getString("number");
            QFilter[] queryFilter = dataQueryModelDTO.getQueryFilter();
            DataSet dataSet;
            if (isShouldBeVersioned()) {
                //根据sql结果累加，再去匹配相应版本
                String accountMasterIdField = String.format("%1$s.masterid", dimensionNumberOfAccount);
                dataSet = orm.queryDataSet(
                        FAFDataQueryReviewListPlugin.class.getName(),
                        dataQueryModelDTO.getQueryTableEntityNumber(),
                        String.format("id,%s", accountMasterIdField),
                        queryFilter,
                        null);
                // A set drops repeated masterids, so each one appears only once in the rebuilt
                // in-condition.
                Set<Long> masterIdsOfAccount = new HashSet<>();
                for (Row row : dataSet) {
                    masterIdsOfAccount.add(row.getLong(accountMasterIdField));
                }
                // The rewritten filters keep the order and nesting of the original ones; only
                // conditions on the account dimension change.
                QFilter[] accountVersionedQueryFilter = getAccountVersionQueryFilter(queryFilter, masterIdsOfAccount);
                //按照版本过滤条件，重新构建查询条件
                dataSet = orm.queryDataSet(
                        FAFDataQueryReviewListPlugin.class.getName(),
                        dataQueryModelDTO.getQueryTableEntityNumber(),
                        "id",
                        accountVersionedQueryFilter,
                        // 排序
                        String.format("%s,createtime desc", dimensionNumberOfOrg));
            } else {
                // With no account condition, the model filter is used unchanged for a single id
                // query.
                dataSet = orm.queryDataSet(
                        FAFDataQueryReviewListPlugin.class.getName(),
                        dataQueryModelDTO.getQueryTableEntityNumber(),
                        "id",
                        queryFilter,
                        // 排序
                        String.format("%s,createtime desc", dimensionNumberOfOrg));
            }

            //设置分批参数:每批300行，缓存最大行数100000行;
            IReportBatchQueryInfo byBatchInfo = reportQueryParam.byBatchInfo();
            // query receives batches of 300 rows, and at most 100000 ids are cached. The sort
            // order set above decides which rows fall into each batch.
            byBatchInfo.setCountPerBatch(300);
            byBatchInfo.setMaxRowCountCached(100000);
            return dataSet;
        } catch (Exception exception) {
            throw new KDBizException(exception, BosErrorCode.reportQueryError,
                    String.format(ResManager.loadKDString("数据查询失败：%s", "FAFDataQueryReviewListPlugin_4",
                            "macc-faf-formplugin", new Object[0]), exception.getMessage()));
        }
    }

    /**
     * Loads every matching row with all query fields in one pass. It applies the same account
     * masterid rewrite as queryBatchBy and then the same display mapping as query.
     */
    public DataSet queryAll(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        try {
            dataQueryModelDTO = FAFDataQueryModelDTO.buildOf(reportQueryParam);
            ORM orm = ORM.create();
            String dimensionNumberOfOrg = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ORG).getString("number");
            String dimensionNumberOfAccount = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ACCOUNT).getString("number");
            QFilter[] queryFilter = dataQueryModelDTO.getQueryFilter();
            String queryFieldsInfo = dataQueryModelDTO.getQueryFieldsInfo();
            DataSet dataSet;
            if (isShouldBeVersioned()) {
                // This builds the same field name as the one built from dimensionNumberOfAccount,
                // and the row loop below reads the column under that format. Both names must
                // therefore stay the same.
                String accountMasterIdField = String.format("%1$s.masterid", dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ACCOUNT).getString("number"));
                String queryFieldsInfoWithAccountMasterId;
                // 查询字段中需要带有科目维度的masterid字段
                if (!ArrayUtils.contains(queryFieldsInfo.split(","), accountMasterIdField)) {
                    queryFieldsInfoWithAccountMasterId = String.format("%1$s,%2$s", queryFieldsInfo, accountMasterIdField);
                } else {
                    queryFieldsInfoWithAccountMasterId = queryFieldsInfo;
                }

                //根据sql结果累加，再去匹配相应版本
                dataSet = orm.queryDataSet(
                        FAFDataQueryReviewListPlugin.class.getName(),
                        dataQueryModelDTO.getQueryTableEntityNumber(),
                        queryFieldsInfoWithAccountMasterId,
                        queryFilter,
                        // 排序
                        String.format("%s,createtime desc", dimensionNumberOfOrg));
                Set<Long> masterIdsOfAccount = new HashSet<>();
                for (Row row : dataSet) {
                    masterIdsOfAccount.add(row.getLong(String.format("%s.masterid", dimensionNumberOfAccount)));
                }
                // The second pass selects only the model's own field list, so the masterid column
                // appended for the first pass does not reach the display.
                QFilter[] accountVersionedQueryFilter = getAccountVersionQueryFilter(queryFilter, masterIdsOfAccount);
                //按照版本过滤条件，重新构建查询条件
                dataSet = orm.queryDataSet(
                        FAFDataQueryReviewListPlugin.class.getName(),
                        dataQueryModelDTO.getQueryTableEntityNumber(),
                        queryFieldsInfo,
                        accountVersionedQueryFilter,
                        // 排序
                        String.format("%s,createtime desc", dimensionNumberOfOrg));


            } else {
                dataSet = orm.queryDataSet(
                        FAFDataQueryReviewListPlugin.class.getName(),
                        dataQueryModelDTO.getQueryTableEntityNumber(),
                        queryFieldsInfo,
                        queryFilter,
                        // 排序
                        String.format("%s,createtime desc", dimensionNumberOfOrg));

            }

            //进行数据返回值处理
            return processReportQueryDataSetForDisplay(dataSet, dataQueryModelDTO);
        } catch (Exception exception) {
            throw new KDBizException(exception, BosErrorCode.reportQueryError,
                    String.format(ResManager.loadKDString("数据查询失败：%s", "FAFDataQueryReviewListPlugin_4",
                            "macc-faf-formplugin", new Object[0]), exception.getMessage()));
        }
    }

    /**
     * Appends extra columns before handing the list to the base class. For detail queries it adds
     * a visible hyperlink column and hidden source form and source bill id columns, and for
     * summary queries a visible hyperlink column. It then adds a hidden id column, the dimension
     * columns and one column per measure. If no query method has run, the stored model is null and
     * the resulting exception is reported as a column-building KDBizException.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> allColumns)
            throws Throwable {

        try {
            if (DataQueryTypeEnum.DETAIL == dataQueryModelDTO.getDataQueryTypeEnum()) {
                //明细查询的联查列
                allColumns.add(createTextColumn("field_review_source",
                        ResManager.loadKDString("联查", "FAFDataQueryReviewListPlugin_3",
                                "macc-faf-formplugin", new Object[0]), true, false));
                // These two hidden columns sit beside the visible link column, so each row's
                // source form and bill id stay in the grid without being shown.
                allColumns.add(createTextColumn("sourceformid",
                        "sourceformid", false, true));
                allColumns.add(createTextColumn("sourcebillid",
                        "sourcebillid", false, true));
            }
            if (DataQueryTypeEnum.SUMMARY == dataQueryModelDTO.getDataQueryTypeEnum()) {
                allColumns.add(createTextColumn("field_review_detail",
                        ResManager.loadKDString("联查", "FAFDataQueryReviewListPlugin_3",
                                "macc-faf-formplugin", new Object[0]), true, false));
            }

            // The hidden id column is added for every query type, whichever link column was chosen
            // above.
            allColumns.add(createTextColumn("id", "id", false, true));

            allColumns.addAll(createDimensionReportColumn());
            allColumns.addAll(createMeasureReportColumn());

            return super.getColumns(allColumns);
        } catch (Exception exception) {
            throw new KDBizException(exception, BosErrorCode.reportQueryError,
                    String.format(ResManager.loadKDString("数据查询列构建失败：%s", "FAFDataQueryReviewListPlugin_5",
                            "macc-faf-formplugin", new Object[0]), exception.getMessage()));
        }

    }

    /**
     * 判断是否需要对指标维度进行过版本化.
     *
     **/
    private boolean isShouldBeVersioned() {
        // Returns true only when the common filter stored for this table's entity contains an
        // account-dimension condition at any depth. An empty common filter map, or a map with no
        // entry for the entity, gives false.
        FilterInfo filterInfo = dataQueryModelDTO.getQueryParam().getFilter();
        Map<String, QFilter> commFilterMap = filterInfo.getCommFilter();
        //获取查询模型中科目模型对应的维度
        DynamicObject accountDimension = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ACCOUNT);
        boolean hasAccountCondition = false;
        if (!CollectionUtils.isEmpty(commFilterMap)) {
            //递归校验组合过滤条件中是否存在科目条件，存在时需要版本化
            QFilter commFilter = commFilterMap.get(AnalysisModelUtil.buildEntityNumber(dataQueryModelDTO.getTableNumber()));
            // The recursive check signals a hit by throwing StopRecursionException, which ends the
            // walk at the first account condition. Catching that exception is the only path that
            // sets the result to true.
            try {
                checkAccountItemInFilter(commFilter, accountDimension);
            } catch (StopRecursionException existAccountItem) {
                hasAccountCondition = true;
            }
        }
        return hasAccountCondition;
    }

    // 递归校验组合过滤条件中的科目条件，存在时抛出StopRecursionException
    private void checkAccountItemInFilter(QFilter oldFilter, DynamicObject accountDimension) {
        if (oldFilter != null) {
            String property = oldFilter.getProperty();
            String accountDimensionNumber = accountDimension.getString("number");
            // Only the first dot-separated segment of the property is compared. With an account
            // dimension numbered acct, both acct and acct.number match, but acctx.number does not.
            if (property.split("\\.")[0].equals(accountDimensionNumber)) {
                throw new StopRecursionException("exist account item");
            }
            // Nested and/or conditions are walked depth first, so an account condition inside any
            // group is found as well.
            List<QFilter.QFilterNest> oldFilterNests = oldFilter.getNests(false);
            if (!CollectionUtils.isEmpty(oldFilterNests)) {
                for (QFilter.QFilterNest oldFilterNest : oldFilterNests) {
                    checkAccountItemInFilter(oldFilterNest.getFilter(), accountDimension);
                }
            }
        }
    }

    /**
     * 获取科目维度过版本化后的查询filter
     */
    private QFilter[] getAccountVersionQueryFilter(QFilter[] queryFilter, Set<Long> masterIdsOfAccount) {
        // Rewrites each top-level filter on its own and keeps their order. An empty input array
        // gives null rather than an empty array, and a null element becomes a null entry because
        // the item rewrite returns null for it.
        List<QFilter> queryFilters = new ArrayList<>(queryFilter.length);
        DynamicObject accountDimensionOfModel = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ACCOUNT);
        for (QFilter filter : queryFilter) {
            queryFilters.add(getAccountVersionedItemFilter(filter, accountDimensionOfModel, masterIdsOfAccount));
        }
        return CollectionUtils.isEmpty(queryFilters) ? null : queryFilters.toArray(new QFilter[0]);
    }

    /**
     * 递归查找当前维度字段，并组合为masterid条件
     */
    private QFilter getAccountVersionedItemFilter(QFilter oldFilter, DynamicObject accountDimensionOfModel, Set<Long> masterIdsOfAccount) {
        // Builds a new filter tree instead of changing the old one. A condition on the account
        // dimension becomes masterid in the collected set, whatever its original operator and
        // value were. Any other condition is copied with the same property, operator and value.
        QFilter newFilter = null;
        if (oldFilter != null) {
            String property = oldFilter.getProperty();
            String accountDimensionNumber = accountDimensionOfModel.getString("number");
            // Example: with an account dimension numbered acct and masterids {7, 9}, the condition
            // acct.number = 1001 becomes acct.masterid in {7, 9}, and org.id = 5 is copied
            // unchanged.
            if (property.split("\\.")[0].equals(accountDimensionNumber)) {
                newFilter = new QFilter(String.format("%s.masterid", accountDimensionNumber), "in", masterIdsOfAccount);
            } else {
                newFilter = new QFilter(oldFilter.getProperty(), oldFilter.getCP(), oldFilter.getValue());
            }

            // The nested conditions are rebuilt onto the new filter and keep their original and/or
            // links.
            List<QFilter.QFilterNest> oldFilterNests = oldFilter.getNests(false);
            if (!CollectionUtils.isEmpty(oldFilterNests)) {
                replaceAccountVersionFilter(newFilter, oldFilterNests, accountDimensionOfModel, masterIdsOfAccount);
            }

        }
        return newFilter;
    }

    /**
     * 根据旧的过滤条件，生成版本化后的新的过滤条件，并添加到新的过滤条件中
     */
    private void replaceAccountVersionFilter(QFilter newFilter, List<QFilter.QFilterNest> oldFilterNests, DynamicObject accountDimension, Set<Long> masterIdsOfAccount) {
        // Each nested condition is rebuilt with the same account rule as the top level and joined
        // to newFilter by and or by or, following its nest flag, in list order. A nest's own nests
        // are attached to its rebuilt copy rather than to newFilter, which mirrors where they sat
        // in the old tree.
        String accountDimensionNumber = accountDimension.getString("number");
        for (QFilter.QFilterNest nest : oldFilterNests) {
            QFilter filter = nest.getFilter();
            QFilter rebuiltFilter;
            // This uses the same first-segment match as the top-level rewrite, so acct and
            // acct.number are both treated as account conditions.
            if (filter.getProperty().split("\\.")[0].equals(accountDimensionNumber)) {
                rebuiltFilter = new QFilter(String.format("%s.masterid", accountDimensionNumber), "in", masterIdsOfAccount);
            } else {
                rebuiltFilter = new QFilter(filter.getProperty(), filter.getCP(), filter.getValue());
            }
            if (nest.isAnd()) {
                newFilter.and(rebuiltFilter);
            } else {
                newFilter.or(rebuiltFilter);
            }
            List<QFilter.QFilterNest> filterNests = filter.getNests(false);
            if (!CollectionUtils.isEmpty(filterNests)) {
                replaceAccountVersionFilter(rebuiltFilter, filterNests, accountDimension, masterIdsOfAccount);
            }
        }

    }

    /**
     * 【数据查询】报表查询数据集，执行展示前数据处理. 包括联查信息、计算指标转换及时间字段处理.
     *
     * @param dataSet         查询数据集
     * @param dataQueryModelDTO   数据查询模型数据
     * @return Dataset
     */
    @SuppressWarnings("unchecked")
    private DataSet processReportQueryDataSetForDisplay(DataSet dataSet,
                                                        FAFDataQueryModelDTO dataQueryModelDTO) {

        // Applies row mappings chosen by the query type. Each mapping is built from the row meta
        // of the data set it wraps, so every step is built against the columns that the previous
        // step produced, and the order of the steps matters.
        DataQueryTypeEnum dataQueryTypeEnum = dataQueryModelDTO.getDataQueryTypeEnum();
        switch (dataQueryTypeEnum) {
            case DETAIL:
                // The analysis model is read from the cache only to find which of its measures are
                // calculation measures.
                DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(
                        dataQueryModelDTO.getAnaModelId(),
                        "pa_analysismodel");
                // Keeps the measure entries whose type maps to CALCULATION. For example, entries
                // of types ordinary, calculation and calculation give a list holding the numbers
                // of the last two.
                List<String> calMeasureNumberList = anaModel.getDynamicObjectCollection("measure_entry").stream()
                        .filter(measureEntry -> (MeasureTypeEnum.CALCULATION == MeasureTypeEnum.getEnum(measureEntry.getDynamicObject("measure").getString("measuretype"))))
                        .map(measureEntry -> measureEntry.getDynamicObject("measure").getString("number")).collect(Collectors.toList());
                dataSet = dataSet.map(new FAFReportQuerySourceBillMapFunction(dataSet.getRowMeta()));

                //计算指标转换
                dataSet = dataSet.map(new FAFReportQueryDetailCalMeasureMapFunction(dataSet.getRowMeta(), calMeasureNumberList));
                // 处理数据集中的时间字段（去除多余后缀信息）
                dataSet = dataSet.map(new FAFReportDateTimeFormatFunction(dataSet.getRowMeta()));
                break;
            case SUMMARY:
                // Summary rows get the detail review mapping and then the same date-time
                // formatting as detail rows.
                dataSet = dataSet.map(new FAFReportQueryReviewDetailMapFunction(dataSet.getRowMeta()));
                // 处理数据集中的时间字段（去除多余后缀信息）
                dataSet = dataSet.map(new FAFReportDateTimeFormatFunction(dataSet.getRowMeta()));
                break;
            // Any other query type returns the data set with no mapping applied.
            default:
                break;
        }
        return dataSet;
    }


    /**
     * 创建维度相关报表列.
     *
     * @return 维度报表列信息
     */
    private List<AbstractReportColumn> createDimensionReportColumn() {

        // Builds columns in the iteration order of the dimension-to-field-numbers map. The
        // dimensions are loaded once from the cache, filtered by the model's analysis system and
        // by the map's keys, and then matched by number; a key with no loaded dimension aborts
        // with a KDBizException naming it. Enum dimensions and the default branch give one column
        // each, keyed by the dimension number. Base data and assistant data dimensions give one
        // column for each non-blank field number.
        List<AbstractReportColumn> dimensionReportColumns = new ArrayList<>(8);

        //获取维度-维度字段编号列表： key = 维度编号；value = 维度字段编号列表
        Map<String, List<String>> dimensionNumberFieldNumbersMap = dataQueryModelDTO.getDimensionNumberFieldNumbersMap();
        //获取维度-维度字段名称列表： key = 维度编号；value = 维度字段名称列表
        Map<String, List<String>> dimensionNumberFieldNamesMap = dataQueryModelDTO.getDimensionNumberFieldNamesMap();
        //缓存维度实体
        QFilter systemFilter = new QFilter("system", "=", dataQueryModelDTO.getAnaSystemId());
        QFilter numberFilter = new QFilter("number", "in", dimensionNumberFieldNumbersMap.keySet());
        Collection<DynamicObject> dimensionDys = BusinessDataServiceHelper.loadFromCache("pa_dimension", new QFilter[]{systemFilter, numberFilter}).values();
        for (Map.Entry<String, List<String>> dimensionEntry : dimensionNumberFieldNumbersMap.entrySet()) {
            //维度编号
            String dimensionNumber = dimensionEntry.getKey();
            DynamicObject dimension = dimensionDys.stream()
                    .filter(dy -> dimensionNumber.equals(dy.getString("number")))
                    .findFirst()
                    .orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("[报表查询失败] : 维度%s不存在", "FAFDataQueryReviewListPlugin_6",
                            "macc-faf-formplugin", new Object[0]), dimensionNumber)));
            // 维度的字段实体
            MainEntityType fieldEntityType = null;
            // DATABASE reads its fields from the entity named by the dimension source.
            // ASSISTANTDATA leaves the entity unset, so the assistant data detail entity is used
            // below. The DENUMS and default branches add their single column and use continue to
            // skip the field loop.
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            switch (dimensionTypeEnum) {
                case DATABASE:
                    String dimensionSourceNumber = dimension.getDynamicObject("dimensionsource")
                            .getString("number");
                    fieldEntityType = EntityMetadataCache.getDataEntityType(dimensionSourceNumber);
                    break;
                case ASSISTANTDATA:
                    //待手动赋值
                    break;
                case DENUMS:
                    //枚举是同维度的枚举项应当作为一个报表列
                    String dimensionReportNumberOfCombo = dimension.getString("number");
                    String dimensionReportNameOfCombo = dimension.getString("name");
                    // Each enum entry becomes an option made from its value and title. A dimension
                    // with no entries gets a combo column without options, because
                    // createComboColumn sets items only when the list is non-empty.
                    List<ValueMapItem> comboItems = dimension.getDynamicObjectCollection("entryentityenums")
                            .stream()
                            .map(dy -> new ValueMapItem(null,
                                    dy.getString("value"), new LocaleString(dy.getString("title"))))
                            .collect(Collectors.toList());
                    dimensionReportColumns.add(createComboColumn(dimensionReportNumberOfCombo, dimensionReportNameOfCombo, comboItems));
                    //不需要再手动赋值
                    continue;
                default:
                    // Every dimension type not handled above is shown as a single text column,
                    // using the dimension's number and name.
                    String dimensionReportNumberOfText = dimension.getString("number");
                    String dimensionReportNameOfText = dimension.getString("name");
                    dimensionReportColumns.add(createTextColumn(dimensionReportNumberOfText, dimensionReportNameOfText, false, false));
                    //不需要再手动赋值
                    continue;
            }
            // 辅助资料类型使用辅助资料明细实体
            if (fieldEntityType == null) {
                fieldEntityType = EntityMetadataCache.getDataEntityType("bos_assistantdata_detail");
            }

            // 遍历字段集合
            List<String> dimensionFieldNumberList = dimensionEntry.getValue();
            for (String dimensionFieldNumber : dimensionFieldNumberList) {
                if (StringUtils.isNotBlank(dimensionFieldNumber)) {
                    // A field number is a dot path that starts at the dimension's entity. Every
                    // segment before the last must be a base data property, and the walk moves to
                    // that property's base entity; any other segment there, including an unknown
                    // name, throws. Example: for a.b, segment a must be base data, and b is then
                    // looked up on a's base entity. A field with one segment skips the walk.
                    String[] shortFieldNumbers = dimensionFieldNumber.split("\\.");
                    MainEntityType currentEntityType = fieldEntityType;
                    for (int i = 0; i < shortFieldNumbers.length - 1; i++) {
                        DynamicProperty property = currentEntityType.getProperty(shortFieldNumbers[i]);
                        if (property instanceof BasedataProp) {
                            // 获取基础资料字段的动态实体类型
                            String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                            currentEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                        } else if (i != shortFieldNumbers.length - 1) {
                            throw new KDBizException(String.format(ResManager.loadKDString("[报表查询失败] : 创建基础资料类型维度的报表列失败,维度为{%1$s},维度字段为{%2$s}",
                                    "FAFDataQueryReviewListPlugin_7",
                                    "macc-faf-formplugin", new Object[0]), dimensionNumber, dimensionFieldNumber));
                        }
                    }
                    // 报表列编号："维度编号.维度字段编号"
                    String dimensionReportNumber = String.format("%1$s.%2$s", dimension.getString("number"), dimensionFieldNumber);
                    // 报表列名称："维度名称.维度字段名称"
                    String dimensionReportName = String.format("%1$s.%2$s", dimension.getString("name"), dimensionNumberFieldNamesMap.get(dimensionNumber).get(dimensionFieldNumberList.indexOf(dimensionFieldNumber)));
                    // The last segment's property type picks the column: combo fields keep their
                    // options, date-time fields are shown as text, decimal fields get a decimal
                    // column, and anything else, including an unknown property, is shown as text.
                    // The key is the dimension number plus the full path, such as D1.a.b. The
                    // caption uses the field name at the same list index, so a repeated field
                    // number takes the name of its first occurrence.
                    DynamicProperty property = currentEntityType.getProperty(shortFieldNumbers[shortFieldNumbers.length - 1]);
                    if (property instanceof ComboProp) {
                        List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                        dimensionReportColumns.add(createComboColumn(dimensionReportNumber, dimensionReportName, comboItems));
                    }
                    // 时间类型的字段需要特殊处理
                    else if (property instanceof DateTimeProp) {
                        // 时间类型字段以文本列展示
                        dimensionReportColumns.add(
                                createTextColumn(dimensionReportNumber, dimensionReportName, false, false));
                    }
                    else if (property instanceof DecimalProp) {
                        // The decimal column for a dimension field is created with both flags set
                        // to false, so it is not a hyperlink.
                        dimensionReportColumns.add(
                                createDecimalColumn(dimensionReportNumber, dimensionReportName, false, false)
                        );
                    } else { // 基础资料/关联表/文本
                        dimensionReportColumns.add(
                                createTextColumn(dimensionReportNumber, dimensionReportName, false, false));
                    }
                }
            }
        }
        return dimensionReportColumns;
    }

    /**
     * 创建指标相关报表计算列.
     *
     * @return 指标报表列信息
     */
    private List<AbstractReportColumn> createMeasureReportColumn() {

        // Adds one column per measure number, in the model's order, after loading that analysis
        // system's measures with those numbers from the cache. A number with no loaded measure
        // aborts with a KDBizException. Detail queries give ordinary measures a decimal column and
        // every other measure a text column. Summary queries give every measure a decimal column,
        // with both flags set only for ordinary measures.
        List<AbstractReportColumn> measureReportColumns = new ArrayList<>(8);
        //获取指标编号
        List<String> measureNumbers = dataQueryModelDTO.getMeasureNumbers();
        //缓存指标实体
        QFilter systemFilter = new QFilter("system", "=", dataQueryModelDTO.getAnaSystemId());
        QFilter numberFilter = new QFilter("number", "in", measureNumbers);
        Collection<DynamicObject> measureDys =
                BusinessDataServiceHelper.loadFromCache("pa_measure", new QFilter[]{systemFilter, numberFilter})
                        .values();
        for (String measureNumber : measureNumbers) {
            //指标信息
            DynamicObject measure = measureDys.stream().filter(dy -> measureNumber.equals(dy.getString("number"))).findFirst().orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("[报表查询失败] : 度量%s不存在", "FAFDataQueryReviewListPlugin_8",
                    "macc-faf-formplugin", new Object[0]), measureNumber)));
            // Any measure type other than ORDINARY is treated as non-ordinary in both switch
            // branches below.
            boolean isCommonMeasure = MeasureTypeEnum.ORDINARY == MeasureTypeEnum.getEnum(measure.getString("measuretype"));
            switch (dataQueryModelDTO.getDataQueryTypeEnum()) {
                case DETAIL:
                    if (isCommonMeasure) {
                        measureReportColumns.add(createDecimalColumn(measure.getString("number"), measure.getString("name"), false, true));
                        // The continue here and the break in the summary branch both move on to
                        // the next measure.
                        continue;
                    }
                    // 明细查询的计算指标以文本列展示
                    measureReportColumns.add(createTextColumn(measure.getString("number"), measure.getString("name"), false, false));
                    continue;
                case SUMMARY:
                    measureReportColumns.add(createDecimalColumn(measure.getString("number"),
                            measure.getString("name"),
                            isCommonMeasure, isCommonMeasure));
                    break;
                // Other query types add no measure columns.
                default:
                    break;
            }
        }
        return measureReportColumns;
    }


    /**
     * 创建文本类型报表列.
     *
     * @param columnKey     列编号
     * @param columnCaption 列名称
     * @param isHyperlink   是否联查
     * @param isHide        是否隐藏
     * @return 文本类型报表列信息
     */
    private AbstractReportColumn createTextColumn(String columnKey, String columnCaption, boolean isHyperlink, boolean isHide) {

        // Builds a plain text column with the given key and caption. The isHide flag keeps a
        // column in the list but out of view, which is how the id and source bill columns are
        // carried.
        TextReportColumn textReportColumn;
        textReportColumn = new TextReportColumn();
        textReportColumn.setFieldKey(columnKey);
        textReportColumn.setCaption(new LocaleString(columnCaption));
        textReportColumn.setFieldType("text");
        textReportColumn.setHyperlink(isHyperlink);
        textReportColumn.setHide(isHide);
        return textReportColumn;
    }


    /**
     * 创建数值类型报表列.
     *
     * @param columnKey     列编号
     * @param columnCaption 列名称
     * @param isHyperlink   是否联查
     * @param isSummary     是否汇总
     * @return 数值类型报表列信息
     */
    private AbstractReportColumn createDecimalColumn(String columnKey, String columnCaption, boolean isHyperlink, boolean isSummary) {
        // Every decimal column shows four decimal places without dropping trailing zeros, shows
        // zero values, and has number formatting turned on.
        DecimalReportColumn decimalReportColumn;
        decimalReportColumn = new DecimalReportColumn();
        decimalReportColumn.setFieldKey(columnKey);
        decimalReportColumn.setCaption(new LocaleString(columnCaption));
        decimalReportColumn.setFieldType("decimal");
        decimalReportColumn.setHyperlink(isHyperlink);
        decimalReportColumn.setScale(4);
        decimalReportColumn.setNoDisplayScaleZero(false);
        decimalReportColumn.setZeroShow(true);
        decimalReportColumn.setNeedFormat(true);
        return decimalReportColumn;
    }

    /**
     * createComboColumn
     *
     * @param columnKey     field key
     * @param columnCaption field caption
     * @param comboItems    combo items
     * @return AbstractReportColumn
     */
    private AbstractReportColumn createComboColumn(String columnKey,
                                                   String columnCaption, List<ValueMapItem> comboItems) {
        // Builds a combo-field column with the given key and caption.
        ComboReportColumn comboReportColumn = new ComboReportColumn();
        comboReportColumn.setFieldKey(columnKey);
        comboReportColumn
                .setCaption(new LocaleString(columnCaption));
        comboReportColumn.setFieldType("combofield");
        // A null or empty item list leaves the column's options unset.
        if (!CollectionUtils.isEmpty(comboItems)) {
            comboReportColumn.setComboItems(comboItems);
        }
        return comboReportColumn;
    }
}
