/*
 * Scheduled job that moves expired stock change records into the history store in batches of 50.
 * Each pass asks StockMonthLogService for the next past-due batch, inserts it through
 * StockHistoryService, then deletes it from the month log. It repeats until a query returns
 * nothing. The insert comes before the delete, so if a run stops between the two, those records
 * are still in the month log.
 */
package cn.com.talrevex.stock.service.biz.schedule;

import cn.com.talrevex.stock.service.biz.dto.StockHisDto;
import cn.com.talrevex.stock.service.biz.service.StockHistoryService;
import cn.com.talrevex.stock.service.biz.service.StockMonthLogService;

import com.dangdang.ddframe.job.api.JobExecutionMultipleShardingContext;
import com.dangdang.ddframe.job.plugin.job.type.simple.AbstractSimpleElasticJob;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Description:   归档历史库存变更记录
 */
@Component
public class MonthLogJob extends AbstractSimpleElasticJob {

    private final static Logger LOGGER = LoggerFactory.getLogger(MonthLogJob.class);

    @Resource
    private StockMonthLogService stockMonthLogService;
    @Resource
    private StockHistoryService stockHistoryService;

    /**
     * 批次大小
     */
    private static final int BATCH_SZIE = 50;

    @Override
    public void process(JobExecutionMultipleShardingContext jobExecutionMultipleShardingContext) {
        // Any exception ends the loop and is logged with its stack trace but not rethrown, so the
        // total line is not logged for that run.
        try {
            LOGGER.info("start MonthLogJob ");
            // Sums the sizes of the batches that were read, not the counts returned by the insert
            // or the delete.
            int count = 0;
            boolean hasMore = true;
            // The loop relies on deleteBatch removing each returned batch, so the next
            // findPastDueData call returns the following records.
            while (hasMore) {
                //查询过期数据
                List<StockHisDto> entities = stockMonthLogService.findPastDueData(BATCH_SZIE);
                hasMore = CollectionUtils.isNotEmpty(entities);
                if (!hasMore) {
                    break;
                }
                count += entities.size();
                //插入db
                stockHistoryService.batchInsert(entities);
                //批量删除过期数据
                stockMonthLogService.deleteBatch(entities);
            }
            LOGGER.info(" end of MonthLogJob ,total remove data size {}",count);
        } catch (Exception e) {
            LOGGER.error("remove  past due data error ", e);
        }
    }
}
