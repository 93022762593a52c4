/*
 * The checked counterpart of RuntimeStockException, with the same fields, defaults and JSON-like
 * toString. It also has a constructor that takes a raw code and message without an STErrorCode.
 */
package cn.com.talrevex.stock.service.biz.support;

import cn.com.talrevex.stock.service.api.constant.STErrorCode;

public class StockException extends Exception {
	
	private static final long serialVersionUID = 4488920747852502701L;

	private String resultCode = "0";

	private String resultMessage = "Success";

	private STErrorCode errorCode;

	public StockException() {
		super();
	}

	public StockException(STErrorCode code) {
		super(code.getDesc());
		this.errorCode = code;
		this.resultCode = code.getCode();
		this.resultMessage = code.getDesc();
	}

	/**
	 * The errorCode stays null here, so callers reading getErrorCode must allow for null even when
	 * resultCode is not "0".
	 */
	public StockException(String resultCode, String resultMessage) {
		super(resultMessage);
		this.resultCode = resultCode;
		this.resultMessage = resultMessage;
	}

	/**
	 * The message comes from the cause, while resultMessage holds the code's description.
	 */
	public StockException(STErrorCode code, Throwable cause) {
		super(cause);
		this.errorCode = code;
		this.resultCode = code.getCode();
		this.resultMessage = code.getDesc();
	}

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	@Override
	public String toString() {
		return "{\"" + resultCode + "\":\"" + resultMessage + "\"}";
	}

	public STErrorCode getErrorCode() {
		return errorCode;
	}

}
