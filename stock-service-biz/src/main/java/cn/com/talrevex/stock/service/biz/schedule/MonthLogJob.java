/*
 * A scheduled elastic job that drains past-due month-log entries into the history table in batches
 * of up to 50. Each pass fetches a batch, inserts it into history, and then deletes it from the
 * month log. The loop ends when a fetch comes back empty. Any exception ends the run and is only
 * logged, and batches already moved stay moved.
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
 * Description:  定时扫描月账单条目,同步到历史表
 */

@Component public
class MonthLogJob extends AbstractSimpleElasticJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(MonthLogJob.class);

    @Resource private StockMonthLogService stockMonthLogService;

    @Resource private StockHistoryService stockHistoryService;

    private static final int BATCH_SZIE = 50;

    @Override
    public void process(JobExecutionMultipleShardingContext shardingContext) {
        try {
            LOGGER.info("start MonthLogJob ");
            do {
                // The loop ends only because deleteBatch removes the fetched rows, so each later
                // fetch sees fewer past-due entries.
                List<StockHisDto> entities = stockMonthLogService.findPastDueData(BATCH_SZIE);
                boolean hasMore = CollectionUtils.isNotEmpty(entities);
                if (!hasMore) {
                    break;
                }

                // The rows are inserted before they are deleted, so a failure between the two
                // steps leaves them in the month log rather than losing them.
                stockHistoryService.batchInsert(entities);

                stockMonthLogService.deleteBatch(entities);
            } while (true);
        } catch (Exception e) {
            LOGGER.error("remove  past due data error ", e);
        }

    }
}
