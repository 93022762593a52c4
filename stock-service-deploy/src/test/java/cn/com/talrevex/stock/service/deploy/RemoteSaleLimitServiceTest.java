/*
 * Exercises the remote sale limit service over Dubbo for one limit type. It covers counting sales
 * for a relation up to an upper count, reading counts one at a time and in batch, and taking back
 * a counted sale by its request id. Each test makes its relation id unique with System.nanoTime,
 * so runs on the shared test database do not see each other's rows. Results are checked through
 * the service and also directly in tb_sales_volume_daylog.
 */
package cn.com.talrevex.stock.service.deploy;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.talrevex.stock.service.api.constant.SaleLimitTypes;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

public class RemoteSaleLimitServiceTest extends StockServiceTestBase {

    private static final int TYPE = SaleLimitTypes.PcgDirectionalDayLimit;

    @Test
    public void addSaleTodayCountsUpToTheUpperCount() {
        String relationId = "add-" + System.nanoTime();

        // With an upper count of 2, the first two sales are accepted and the third is refused.
        assertThat(saleLimitService.addSaleToday(TYPE, relationId, relationId + "-1", 2).getResult()).isTrue();
        assertThat(saleLimitService.addSaleToday(TYPE, relationId, relationId + "-2", 2).getResult()).isTrue();
        assertThat(saleLimitService.addSaleToday(TYPE, relationId, relationId + "-3", 2).isSuccess()).isFalse();
        // An upper count of 0 is refused outright.
        assertThat(saleLimitService.addSaleToday(TYPE, relationId, relationId + "-4", 0).isSuccess()).isFalse();
        // the day log refuses a reqbizId longer than its 128 characters: the sale must not count either
        assertThat(saleLimitService.addSaleToday(TYPE, relationId, StringUtils.repeat("r", 129), 5).isSuccess()).isFalse();

        // Only the two accepted sales count; the refused third, zero-limit and over-long requests
        // add nothing, as the two daylog rows matching relationId-% confirm.
        assertThat(saleLimitService.findSaleCountToday(TYPE, relationId).getResult()).isEqualTo(2);
        assertThat(jdbc.queryForObject("select count(*) from tb_sales_volume_daylog where reqbiz_id like ?", Long.class,
                relationId + "-%")).isEqualTo(2);
    }

    @Test
    public void findSaleCountTodayBatchAnswersTheCountedRelations() {
        String counted = "batch-" + System.nanoTime();
        saleLimitService.addSaleToday(TYPE, counted, counted, 5);

        // A relation with no sales reads as zero when asked alone, but the batch answer leaves it
        // out instead of mapping it to 0.
        assertThat(saleLimitService.findSaleCountToday(TYPE, "none-" + counted).getResult()).isZero();
        assertThat(saleLimitService.findSaleCountTodayBatch(TYPE, Arrays.asList(counted, "none-" + counted)).getResult())
                .containsOnlyKeys(counted).containsEntry(counted, 1L);
        // A null type is treated as an invalid request, not as a zero count.
        assertThat(saleLimitService.findSaleCountToday(null, counted).isSuccess()).isFalse();
    }

    @Test
    public void rollbackSaleTodayTakesBackTheSaleOfItsRequest() {
        String relationId = "back-" + System.nanoTime();
        saleLimitService.addSaleToday(TYPE, relationId, relationId + "-1", 5);
        saleLimitService.addSaleToday(TYPE, relationId, relationId + "-2", 5);

        assertThat(saleLimitService.rollbackSaleToday(TYPE, relationId, relationId + "-1").getResult()).isTrue();
        // Rolling back an unknown request id answers false instead of failing the call.
        assertThat(saleLimitService.rollbackSaleToday(TYPE, relationId, "unknown").getResult()).isFalse();

        assertThat(saleLimitService.findSaleCountToday(TYPE, relationId).getResult()).isEqualTo(1);
        // The newest daylog row for the rolled-back request has action type 2, the code written
        // for a rollback.
        assertThat(jdbc.queryForObject("select action_type from tb_sales_volume_daylog where reqbiz_id = ? order by id desc limit 1",
                Integer.class, relationId + "-1")).isEqualTo(2);
    }
}
