/*
 * Caches stock DTOs in Redis in front of the database reads in StockService, and clears
 * single-stock entries asynchronously. A lookup reads Redis, loads from the database on a miss and
 * writes the result back with a short TTL, storing a sentinel when nothing was found. cleanCache
 * only queues an ID in a static map; a one-thread scheduler drains that map every 500 ms, and
 * destroy and a JVM shutdown hook drain it once more. Redis errors are logged and swallowed, so a
 * failed read acts like a miss and falls back to the database.
 */
package cn.com.talrevex.stock.service.biz.service;

import cn.com.talrevex.stock.service.api.dto.StockDto;
import cn.com.talrevex.stock.service.biz.support.RedisKeyFactory;
import cn.com.talrevex.wolf.perf.timeprofile.DBTimeProfile;
import cn.com.talrevex.wolf.redis.RedisClient;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

/**
 * 缓存服务，使用后需要注意缓存清理
 */
@Service
public class StockCacheService implements InitializingBean, DisposableBean {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(StockCacheService.class);
	
	private ScheduledExecutorService scheduler = TtlExecutors.getTtlScheduledExecutorService(Executors.newScheduledThreadPool(1));
	
	/**
	 * Stored in Redis for a lookup that found nothing, so a null from redisGet always means the
	 * key is absent or Redis failed.
	 */
	private static final String NULL_VALUE = "NULL";
	
	// 修改后需要清理的缓存
	private static ConcurrentMap<Long, Long> expireStocks = new ConcurrentHashMap<>();
	
	@Resource
	private RedisClient redisClient;
	@Resource
	private StockService stockService;
	
	public StockDto findById(Long id) {
		// Single-stock entries live for 30 seconds. An ID queued with cleanCache has its key
		// deleted on the next scheduler run, normally within about half a second.
		String key = RedisKeyFactory.K101 + String.valueOf(id);
		String val = redisGet(key);
		if(val == null) {
			StockDto dto = stockService.findByDB(id);
			if(dto == null) {
				val = NULL_VALUE;
			} else {
				val = JSONObject.toJSONString(dto);
			}
			redisSet(key, 30, val);
		}
		return NULL_VALUE.equals(val) ? null : JSONObject.parseObject(val, StockDto.class);
	}
	
	public List<StockDto> findByIds(List<Long> ids) {
		// The key is an MD5 of the list's toString, so [1, 2] and [2, 1] are cached separately.
		// cleanCache never deletes these entries; they only expire after their 3-second TTL.
		String key = RedisKeyFactory.K102 + DigestUtils.md5Hex(ids.toString());
		String val = redisGet(key);
		if(val == null) {
			List<StockDto> dtos = stockService.findStockByIds(ids);
			if(dtos == null) {
				val = NULL_VALUE;
			} else {
				val = JSONArray.toJSONString(dtos);
			}
			redisSet(key, 3, val);
		}
		if(NULL_VALUE.equals(val)) {
			return Collections.emptyList();
		}
		return JSONArray.parseArray(val, StockDto.class);
	}
	
	/**
	 * 需要去除的缓存
	 * @param id
	 */
	public void cleanCache(Long id) {
		expireStocks.put(id, id);
	}
	
	/**
	 * 定时清理缓存
	 */
	public void schedulerCaleanCache() {
		try {
			if(expireStocks.size() < 1) {
				return;
			}
			
			List<String> stocks =  new ArrayList<>();
			// ConcurrentHashMap iteration tolerates removal during the loop. An ID queued while
			// the loop runs is either handled now or left in the map for the next run.
			for (Map.Entry<Long, Long> entry : expireStocks.entrySet()) {
				stocks.add(RedisKeyFactory.K101 + String.valueOf(entry.getKey()));
				expireStocks.remove(entry.getKey());
			}
			
			
			String[] keys = stocks.toArray(new String[stocks.size()]);
			redisDel(keys);
		} catch(Exception e) {
			LOGGER.error("schedulerCaleanCache error:", e);
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// The first run comes after 1 second, then each run starts 500 ms after the previous one
		// finishes. schedulerCaleanCache catches its own exceptions, so one failure does not
		// suppress later runs.
		scheduler.scheduleWithFixedDelay(new Runnable() {
			
			@Override
			public void run() {
				schedulerCaleanCache();
				
			}
		}, 1000, 500, TimeUnit.MILLISECONDS);
		
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			
			@Override
			public void run() {
				schedulerCaleanCache();
				
				LOGGER.info("shutdownHook clear cache");
				
			}
		}));
	}

	@Override
	public void destroy() {
		// Stops future scheduled runs, then drains the queue once directly so pending deletions
		// are still carried out.
		scheduler.shutdown();
		schedulerCaleanCache();
	}
	
	
	/***
	 * redis 读写，异常时只记录日志
	 */
	public String redisGet(String key) {
		try {
			DBTimeProfile.enter("redisGet");
			return redisClient.get(key);
		} catch (Exception e) {
			LOGGER.warn("redisGet", e);
			return null;
		} finally {
			DBTimeProfile.release();
		}
	}
	
	public void redisSet(String key, int seconds, String value) {
		try {
			DBTimeProfile.enter("redisSet");
			redisClient.setex(key, seconds, value);
		} catch (Exception e) {
			LOGGER.warn("redisSet", e);
		} finally {
			DBTimeProfile.release();
		}
	}
	
	public void redisDel(String key){
		try {
			redisClient.del(key);
		} catch (Exception e) {
			LOGGER.warn("redisDel", e);
		}
	}
	
	public void redisDel(String ...key){
		try {
			redisClient.del(key);
		} catch (Exception e) {
			LOGGER.warn("redisDel", e);
		}
	}

}
