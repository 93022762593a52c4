/*
 * Builds admin request ids and the fixed admin type.
 */
package cn.com.talrevex.stock.service.biz.support;

import org.joda.time.DateTime;

public final class StockHisHelper {
	private StockHisHelper() {
	}

	/**
	 * Two calls in the same millisecond return the same id, since the id is only "admin" plus the
	 * local timestamp.
	 */
	public static String getAdminReqBiz() {
		DateTime dateTime = new DateTime();
		return "admin" + dateTime.toString("yyyyMMddHHmmssSSS");
	}

	public static int getAdminTypes() {
		return 0;
	}

}
