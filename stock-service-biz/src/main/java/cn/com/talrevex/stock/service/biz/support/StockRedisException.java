/*
 * A checked exception, declared by DegradeTemplate.Handler.doNormal, built from a message and
 * optionally a wrapped cause.
 */
package cn.com.talrevex.stock.service.biz.support;

public
class StockRedisException extends Exception {

    private static final long serialVersionUID = 1;

    public StockRedisException(String msg) {
        super(msg);
    }

    public StockRedisException(String msg, Exception e) {
        super(msg, e);
    }

}
