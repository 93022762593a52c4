/*
 * Mounts Druid's StatViewServlet in the embedded servlet container so its monitoring pages can be
 * reached over HTTP.
 */
package cn.com.talrevex.stock.service.deploy.web;

import com.alibaba.druid.support.http.StatViewServlet;

import org.springframework.boot.context.embedded.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WebConfig {

    @Bean
    public ServletRegistrationBean servletRegistrationBean(){
        // The wildcard mapping lets the servlet serve every page and resource beneath /druid/.
        ServletRegistrationBean servletRegistrationBean = new ServletRegistrationBean(new StatViewServlet(),
                "/druid/*");
        // 监控页只对本机开放
        servletRegistrationBean.addInitParameter("allow", "127.0.0.1");
        return servletRegistrationBean;
    }
}
