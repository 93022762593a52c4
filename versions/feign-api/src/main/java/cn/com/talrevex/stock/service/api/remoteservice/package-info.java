/**
 * Names stock-service as the remote target at package level and sets the Hystrix coreSize property
 * to 200.
 */
@AdvancedFeignClient("stock-service")
@FeignHystrixProperty(name = "coreSize", value = "200")
package cn.com.talrevex.stock.service.api.remoteservice;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.talrevex.boot.netflix.feign.hystrix.FeignHystrixProperty;
