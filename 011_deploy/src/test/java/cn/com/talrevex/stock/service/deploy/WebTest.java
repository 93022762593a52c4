package cn.com.talrevex.stock.service.deploy;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;

public class WebTest extends StockServiceTestBase {

    @Autowired
    private TestRestTemplate rest;

    @Test
    public void rootAnswersTheWelcomeText() {
        assertThat(rest.getForObject("/", String.class)).isEqualTo("Welcome to talrevex stock service");
    }

    @Test
    public void druidServesItsMonitorPages() {
        assertThat(rest.getForObject("/druid/index.html", String.class)).contains("<html");
    }
}
