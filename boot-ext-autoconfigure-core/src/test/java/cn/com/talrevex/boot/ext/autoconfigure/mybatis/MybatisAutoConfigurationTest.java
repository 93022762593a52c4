/*
 * Checks that MybatisAutoConfiguration, loaded next to a user-defined SqlSessionFactoryBean that
 * has no VFS set, gives that bean SpringBootVFS.
 */
package cn.com.talrevex.boot.ext.autoconfigure.mybatis;

import static org.assertj.core.api.Assertions.assertThat;

import org.apache.commons.dbcp2.BasicDataSource;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.boot.autoconfigure.SpringBootVFS;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;

public class MybatisAutoConfigurationTest {

    static class Config {
        @Bean
        public SqlSessionFactoryBean sqlSessionFactory() {
            SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
            bean.setDataSource(new BasicDataSource());
            return bean;
        }
    }

    @Test
    public void sqlSessionFactoryBeanWithoutVfsGetsSpringBootVfs() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(MybatisAutoConfiguration.class, Config.class);
        try {
            // The "&" prefix returns the factory bean itself rather than the SqlSessionFactory it
            // produces, so its VFS setting can be read.
            assertThat(context.getBean("&sqlSessionFactory", SqlSessionFactoryBean.class).getVfs()).isEqualTo(SpringBootVFS.class);
        } finally {
            // Closed in finally so a failed assertion does not leave the context open.
            context.close();
        }
    }
}
