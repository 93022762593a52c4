/*
 * Reads and changes per-item stock held in a database table, with Redis caching both the current
 * stock and the total stock. Admin updates write the row and then evict both cache keys. Reads
 * check Redis first; on a miss they rebuild the cache under two locks: a per-stock ReentrantLock
 * in this JVM, then a short-lived Redis NX key shared across processes. A thread that cannot get
 * the Redis lock polls Redis briefly instead of reading the database. findByBatch runs the
 * single-item read for each id.
 */
package cn.com.talrevex.stock.service.biz.service.impl;

import cn.com.talrevex.stock.service.api.dto.StockDto;
import cn.com.talrevex.stock.service.biz.dao.StockDao;
import cn.com.talrevex.stock.service.biz.entity.StockEntity;
import cn.com.talrevex.stock.service.biz.enums.ErrorCode;
import cn.com.talrevex.stock.service.biz.service.StockService;
import cn.com.talrevex.stock.service.biz.support.NetHelper;
import cn.com.talrevex.stock.service.biz.support.RedisKeyFactory;
import cn.com.talrevex.wolf.log.DBLogger;
import cn.com.talrevex.wolf.redis.RedisClient;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class StockServiceImpl implements StockService {

    private final static Logger LOGGER = LoggerFactory.getLogger(StockServiceImpl.class);
    private final static DBLogger DB_LOGGER = DBLogger.builder().aClass(StockServiceImpl.class).build();

    @Resource
    private RedisClient redisClient;
    @Resource
    private StockDao stockDao;
    /** 锁过期自动剔除 **/
    private Cache<Long, Lock> lockCache = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.HOURS)
            .build();
    /**
     * A separate lock map for total-stock reloads, so reloading the current stock and the total
     * for the same id do not block each other. Like lockCache, entries are dropped after an hour
     * without access and recreated on demand.
     */
    private Cache<Long, Lock> locktotalCache = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.HOURS)
            .build();
    /** 自旋等待次数 **/
    private static final int MAX_TIME_LOCK = 3;
    /** 最大缓存时间 **/
    private static final int MAX_STOCK_CACHE_SECONDS = 60 * 10;

    /**
     * The DAO write comes first, then both the current and total cache keys are deleted, so the
     * next findByCache or findTotal reloads from the database.
     */
    @Override
    public int updateGoodStock(long stockId, long count, boolean isIncre) {
        Integer result = 0;
        if(isIncre){
            result = stockDao.updateStockAdminIncrease(stockId, count);
        }else{
            result = stockDao.updateStockAdminDecrease(stockId, count);
        }
        //删除redis缓存
        redisClient.del(RedisKeyFactory.stockKey(stockId));
        redisClient.del(RedisKeyFactory.stockTotalKey(stockId));
        return result;
    }

    /**
     * Unlike updateGoodStock, these two methods only call the DAO and leave both Redis keys as
     * they are.
     */
    @Override
    public int decreaseGoodStock(long stockId, long count) {
        return stockDao.updateStockDecrease(stockId, count);
    }

    @Override
    public int increaseGoodSrock(long stockId, long count) {
        return stockDao.updateStockIncrease(stockId, count);
    }

    @Override
    public Long newStock(long stockID, long stock) {
        StockEntity stockEntity = new StockEntity();
        stockEntity.setStock(stock);
        stockEntity.setStockId(stockID);
        return stockDao.insert(stockEntity);
    }

    @Override
    public StockDto findByDB(long stockID) {
        StockEntity stockEntity = stockDao.selectEntity(stockID);
        // Returns null when no row exists for the id.
        if (stockEntity == null) {
            return null;
        }
        StockDto stockDto = new StockDto();
        stockDto.setStockID(stockID);
        stockDto.setStock(stockEntity.getStock());
        stockDto.setTotalStock(stockEntity.getTotalStock());
        return stockDto;
    }

    @Override
    public Long findByCache(long stockID) {
        //第一步 查询缓存
        String stock = redisClient.get(RedisKeyFactory.stockKey(stockID));
        if (StringUtils.isNotBlank(stock)) {
            return Long.valueOf(stock);
        }

        // If lockCache.get throws, lock stays null and the method continues without the in-process
        // lock; the finally block checks for null before unlocking.
        Lock lock = null;
        try {
            //第二步 获取进程互斥锁
            lock = lockCache.get(stockID, new Callable<Lock>() {
                @Override
                public Lock call() throws Exception {
                    return new ReentrantLock();
                }
            });
            // Serializes this JVM's threads per stock id, so at most one of them at a time
            // competes for the Redis lock.
            lock.lock();

        } catch (ExecutionException e) {
            //pass
        }
        String set = null;
        // SET with NX and EX 3 returns a non-blank reply only when this call created the key. The
        // 3-second expiry frees the lock if the holder never deletes it.
        try {
            //第三步 获取缓存锁（分布式）
            set = redisClient.set(RedisKeyFactory.stockKeyLock(stockID), NetHelper.getLocalHostIP(),
                    "nx", "ex", 3);
            if(StringUtils.isNotBlank(set)){
                //第四步 获取分布式锁成功，再次查询redis
                stock = redisClient.get(RedisKeyFactory.stockKey(stockID));
                // Re-checks the cache after locking, because another process may have filled it
                // between the first read and getting the lock.
                if(StringUtils.isNotBlank(stock)){
                    return Long.valueOf(stock);
                }
                //第五步 查询db
                StockEntity stockEntity = stockDao.selectEntity(stockID);
                // An unknown id returns null and nothing is cached, so each later miss for that id
                // repeats this path.
                if(stockEntity==null){
                    return null;
                }
                //第六步 放入缓存
                redisClient.set(RedisKeyFactory.stockKey(stockID),String.valueOf(stockEntity.getStock()),"nx","ex",MAX_STOCK_CACHE_SECONDS);

                // The cache write above uses NX, so a value written by someone else in the
                // meantime is kept, while this call returns its own database value. Entries live
                // MAX_STOCK_CACHE_SECONDS, which is 600 seconds.
                return stockEntity.getStock();
            }
        }finally {
            //第七步 解分布式锁
            if(StringUtils.isNotBlank(set))
                redisClient.del(RedisKeyFactory.stockKeyLock(stockID));
            // The Redis lock is deleted only if this call set it, then the local lock is released,
            // so no lock is held during the polling below.
            if(lock!=null)
                lock.unlock();
        }
        //当前线程完全没拿到分布式锁
        stock = selfSpin(stockID);
        // Reached only when another holder had the Redis lock. The result is null if the cache is
        // still empty after polling.
        if(StringUtils.isBlank(stock)){
            return null;
        }
        return Long.valueOf(stock);

    }

    /**
     * 自旋操作
     * @param stockID 库存id
     * @return 库存数
     */
    private String selfSpin(long stockID){
        String stock =null;
        // Makes at most MAX_TIME_LOCK = 3 reads with a 100 ms sleep before each, so a waiter gives
        // up after about 300 ms.
        for (int i = 0; i < MAX_TIME_LOCK; i++) {
            try {
                TimeUnit.MILLISECONDS.sleep(100);
                stock = redisClient.get(RedisKeyFactory.stockKey(stockID));
                if(StringUtils.isNotBlank(stock)){
                    return stock;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops polling, returning whatever was last read,
                // which is null or blank.
                Thread.currentThread().interrupt();
                break;
            }

        }
        return stock;
    }


    /**
     * 自旋获取总库存缓存
     * @param stockID 库存id
     * @return 总库存数
     */
    private String totalSelfSpin(long stockID){
        String totalStock =null;
        // Polls the same way as selfSpin, but reads the total-stock key.
        for (int i = 0; i < MAX_TIME_LOCK; i++) {
            try {
                TimeUnit.MILLISECONDS.sleep(100);
                totalStock = redisClient.get(RedisKeyFactory.stockTotalKey(stockID));
                if(StringUtils.isNotBlank(totalStock)){
                    return totalStock;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }

        }
        return totalStock;
    }


    @Override
    public Map<Long, Long> findByBatch(List<Long> stockIds) {
        // Each id goes through findByCache. Ids whose lookup throws are logged and left out of the
        // map, ids with no row map to null, and a repeated id keeps its last result.
        Map<Long, Long>  maps = new HashMap<>(stockIds.size());

        for (Long stockId : stockIds) {
            try {
                Long stock =  this.findByCache(stockId);
                maps.put(stockId, stock);
            } catch (Exception e){
                DB_LOGGER.error(ErrorCode.SS_0103002.getCode(), e.getMessage());
                LOGGER.error("find by cache error : {} ", stockId);
            }
        }
        return maps;
    }

    @Override
    public void removeCache(long stockID) {
        // Only the current-stock key is removed; the total-stock key stays cached.
        redisClient.del(RedisKeyFactory.stockKey(stockID));
    }

    @Override
    public String findFromCache(long stockID) {
        return redisClient.get(RedisKeyFactory.stockKey(stockID));
    }

    /**
     * Follows the same steps as findByCache for the total-stock key, with its own lock map and
     * Redis lock key. It returns absent where findByCache would return null.
     */
    @Override
    public Optional<Long> findTotal(long stockID) {
        //第一步 查询缓存
        String totalStock = redisClient.get(RedisKeyFactory.stockTotalKey(stockID));
        if (StringUtils.isNotBlank(totalStock)) {
            return Optional.of(Long.valueOf(totalStock));
        }

        Lock lock = null;
        //第二步 获取进程互斥锁
        try {
            lock = locktotalCache.get(stockID, new Callable<Lock>() {
                @Override
                public Lock call() throws Exception {
                    return new ReentrantLock();
                }
            });
            lock.lock();

        } catch (ExecutionException e) {
            //pass
        }
        String set = null;
        try {
            //第三步 获取缓存锁（分布式）
            set = redisClient.set(RedisKeyFactory.stockTotalKeyLock(stockID), NetHelper.getLocalHostIP(),
                    "nx", "ex", 3);
            if(StringUtils.isNotBlank(set)){
                //第四步 获取分布式锁成功，再次查询redis
                totalStock = redisClient.get(RedisKeyFactory.stockTotalKey(stockID));
                if(StringUtils.isNotBlank(totalStock)){
                    return Optional.of(Long.valueOf(totalStock));
                }
                //第五步 查询db
                StockEntity stockEntity = stockDao.selectEntity(stockID);
                if(stockEntity==null){
                    return Optional.absent();
                }
                //第六步 放入缓存
                redisClient.set(RedisKeyFactory.stockTotalKey(stockID),String.valueOf(stockEntity.getTotalStock()),"nx","ex",MAX_STOCK_CACHE_SECONDS);

                return Optional.of(stockEntity.getTotalStock());
            }
        }finally {
            // Removing the Redis lock is wrapped in try/catch, so a Redis failure is logged and
            // the local unlock below still runs.
            try{
                //第七步 解分布式锁
                if(StringUtils.isNotBlank(set))
                    redisClient.del(RedisKeyFactory.stockTotalKeyLock(stockID));
            }catch (Exception e){
                LOGGER.error("del redis lock error ",e);
            }

            if(lock!=null)
                lock.unlock();
        }
        //当前线程完全没拿到分布式锁
        totalStock = totalSelfSpin(stockID);
        if(StringUtils.isBlank(totalStock)){
            return Optional.absent();
        }
        return Optional.of(Long.valueOf(totalStock));
    }

}
