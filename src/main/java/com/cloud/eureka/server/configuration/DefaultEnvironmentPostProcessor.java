/*
 * Supplies fallback ActiveMQ connection and pooling settings to the Spring environment before the
 * application context is built. All values are gathered into one Properties object and registered
 * as a single property source named "default".
 */
package com.cloud.eureka.server.configuration;

import java.util.Properties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.stereotype.Component;

/**
 * 设置jms全局默认属性
 */
@Component
public class DefaultEnvironmentPostProcessor implements EnvironmentPostProcessor {

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
		Properties properties = new Properties();
		properties.put("spring.activemq.pool.create-connection-on-startup", true);
		properties.put("spring.activemq.pool.enabled", true);
		properties.put("spring.activemq.pool.expiry-timeout", 0);
		properties.put("spring.activemq.pool.idle-timeout", 30000);
		properties.put("spring.activemq.pool.max-connections", 2020);
		properties.put("spring.activemq.pool.maximum-active-session-per-connection", 500);
		properties.put("spring.activemq.pool.reconnect-on-exception", true);
		// Spring Boot treats a negative value here as meaning no idle-connection eviction thread
		// runs.
		properties.put("spring.activemq.pool.time-between-expiration-check", -1);
		properties.put("spring.activemq.pool.use-anonymous-producers", true);
		properties.put("spring.activemq.broker-url", "tcp://localhost:61616");
		properties.put("spring.activemq.close-timeout", 15);
		// Spring Boot ignores the in-memory flag once an explicit broker URL is set, as it is
		// below.
		properties.put("spring.activemq.in-memory", true);
		properties.put("spring.activemq.non-blocking-redelivery", false);
		properties.put("spring.activemq.user", "admin");
		properties.put("spring.activemq.password", "CHANGE_ME");
		properties.put("spring.activemq.send-timeout", 0);
		PropertiesPropertySource propertySource = new PropertiesPropertySource("default", properties);
		// Adding at the end gives this source the lowest precedence, so any key also set in
		// application properties, system properties or the command line overrides the value here.
		environment.getPropertySources().addLast(propertySource);
	}
}
