/*
 * Shared base for the service tests. It boots the whole application against a stock_test MySQL
 * database, with Dubbo on port 20990, an ID maker reached on 20991, its own job namespace and the
 * month-log job firing every 2 s. Before the tests, a Dubbo ID maker is exported once per JVM.
 * Before each test, the three remote services are referred to by direct URL if that is not done
 * yet, so calls travel over Dubbo as real callers' calls do. Helpers create a stock and read its
 * stored amount.
 */
package cn.com.talrevex.stock.service.deploy;

import cn.com.talrevex.idmaker.stub.IDMakerStubServer;
import cn.com.talrevex.stock.service.api.remoteservice.RemoteSaleLimitService;
import cn.com.talrevex.stock.service.api.remoteservice.RemoteStockBackendService;
import cn.com.talrevex.stock.service.api.remoteservice.RemoteStockService;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The service as it starts, on its own test database and ports, called over Dubbo like its callers do.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:mysql://127.0.0.1:3306/stock_test?createDatabaseIfNotExist=true&useSSL=false",
        "dubbo.port=20990", "idmaker.url=dubbo://127.0.0.1:20991",
        "elastic-job.namespace=stock-service-test", "month-log-job.cron=0/2 * * * * ?"})
public abstract class StockServiceTestBase {

    // Prevents a second export on port 20991 when several test classes run in one JVM.
    private static boolean idMakerStarted;

    // Static, so the Dubbo references are built once and shared by every test class.
    protected static RemoteStockService stockService;
    protected static RemoteStockBackendService backendService;
    protected static RemoteSaleLimitService saleLimitService;

    @Autowired
    protected JdbcTemplate jdbc;

    // synchronized together with the flag, so the export happens once per JVM.
    @BeforeClass
    public static synchronized void startIdMaker() {
        if (!idMakerStarted) {
            IDMakerStubServer.export(20991);
            idMakerStarted = true;
        }
    }

    // Runs in @Before because by then the Spring context, and the Dubbo provider on 20990 with it,
    // has started.
    @Before
    public void referOnceTheServiceIsExported() {
        if (stockService == null) {
            stockService = refer(RemoteStockService.class);
            backendService = refer(RemoteStockBackendService.class);
            saleLimitService = refer(RemoteSaleLimitService.class);
        }
    }

    private static <T> T refer(Class<T> type) {
        ReferenceConfig<T> reference = new ReferenceConfig<T>();
        reference.setApplication(new ApplicationConfig("stock-test-caller"));
        reference.setInterface(type);
        // A direct URL goes straight to the provider without any registry.
        reference.setUrl("dubbo://127.0.0.1:20990");
        // check=false creates the reference without first checking that the provider is available.
        reference.setCheck(false);
        return reference.get();
    }

    protected long newStock(long stock) {
        // The gid is System.nanoTime() % 100000, which lies from 0 to 99999.
        return backendService.newStock(System.nanoTime() % 100000, stock).getResult();
    }

    protected long stockInDb(long stockId) {
        // Reads the stock column straight from tb_stock, without the service or its cache.
        return jdbc.queryForObject("select stock from tb_stock where stock_id = ?", Long.class, stockId);
    }
}
