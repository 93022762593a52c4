/*
 * Checks the embedded web server on its random port. The root path answers a fixed welcome text.
 * The Druid monitor pages are served to a local client but refused to a client from another
 * address.
 */
package cn.com.talrevex.stock.service.deploy;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.util.StreamUtils;

public class WebTest extends StockServiceTestBase {

    @Autowired
    private TestRestTemplate rest;

    /**
     * The random port of this run, needed for the raw socket connection.
     */
    @LocalServerPort
    private int port;

    @Test
    public void rootAnswersTheWelcomeText() {
        assertThat(rest.getForObject("/", String.class)).isEqualTo("Welcome to talrevex stock service");
    }

    @Test
    public void druidServesItsMonitorPagesToThisMachineOnly() throws Exception {
        assertThat(rest.getForObject("/druid/index.html", String.class)).contains("Druid Stat Index");

        // a client of another host, played by another loopback address
        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress("127.0.0.2", 0));
            socket.connect(new InetSocketAddress("127.0.0.1", port));
            // HTTP/1.0 makes the server close the connection after replying, so reading the stream
            // to its end returns.
            socket.getOutputStream().write("GET /druid/index.html HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
            assertThat(StreamUtils.copyToString(socket.getInputStream(), StandardCharsets.UTF_8))
                    .contains("not permitted").doesNotContain("Druid Stat Index");
        }
    }
}
