/*
 * Base for MyBatis DAOs: gives subclasses the injected SqlSessionTemplate and builds statement ids
 * from the runtime class name.
 */
package cn.com.talrevex.stock.service.biz.dao;

import javax.annotation.Resource;

import org.mybatis.spring.SqlSessionTemplate;

/**
 * dao基类，mapper的namespace为dao实现类的类名
 */
public abstract class BaseDao {

	@Resource
	private SqlSessionTemplate sqlSessionTemplate;

	protected SqlSessionTemplate getSqlSession() {
		return sqlSessionTemplate;
	}

	protected String getStamentNameSpace(String method) {
		// getClass() is the concrete subclass, so StockHistoryDaoImpl with "batchInsert" gives
		// "cn.com.talrevex.stock.service.biz.dao.impl.StockHistoryDaoImpl.batchInsert".
		return getClass().getName() + "." + method;
	}
}
