/*
 * Formats num modulo mod as a zero-padded string as wide as mod's digit count. For example,
 * toMod(2050, 1024) gives 2050 % 1024 = 2. Width 4 minus one digit adds three zeros, giving
 * "0002".
 */
package cn.com.talrevex.stock.service.biz.support;

import com.google.common.base.Preconditions;

public final class TableHelper {

	/**
	 * 开发者注意：以下数字对应的进位支持最大到1024，，只要变更定义的int类型，既可支持最大为10000的进位，
	 * 如果需要支持更大的进位，
	 * 只要修改 以下int值和 对应的getLength方法的值既可
	 */
	public static final int DEFAULT_TABLE_NUM = 1024;

	private TableHelper() {
	}
	
	/**
	 * 如果num<=0，则会取绝对值
	 * 
	 * @param num
	 * @param mod
	 * @return
	 */
	public static String toMod(long num, long mod) {
		// mod must be positive; a mod of 10000 or more passes this check but fails in getLength.
		Preconditions.checkArgument(mod > 0, "mod value is less than 0");
		if (num <= 0) {
			num = Math.abs(num);
		}
		long length = getLength(mod);
		long modNum = num % mod;
		int realLenth = getLength(modNum);
		long differenceValue = length - realLenth;
		if (differenceValue <= 0) {
			return String.valueOf(modNum);
		} else {
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < differenceValue; i++) {
				stringBuilder.append("0");
			}
			stringBuilder.append(String.valueOf(modNum));
			return stringBuilder.toString();
		}

	}

	/**
	 * Counts decimal digits for values up to 9999; larger values throw IllegalArgumentException.
	 */
	private static int getLength(long mod) {
		if (mod < 10) {
			return 1;
		} else if (mod < 100) {
			return 2;
		} else if (mod < 1000) {
			return 3;
		} else if (mod < 10000) {
			return 4;
		} else {
			throw new IllegalArgumentException("mod is out of support , must less than 100000. current : " + mod);
		}
	}

}
