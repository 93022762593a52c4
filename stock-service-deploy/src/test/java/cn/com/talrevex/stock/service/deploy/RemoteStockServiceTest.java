/*
 * Drives the caller-facing stock service over Dubbo and checks what it leaves in MySQL and Redis.
 * It covers read-through caching of single and batch lookups under ST_K101_ and ST_K102_ keys, and
 * removal of the single entry after a change. It checks consuming stock for one or many items,
 * with refusals for repeated request ids, sold-out stock and non-positive amounts. It checks
 * giving back consumed stock by request id, and that a destroyed StockCacheService leaves no new
 * non-daemon thread running. STErrorCode return codes tell the refusals apart.
 */
package cn.com.talrevex.stock.service.deploy;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.talrevex.stock.service.api.constant.STErrorCode;
import cn.com.talrevex.stock.service.api.dto.StockDto;
import cn.com.talrevex.stock.service.biz.service.StockCacheService;
import cn.com.talrevex.wolf.dubbo.DubboResult;
import cn.com.talrevex.wolf.redis.RedisClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

public class RemoteStockServiceTest extends StockServiceTestBase {

    /**
     * Reads cache keys directly to see what the service stored.
     */
    @Autowired
    private RedisClient redisClient;
    /**
     * Used to create and destroy a StockCacheService outside the normal context lifecycle.
     */
    @Autowired
    private ApplicationContext context;

    @Test
    public void findAndFindDtoReadThroughTheCacheWhichIsCleanedAfterAChange() throws Exception {
        long stockId = newStock(5);

        assertThat(stockService.find(stockId).getResult()).isEqualTo(5);
        StockDto dto = stockService.findDto(stockId).getResult();
        assertThat(dto.getStockID()).isEqualTo(stockId);
        assertThat(dto.getTotalStock()).isEqualTo(5);
        // A single read stores JSON under ST_K101_ plus the stock id, and its stock field holds
        // the cached amount.
        assertThat(redisClient.get("ST_K101_" + stockId)).contains("\"stock\":5");

        stockService.consumeStockOne(1, "cache-" + stockId, stockId);
        // The wait gives the cache clean-up time to remove the entry before the key is checked.
        Thread.sleep(1500);

        assertThat(redisClient.get("ST_K101_" + stockId)).isNull();
        // With the entry gone, the read reaches the database and sees 5 - 1 = 4.
        assertThat(stockService.find(stockId).getResult()).isEqualTo(4);
        assertThat(stockService.findDto(0).isSuccess()).isFalse();
    }

