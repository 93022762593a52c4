/*
 * Tests the admin-side stock service over Dubbo against the test database. It covers creating a
 * stock, raising and lowering it with month-log entries, refusing a decrease below zero, and
 * reading the current and the total stock. Each test makes its own stock through newStock and
 * reads the stored row back with stockInDb.
 */
package cn.com.talrevex.stock.service.deploy;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.talrevex.stock.service.biz.support.TableHelper;
import cn.com.talrevex.wolf.dubbo.DubboResult;

import org.junit.Test;

public class RemoteStockBackendServiceTest extends StockServiceTestBase {

    @Test
    public void newStockStoresARowWhoseIdEndsWithTheTableIndexOfGid() {
        DubboResult<Long> result = backendService.newStock(3077, 5);

        assertThat(result.isSuccess()).isTrue();
        // The trailing digits of the new stock id equal the gid's table index,
        // TableHelper.toMod(3077, 1024).
        assertThat(String.valueOf(result.getResult())).endsWith(TableHelper.toMod(3077, 1024));
        assertThat(stockInDb(result.getResult())).isEqualTo(5);
        // A gid of 0 is refused.
        assertThat(backendService.newStock(0, 5).isSuccess()).isFalse();
    }

    @Test
    public void adminIncreaseAndDecreaseChangeTheStockAndAreLogged() {
        long stockId = newStock(5);

        assertThat(backendService.increaseItemStock(stockId, 3).getResult()).isTrue();
        assertThat(backendService.decreaseItemStock(stockId, 2).getResult()).isTrue();

        // 5 + 3 - 2 = 6.
        assertThat(stockInDb(stockId)).isEqualTo(6);
        // Admin changes are logged with a req_biz that starts with admin, in the order they were
        // made.
        assertThat(jdbc.queryForList("select action_type from tb_stock_month_log where stock_id = ? and req_biz like 'admin%' order by id",
                String.class, stockId)).containsExactly("increase", "decrease");
    }

    @Test
    public void adminDecreaseBelowZeroIsRefusedAndLeavesNoLog() {
        long stockId = newStock(1);

        DubboResult<Boolean> result = backendService.decreaseItemStock(stockId, 2);

        assertThat(result.isSuccess()).isFalse();
        assertThat(stockInDb(stockId)).isEqualTo(1);
        // A refused decrease leaves the stock and the month log untouched.
        assertThat(jdbc.queryForObject("select count(*) from tb_stock_month_log where stock_id = ?", Long.class, stockId)).isZero();
    }

    @Test
    public void findAndFindTotalStockReadTheDatabase() {
        long stockId = newStock(4);
        backendService.decreaseItemStock(stockId, 1);

        // find returns the current stock (4 - 1 = 3), while findTotalStock keeps the created total
        // of 4.
        assertThat(backendService.find(stockId).getResult()).isEqualTo(3);
        assertThat(backendService.findTotalStock(stockId).getResult()).isEqualTo(4);
        assertThat(backendService.find(0).isSuccess()).isFalse();
        // Stock id 1 is not accepted, and the failure message says the id is invalid.
        assertThat(backendService.find(1).getMsg()).isEqualTo("invalid stockID");
    }
}
