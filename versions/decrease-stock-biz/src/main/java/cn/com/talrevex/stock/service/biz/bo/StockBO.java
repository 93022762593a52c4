/*
 * Manages each stock as a Redis counter under a per-stock key plus a database row, and writes a
 * monthly log entry per request for idempotency checks. Reads go through a lazily built
 * DegradeTemplate that pairs a cache read with a database read. New stock IDs come from the remote
 * ID service with a table index appended. Decrements change the cache first, then the database,
 * then write the log, and each later failure adds one back to the steps already done. Increments
 * change the database, then write the log, then raise the cache.
 */
package cn.com.talrevex.stock.service.biz.bo;

import cn.com.talrevex.idmaker.service.api.enums.IDMakerTypeEnums;
import cn.com.talrevex.idmaker.service.api.remoteservice.RemoteIDMakerService;
import cn.com.talrevex.stock.service.api.dto.StockDto;
import cn.com.talrevex.stock.service.biz.dto.StockHisDto;
import cn.com.talrevex.stock.service.biz.enums.ActionTypeEnums;
import cn.com.talrevex.stock.service.biz.enums.ErrorCode;
import cn.com.talrevex.stock.service.biz.service.StockMonthLogService;
import cn.com.talrevex.stock.service.biz.service.StockService;
import cn.com.talrevex.stock.service.biz.support.DegradeTemplate;
import cn.com.talrevex.stock.service.biz.support.RedisKeyFactory;
import cn.com.talrevex.stock.service.biz.support.TableHelper;
import cn.com.talrevex.wolf.dubbo.DubboResult;
import cn.com.talrevex.wolf.log.DBLogger;
import cn.com.talrevex.wolf.perf.timeprofile.DBTimeProfile;
import cn.com.talrevex.wolf.redis.RedisClient;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StockBO {
    private static final Logger LOGGER = LoggerFactory.getLogger(StockBO.class);

    private static final DBLogger DB_LOGGER = DBLogger.builder().aClass(StockBO.class).build();
    @Resource
    private RedisClient redisClient;
    @Resource
    private RemoteIDMakerService remoteIDMakerService;
    @Resource
    private StockService stockService;
    @Resource
    private StockMonthLogService stockMonthLogService;
    /**
     * Volatile so a thread that sees a non-null value from the unlocked check in initDegrade also
     * sees the fully built template.
     */
    private volatile DegradeTemplate<Long> degradeTemplate;
    private static final int MAX_STOCK_CACHE_SECONDS = 600;
    private Cache<Long, Lock> lockCache = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).build();

    /**
     * 查询库存，缓存出错时降级查DB
     */
    public Optional<Long> find(final long stockId) {
        // Must run before the template is used, since the field starts null.
        initDegrade();

        // The handler supplies both paths, a cache read and a database read; DegradeTemplate
        // decides which one runs.
        Long stock = degradeTemplate.execute(stockId, new DegradeTemplate.Handler() {
            /**
             * 查找缓存
             */
            @Override
            public Long doNormal() throws Exception {
                DBTimeProfile.enter("findByCache");
                // The matching release sits in finally so each enter is balanced even when the
                // cache read throws.
                try {
                    Long stock = stockService.findByCache(stockId);
                    return stock;
                } finally {
                    DBTimeProfile.release();
                }
            }

            @Override
            public Long doError() {
                try {
                    DBTimeProfile.enter("error - findByDB");
                    StockDto byDB = stockService.findByDB(stockId);
                    // A missing row and a stock of zero or less both become null, so callers get
                    // an absent Optional exactly as for no stock.
                    if (byDB == null || byDB.getStock()<=0L) {
                        return null;
                    } else {
                        return byDB.getStock();
                    }
                } catch (Exception e1) {
                    // Database errors are logged and turned into null, so the fallback path never
                    // throws to the caller.
                    DB_LOGGER.error(ErrorCode.SS_0102002.getCode(),e1.getMessage());
                    LOGGER.error("find from db error stockID {}", stockId);
                    return null;
                } finally {
                    DBTimeProfile.release();
                }
            }
        });

        return Optional.fromNullable(stock);
    }

    /**
     * 查询缓存的时候降级处理，使用双检锁初始化
     */
    private void initDegrade() {
        if (degradeTemplate == null) {
            // Locks only while the field is still null; after that every call skips the lock.
            synchronized (this) {
                if (degradeTemplate == null) {
                    degradeTemplate = DegradeTemplate.newBuilder();
                }
            }
        }
    }


    /**
     * 生成库存
     */
    public DubboResult<Long> newStock(long gid, long stock) {
        DubboResult<Long> nextID = null;
        try {
            DBTimeProfile.enter("idmaker getNextID");
            // Up to three calls; the loop stops at the first success, and nextID keeps the last
            // response.
            for (int i = 0; i < 3; i++) {
                nextID = remoteIDMakerService.getNextID(IDMakerTypeEnums.STOCK.getType());
                if (nextID.isSuccess()) {
                    break;
                }
            }
        } finally {
            DBTimeProfile.release();
        }
        if (nextID == null || !nextID.isSuccess()) {
            return DubboResult.failResult("add Good Stock Error By" + nextID.getMsg());
        }
        // The gid-based table index is appended to the sequence, so the stock ID itself carries
        // the index.
        String tableIndex = TableHelper.toMod(gid, 1024);
        long stockId = 0L;
        // With a sequence of 12345 and an index string of 0007, the text is 123450007 and parses
        // to that long.
        StringBuilder stockIDStr = new StringBuilder(19);
        try {
            stockIDStr.append(nextID.getResult()).append(tableIndex);
            stockId = Long.valueOf(stockIDStr.toString());
        } catch (NumberFormatException e) {
            DB_LOGGER.error(ErrorCode.SS_0103001.getCode(),e.getMessage());
            LOGGER.error("add Good Stock Error By sequeue out of range :" + gid + ":" + stock);
            return DubboResult.failResult("add Good Stock Error By sequeue out of range " + stockIDStr.toString());
        }
        try {
            DBTimeProfile.enter("stockService new stock");
            // The composed ID is what the caller gets back and must pass to every later call.
            stockService.newStock(stockId, stock);
            return DubboResult.successResult(stockId);
        } catch (Exception e) {
            DB_LOGGER.error(ErrorCode.SS_0102003.getCode(),e.getMessage());
            LOGGER.error("newStock error gid :" + gid + ":" + " stock :" + stock);
            return DubboResult.failResult(e.getMessage());
        } finally {
            DBTimeProfile.release();
        }
    }

    /**
     * 减少某个商品库存
     * 日志流水也要写
     */
    public DubboResult<Boolean> decreaseGoodStock(long stockId, String reqBiz) {
        // A repeat of the same reqBiz for this stock returns true with no counts changed.
        boolean isIdempotent = stockMonthLogService.idempotentCheck(stockId, reqBiz, ActionTypeEnums.DECREASE);
        if (isIdempotent) {
            return DubboResult.successResult(true);
        }
        Optional<Long> longOptional = find(stockId);
        // Absent or zero stock returns false before any counter is touched.
        if (longOptional.isPresent() && longOptional.get() > 0L) {
            //第一步先更新缓存
            try {
                DBTimeProfile.enter("redis decr");
                // The decrement is atomic, so concurrent callers get distinct values: with a
                // cached count of 1, two callers get 0 and -1, and the second adds its one back
                // and returns false.
                Long decr = redisClient.decr(RedisKeyFactory.stockKey(stockId));
                if (decr < 0) {
                    rollBackCache(stockId);
                    return DubboResult.successResult(false);
                }
            } finally {
                DBTimeProfile.release();
            }
            //第二步更新DB
            try {
                DBTimeProfile.enter("decreaseGoodStock");
                // A count other than 1 means no row changed, so only the cache decrement is
                // undone.
                int count = stockService.decreaseGoodStock(stockId, 1L);
                if (count != 1) {
                    rollBackCache(stockId);
                    return DubboResult.successResult(false);
                }
            } catch (Exception e) {
                DB_LOGGER.error(ErrorCode.SS_0102004.getCode(),e.getMessage());
                //出现异常回滚缓存
                rollBackCache(stockId);
                return DubboResult.failResult("newStockMonthLog error  " + e.getMessage());
            } finally {
                DBTimeProfile.release();
            }
            try {
                // The log is written last; if it fails, both the cache and the database are raised
                // by one.
                newStockMonthLog(stockId, reqBiz, ActionTypeEnums.DECREASE);
            } catch (Exception e) {
                rollBackCache(stockId);
                rollBackDB(stockId);
                return DubboResult.failResult("newStockMonthLog error  " + e.getMessage());
            }
            return DubboResult.successResult(true);
        }
        return DubboResult.successResult(false);
    }

    private void rollBackDB(long stockId) {
        // Exceptions are not caught here and propagate to the caller.
        stockService.increaseGoodSrock(stockId, 1L);
    }

    private void rollBackCache(long stockId) {
        try {
            // Adds one and swallows its own errors, so callers continue to their return;
            // increaseItemStock also uses it to raise the cache.
            redisClient.incr(RedisKeyFactory.stockKey(stockId));
        } catch (Exception e1) {
            DB_LOGGER.error(ErrorCode.SS_0103002.getCode(),e1.getMessage());
            LOGGER.warn("roll back cache error " + stockId, e1);
        }
    }

    /**
     * 新建月log
     */
    private void newStockMonthLog(long stockId, String reqBiz, ActionTypeEnums actionTypeEnums) {
        // The quantity is fixed at 1, matching the single-unit changes made by every caller.
        stockMonthLogService.newStockMonthLog(new StockHisDto(reqBiz, actionTypeEnums.getOperation(), stockId, 1L));
    }

    /**
     * 增加某个库存
     */
    public DubboResult<Boolean> increaseItemStock(long stockId, String reqBiz) {
        //保证幂等性非常重要
        boolean isIdempotent = stockMonthLogService.idempotentCheck(stockId, reqBiz, ActionTypeEnums.INCREASE);
        if (isIdempotent) {
            return DubboResult.successResult(true);
        }
        Optional<Long> longOptional = find(stockId);
        // When find falls back to the database, a row with zero stock also reads as absent, so the
        // increase is refused.
        if (!longOptional.isPresent()) {
            return DubboResult.successResult(false);
        }

        DBTimeProfile.enter("increaseGoodSrock");
        try {
            // The database is raised first; the cache is raised only after the log is written.
            int count = stockService.increaseGoodSrock(stockId, 1L);
            if (count != 1) {
               return DubboResult.failResult("increaseGoodSrock error :"+stockId);
            }
        } finally {
            DBTimeProfile.release();
        }
        // If the log write throws, the cache has not been raised yet, so only the database change
        // is undone.
        try {
            //月log保证
            newStockMonthLog(stockId, reqBiz, ActionTypeEnums.INCREASE);
            //同步增加缓存中的库存
            rollBackCache(stockId);
        }catch (Exception e){
            // This decrement is not wrapped, so an error from it propagates instead of returning
            // the failure result.
            stockService.decreaseGoodStock(stockId,1L);
            return DubboResult.failResult("newStockMonthLog error  " + e.getMessage());
        }
            return DubboResult.successResult(true);
    }

    /**
     * 事务性保证 库存扣减
     */
    public DubboResult<Boolean> decreaseGoodStock(List<Long> stockIds, String reqBiz) {
        //先查询缓存如果缓存不存在库存那么就可以认为没有库存
        long stockIdParent = stockIds.get(0);
        // The list must hold at least two IDs; index 0 is the parent, index 1 the child, and any
        // more are ignored.
        long stockIdChild = stockIds.get(1);
        boolean isIdempotentParent = stockMonthLogService.idempotentCheck(stockIdParent, reqBiz, ActionTypeEnums.DECREASE);
        boolean isIdempotentChild = stockMonthLogService.idempotentCheck(stockIdChild, reqBiz, ActionTypeEnums.DECREASE);
        // Only when both stocks already hold a log for this reqBiz is the call treated as done;
        // otherwise both counts are decremented again.
        if (isIdempotentParent && isIdempotentChild) {
            return DubboResult.successResult(true);
        }
        Optional<Long> parentOptional = find(stockIdParent);
        if (parentOptional.isPresent() && parentOptional.get() > 0L) {
            Optional<Long> childOptional = find(stockIdChild);
            if (childOptional.isPresent() && childOptional.get() > 0L) {
                // The parent decrement is outside any try, so a Redis error propagates with
                // nothing yet changed.
                Long decrParent = redisClient.decr(RedisKeyFactory.stockKey(stockIdParent));
                if (decrParent < 0) {
                    rollBackCache(stockIdParent);
                    return DubboResult.successResult(false);
                }
                try {
                    Long decrChild = redisClient.decr(RedisKeyFactory.stockKey(stockIdChild));
                    if (decrChild < 0) {
                        // Both counters went down, so both are restored.
                        rollBackCache(stockIdParent);
                        rollBackCache(stockIdChild);
                        return DubboResult.successResult(false);
                    }
                } catch (Exception e) {
                    DB_LOGGER.error(ErrorCode.SS_0103002.getCode(),e.getMessage());
                    // Only the parent counter is restored here; the child counter is left as it
                    // is.
                    rollBackCache(stockIdParent);
                    return DubboResult.failResult("stock is less than 0");
                }
                //第二步更新DB
                try {
                    DBTimeProfile.enter("decreaseGoodStock bacth ");
                    // The parent row is decremented first, and the child row only after the parent
                    // log.
                    int count = stockService.decreaseGoodStock(stockIdParent, 1L);
                    if (count != 1) {
                        rollBackCache(stockIdParent);
                        rollBackCache(stockIdChild);
                        // Unlike the single-stock path, a count other than 1 here returns a
                        // failure result, not false.
                        return DubboResult.failResult("stock is less than 0");
                    }
                } catch (Exception e) {
                    DB_LOGGER.error(ErrorCode.SS_0103002.getCode(),e.getMessage());
                    rollBackCache(stockIdParent);
                    rollBackCache(stockIdChild);
                    return DubboResult.failResult("decreaseGoodStock error  " + e.getMessage());
                } finally {
                    DBTimeProfile.release();
                }
                try {
                    //父库存的日志在上次子库存失败时已写入（库存已补回），不再重复写
                    if (!isIdempotentParent) {
                        // On a retry where only the parent was logged, the parent row is still
                        // decremented again, but no second parent entry is written.
                        newStockMonthLog(stockIdParent, reqBiz, ActionTypeEnums.DECREASE);
                    }
                } catch (Exception e) {
                    rollBackCache(stockIdParent);
                    rollBackCache(stockIdChild);
                    rollBackDB(stockIdParent);
                    LOGGER.error(e.getMessage(), e);
                    return DubboResult.failResult("newStockMonthLog error  " + e.getMessage());
                }
                try {
                    DBTimeProfile.enter("decreaseGoodStock bacth child ");
                    int count = stockService.decreaseGoodStock(stockIdChild, 1L);
                    if (count != 1) {
                        rollBackCache(stockIdParent);
                        rollBackCache(stockIdChild);
                        // Same effect as rollBackDB for the parent, undoing the parent row
                        // decrement.
                        stockService.increaseGoodSrock(stockIdParent, 1L);
                        return DubboResult.successResult(false);
                    }
                } catch (Exception e) {
                    DB_LOGGER.error(ErrorCode.SS_0103002.getCode(),e.getMessage());
                    rollBackCache(stockIdParent);
                    rollBackCache(stockIdChild);
                    rollBackDB(stockIdParent);
                    return DubboResult.failResult("newStockMonthLog error  " + e.getMessage());
                } finally {
                    DBTimeProfile.release();
                }
                try {
                    // The child log is the last step; its failure undoes both counters and both
                    // rows, while the parent log entry stays.
                    newStockMonthLog(stockIdChild, reqBiz, ActionTypeEnums.DECREASE);
                } catch (Exception e) {
                    rollBackCache(stockIdParent);
                    rollBackCache(stockIdChild);
                    rollBackDB(stockIdParent);
                    rollBackDB(stockIdChild);
                    return DubboResult.failResult("newStockMonthLog error  " + e.getMessage());
                }
                // True only after both counters, both rows and the needed log entries have all
                // changed.
                return DubboResult.successResult(true);
            } else {
                return DubboResult.successResult(false);
            }
        } else {
            return DubboResult.successResult(false);
        }
    }

}