    @Test
    public void aDestroyedCacheServiceStopsItsCleanUpThread() throws Exception {
        // Snapshot of the live threads, so that only threads started by the bean below are
        // examined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AutowireCapableBeanFactory factory = context.getAutowireCapableBeanFactory();
        // createBean runs the bean's init callbacks and destroyBean its destroy callbacks, as the
        // context would.
        factory.destroyBean(factory.createBean(StockCacheService.class));

        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only new non-daemon threads matter, since those keep the JVM alive; each gets 2 s to
            // end.
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(2000);
                assertThat(thread.isAlive()).as(thread.getName()).isFalse();
            }
        }
    }

    @Test
    public void findBatchAndFindBatchByIdsReadThroughTheCache() {
        long first = newStock(2);
        long second = newStock(7);
        List<Long> ids = Arrays.asList(first, second);

        assertThat(stockService.findBatch(ids).getResult()).containsEntry(first, 2L).containsEntry(second, 7L);
        assertThat(stockService.findBatchByIds(ids).getResult()).extracting("stock").containsOnly(2L, 7L);
        // The batch key is ST_K102_ plus the MD5 hex of the list's toString, like "[first,
        // second]", so the same ids in another order give another key.
        assertThat(redisClient.get("ST_K102_" + DigestUtils.md5Hex(ids.toString()))).isNotNull();
        // An empty id list is refused.
        assertThat(stockService.findBatch(Collections.<Long>emptyList()).isSuccess()).isFalse();
    }

    @Test
    public void consumeStockTakesOneOfEachInOneTransaction() {
        long first = newStock(2);
        long second = newStock(1);

        // Each listed stock loses one unit: first goes from 2 to 1, and second from 1 to 0.
        assertThat(stockService.consumeStock(1, "order-a" + first, Arrays.asList(first, second)).getResult()).isTrue();
        assertThat(stockInDb(first)).isEqualTo(1);
        assertThat(stockInDb(second)).isEqualTo(0);

        // Second is now at 0, so the whole call fails with SS_0400001 and first stays at 1; the
        // decreases apply to every id or to none.
        DubboResult<Boolean> soldOut = stockService.consumeStock(1, "order-b" + first, Arrays.asList(first, second));
        assertThat(soldOut.getReturnCode()).isEqualTo(STErrorCode.SS_0400001.getCode());
        assertThat(stockInDb(first)).isEqualTo(1);
        // A month-log req_biz is the request id plus a suffix such as -1; no such row shows the
        // refused call logged nothing.
        assertThat(jdbc.queryForObject("select count(*) from tb_stock_month_log where req_biz = ?", Long.class,
                "order-b" + first + "-1")).isZero();
    }

    @Test
    public void consumeStockOneAndNumRefuseRepeatsAndGoingBelowZero() {
        long stockId = newStock(3);

        assertThat(stockService.consumeStock(1, "one-" + stockId, Collections.singletonList(stockId)).getResult()).isTrue();
        // A request id that was already used on this stock is refused with SS_0400002, even when
        // it comes through a different method.
        assertThat(stockService.consumeStockOne(1, "one-" + stockId, stockId).getReturnCode()).isEqualTo(STErrorCode.SS_0400002.getCode());
        // 3 - 1 - 2 leaves 0.
        assertThat(stockService.consumeStockNum(1, "num-" + stockId, stockId, 2).getResult()).isTrue();
        // At 0, taking one more unit is refused with SS_0400001.
        assertThat(stockService.consumeStockOne(1, "two-" + stockId, stockId).getReturnCode()).isEqualTo(STErrorCode.SS_0400001.getCode());
        // An amount of 0 is refused with SS_0400003.
        assertThat(stockService.consumeStockNum(1, "num2-" + stockId, stockId, 0).getReturnCode()).isEqualTo(STErrorCode.SS_0400003.getCode());

        assertThat(stockInDb(stockId)).isZero();
        // Only the two accepted consumes are logged.
        assertThat(jdbc.queryForObject("select count(*) from tb_stock_month_log where stock_id = ?", Long.class, stockId)).isEqualTo(2);
    }

    @Test
    public void rollbackStockGivesBackExactlyWhatWasConsumedAndARepeatGivesNothingMore() {
        long first = newStock(3);
        long second = newStock(3);
        stockService.consumeStock(1, "back-" + first, Arrays.asList(first, second));

        // A rollback by request id alone restores every stock that request took, here one unit
        // each.
        assertThat(stockService.rollbackStock(1, "back-" + first).getResult()).isTrue();
        assertThat(stockInDb(first)).isEqualTo(3);
        assertThat(stockInDb(second)).isEqualTo(3);

        // A repeated rollback still answers true but restores nothing, so first stays at 3.
        assertThat(stockService.rollbackStock(1, "back-" + first).getResult()).isTrue();
        assertThat(stockInDb(first)).isEqualTo(3);
        // A request id that consumed nothing answers false, and a blank request id is refused as
        // invalid.
        assertThat(stockService.rollbackStock(2, "never-" + first).getResult()).isFalse();
        assertThat(stockService.rollbackStock(1, " ").isSuccess()).isFalse();
    }

    @Test
    public void rollbackStockOneGivesBackOneUnitOnce() {
        long stockId = newStock(1);
        stockService.consumeStockOne(1, "single-" + stockId, stockId);

        assertThat(stockService.rollbackStockOne(1, "single-" + stockId, stockId).getResult()).isTrue();
        // A second rollback of the same request is refused, and its message carries the SS_0400002
        // description.
        assertThat(stockService.rollbackStockOne(1, "single-" + stockId, stockId).getMsg()).contains(STErrorCode.SS_0400002.getDesc());
        assertThat(stockInDb(stockId)).isEqualTo(1);

        // A request id with no consumption on stock id 1 fails with the SS_0400000 description.
        DubboResult<Boolean> missing = stockService.rollbackStockOne(1, "missing", 1L);
        assertThat(missing.isSuccess()).isFalse();
        assertThat(missing.getMsg()).isEqualTo(STErrorCode.SS_0400000.getDesc());
    }
}
