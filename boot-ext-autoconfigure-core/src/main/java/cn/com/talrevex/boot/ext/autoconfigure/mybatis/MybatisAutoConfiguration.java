/*
 * Registers, when MyBatis and its Spring integration are on the classpath, a post-processor that
 * gives each SqlSessionFactoryBean the Spring Boot VFS if none was set. A reflective probe at bean
 * creation decides once whether the hook can act at all.
 */
package cn.com.talrevex.boot.ext.autoconfigure.mybatis;

import org.apache.ibatis.io.VFS;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.boot.autoconfigure.SpringBootVFS;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MybatisAutoConfiguration {

    @Configuration
    @ConditionalOnClass({SqlSessionTemplate.class, SqlSessionFactoryBean.class, SqlSessionFactory.class, VFS.class})
    public static class MyBatisBugfixPostProcessorConfiguration {

        /**
         * 当SqlSessionFactoryBean支持VFS且未设置VFS时，默认使用SpringBootVFS
         */
        @Bean
        public BeanPostProcessor mybatisBugfixPostProcessorConfigurer() {
            boolean hasVfsMethod = false;
            try {
                // If getVfs is absent, the exception leaves the flag false and the processor
                // returns every bean unchanged, so the direct getVfs call below is never reached
                // on such a class.
                SqlSessionFactoryBean.class.getMethod("getVfs");
                hasVfsMethod = true;
            } catch (NoSuchMethodException e) {
                //NOOP
            }

            final boolean hasVfsMethodFinal = hasVfsMethod;
            return new BeanPostProcessor() {
                @Override
                public Object postProcessBeforeInitialization(Object o, String s) throws BeansException {
                    // Runs before initialization because SqlSessionFactoryBean builds its factory
                    // in afterPropertiesSet, which the container calls between the two hooks;
                    // setting the VFS afterwards would have no effect.
                    if (hasVfsMethodFinal) {
                        if (o instanceof SqlSessionFactoryBean) {
                            SqlSessionFactoryBean f = (SqlSessionFactoryBean) o;
                            // Only a null VFS is replaced, so an explicitly configured one is
                            // kept.
                            if (f.getVfs() == null) {
                                f.setVfs(SpringBootVFS.class);
                            }
                        }
                    }

                    return o;
                }

                @Override
                public Object postProcessAfterInitialization(Object o, String s) throws BeansException {
                    return o;
                }
            };
        }
    }

}
