/*
 * Tracks how many sales each relation has today and logs every change in a day log keyed by the
 * request business id. addSaleToday first reads today's count. It then either updates the existing
 * row, passing upperCount, or inserts a new row, and writes a log entry with last argument 1.
 * rollbackSaleToday finds the logged entry by request id and type, reverses the count and logs it
 * with last argument 2.
 */
package cn.com.talrevex.stock.service.biz.service.impl;

import cn.com.talrevex.stock.service.biz.dao.SaleLimitDao;
import cn.com.talrevex.stock.service.biz.dao.SalesVolumeDaylogDao;
import cn.com.talrevex.stock.service.biz.entity.SalesVolumeEntity;
import cn.com.talrevex.stock.service.biz.service.SaleLimitService;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Service("saleLimitService")
public class SaleLimitServiceImpl implements SaleLimitService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SaleLimitServiceImpl.class);

	@Resource
	private SaleLimitDao saleLimitDao;

	@Resource
	private SalesVolumeDaylogDao salesVolumeDaylogDao;

	@Override
	public SalesVolumeEntity findSaleCountToday(Integer relationType, String relationId) {
		return saleLimitDao.findSaleCountToday(relationType, relationId);
	}

	@Override
	public List<SalesVolumeEntity> findSaleCountTodayBatch(Integer relationType, List<String> relationIds) {
		return saleLimitDao.findSaleCountTodayBatch(relationType,relationIds);
	}

	/**
	 * Returns true only when both the count write and the log insert report at least one row. Any
	 * exception is logged and the transaction is marked rollback-only, so partial writes are
	 * undone and false is returned instead of throwing.
	 */
	@Transactional("stockTransactionManager")
	@Override
	public Boolean addSaleToday(Integer type, String relationId, String reqbizId, int upperCount) {
		try {
			int row;
			SalesVolumeEntity sale = findSaleCountToday(type, relationId);
			if (sale != null && sale.getSales() != null) {
				// A result of 0 from this update skips the log insert and ends in false.
				row = saleLimitDao.updateIntoSalesVolume(type, relationId, upperCount);
			} else {
				sale = new SalesVolumeEntity();
				sale.setRelationId(relationId);
				sale.setRelationType(type);
				row = saleLimitDao.insertIntoSalesVolume(sale);
			}
			if (row > 0) {
				// On the update branch the id comes from the entity found above; on the insert
				// branch it is whatever the insert leaves on the new entity.
				int ret = salesVolumeDaylogDao.insertIntoSalesVolumeDaylog(reqbizId, 1L, sale.getId(), 1);
				if (ret > 0) {
					return true;
				}
			}
		} catch (Exception e) {
			LOGGER.error("addSaleToday",e);
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
		}
		return false;
	}

	/**
	 * Returns false only when no log entry matches. Once one is found it returns true even if the
	 * rollback changed no row, in which case no reversal log is written.
	 */
	@Transactional("stockTransactionManager")
	@Override
	public Boolean rollbackSaleToday(Integer type, String relationId, String reqbizId) {
		SalesVolumeEntity salse = salesVolumeDaylogDao.selectSalesVolumeDaylog(reqbizId, type);
		if (salse == null) {
			return false;
		}
		int result = saleLimitDao.rollbackSaleToday(salse.getId());
		if (result > 0) {
			salesVolumeDaylogDao.insertIntoSalesVolumeDaylog(reqbizId, salse.getSales(), salse.getId(), 2);
		}
		return true;
	}

}
