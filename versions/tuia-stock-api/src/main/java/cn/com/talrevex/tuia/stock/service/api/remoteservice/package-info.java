/**
 * Binds the Feign client interfaces in this package to the named service, with a Hystrix core size
 * of 50.
 */
@AdvancedFeignClient("tuia-stock-service")
@FeignHystrixProperty(name = "coreSize", value = "50")
package cn.com.talrevex.tuia.stock.service.api.remoteservice;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.talrevex.boot.netflix.feign.hystrix.FeignHystrixProperty;
