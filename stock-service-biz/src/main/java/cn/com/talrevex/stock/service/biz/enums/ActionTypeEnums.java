/*
 * Names the two directions a stock change can take, each paired with the lowercase word that
 * getOperation returns.
 */
package cn.com.talrevex.stock.service.biz.enums;

/**
 * 库存操作类型
 */
public enum ActionTypeEnums {

	DECREASE("decrease"),

	INCREASE("increase");

	private String operation;

	ActionTypeEnums(String operation) {
		this.operation = operation;
	}

	public String getOperation() {
		return operation;
	}
}
