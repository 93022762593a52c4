/*
 * Serializable envelope for Dubbo responses, holding a success flag, the payload, a message and a
 * return code. successResult sets the flag and the payload. failResult clears the flag and sets
 * only the message, leaving the result and the return code null.
 */
package cn.com.talrevex.wolf.dubbo;

import java.io.Serializable;

/**
 * dubbo接口的统一返回结果
 */
public class DubboResult<T> implements Serializable {

    /**
     * A fixed value keeps serialized results readable on both sides of the call while the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 2617478251365183727L;

    private boolean success;

    private T result;

    private String msg;

    /**
     * Neither factory sets this; callers set it through setReturnCode.
     */
    private String returnCode;

    public static <T> DubboResult<T> successResult(T result) {
        DubboResult<T> dubboResult = new DubboResult<T>();
        dubboResult.setSuccess(true);
        dubboResult.setResult(result);
        return dubboResult;
    }

    public static <T> DubboResult<T> failResult(String msg) {
        DubboResult<T> dubboResult = new DubboResult<T>();
        dubboResult.setSuccess(false);
        dubboResult.setMsg(msg);
        return dubboResult;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }
}
