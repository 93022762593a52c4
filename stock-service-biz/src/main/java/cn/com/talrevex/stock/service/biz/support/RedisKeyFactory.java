/*
 * Constants render as key prefixes; for example, K101 prints as ST_K101_.
 */
package cn.com.talrevex.stock.service.biz.support;

public enum RedisKeyFactory {
	K101,
	K102,
	;
	private static final String SPACE = "ST";
	
	@Override
	public String toString() {
		return SPACE + "_" + super.toString() + "_";
	}
}
