/*
 * Checks that the scheduled month-log job moves month-log rows older than one month into
 * tb_stock_history and keeps recent ones. For a fresh stock, the test seeds 60 rows dated two
 * months back and one row dated ten days back. It then polls until only one row is left, at most
 * 30 times 500 ms (15 s), before it asserts.
 */
package cn.com.talrevex.stock.service.deploy;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.Test;

/**
 * MonthLogJob fired by its schedule (every 2 seconds in the tests).
 */
public class MonthLogJobTest extends StockServiceTestBase {

    @Test
    public void rowsOlderThanAMonthMoveToTheHistoryAndRecentOnesStay() throws Exception {
        long stockId = newStock(10);
        // The %s is filled with a MySQL interval expression, not bound as a parameter, so the
        // database itself computes each row's creation time.
        String insert = "insert into tb_stock_month_log (stock_id, req_biz, action_type, stock, gmt_create) values (?, ?, 'decrease', 1, %s)";
        for (int i = 0; i < 60; i++) {
            jdbc.update(String.format(insert, "now() - interval 2 month"), stockId, "old-" + i);
        }
        jdbc.update(String.format(insert, "now() - interval 10 day"), stockId, "recent");

        // Stops as soon as one row is left; if the job never runs, the loop gives up after 15 s
        // and the assertions below fail.
        for (int i = 0; i < 30 && count("tb_stock_month_log", stockId) > 1; i++) {
            Thread.sleep(500);
        }

        assertThat(jdbc.queryForList("select req_biz from tb_stock_month_log where stock_id = ?", String.class, stockId))
                .containsExactly("recent");
        assertThat(count("tb_stock_history", stockId)).isEqualTo(60);
    }

    private long count(String table, long stockId) {
        return jdbc.queryForObject("select count(*) from " + table + " where stock_id = ?", Long.class, stockId);
    }
}
