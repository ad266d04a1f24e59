/*
 * Integration tests that start the Eureka server on a random port with an in-memory ActiveMQ
 * broker. They drive the registry through its REST endpoints, then check two things: the log lines
 * captured from standard output, and the messages left on JMS queues. Other tests call
 * MqSendService directly and read back what it put on the queues.
 */
package com.cloud.eureka.server;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cloud.eureka.server.service.MqSendService;

import java.util.Collections;
import java.util.List;

import javax.jms.ConnectionFactory;

import org.apache.activemq.command.ActiveMQQueue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.messaginghub.pooled.jms.JmsPoolConnectionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.jms.activemq.ActiveMQProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.util.StringUtils;

/**
 * The broker is in-VM and non-persistent, so queues start empty in each context. Scheduler support
 * lets delayed deliveries work. The 3s receive timeout bounds every receiveAndConvert, so a null
 * there means nothing arrived within 3s. Setting notice.down gives down notices a recipient.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = {
		"spring.activemq.broker-url=vm://localhost?broker.persistent=false&broker.schedulerSupport=true",
		"spring.jms.template.receive-timeout=3s", "notice.down=ops@example.com" })
@ExtendWith(OutputCaptureExtension.class)
class EurekaServerApplicationTests {

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private JmsTemplate jmsTemplate;

	@Autowired
	private MqSendService mqSendService;

	// Registers one instance through Eureka's REST API, reporting status UP on localhost.
	static void register(TestRestTemplate rest, String app, String id) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		// The @class field tells Eureka's deserializer which data-center info type to build.
		String body = "{\"instance\":{\"instanceId\":\"" + id + "\",\"hostName\":\"localhost\",\"app\":\"" + app
				+ "\",\"ipAddr\":\"127.0.0.1\",\"status\":\"UP\",\"dataCenterInfo\":{\"@class\":"
				+ "\"com.netflix.appinfo.InstanceInfo$DefaultDataCenterInfo\",\"name\":\"MyOwn\"}}}";
		// Eureka answers a successful registration with 204 No Content, so any other status fails
		// the calling test.
		assertThat(rest.postForEntity("/eureka/apps/" + app, new HttpEntity<>(body, headers), Void.class)
				.getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
	}

	// Removing an unknown app or id is not asserted here, so callers can cancel ids that were
	// never registered.
	static void cancel(TestRestTemplate rest, String app, String id) {
		rest.delete("/eureka/apps/" + app + "/" + id);
	}

	@Test
	void instancesComingAndGoingAreLoggedAndTheDownNoticeIsQueued(CapturedOutput output) {
		// Checks that the dashboard page is served before any registration.
		assertThat(rest.getForObject("/", String.class)).contains("Eureka");
		register(rest, "MAIN", "main-1");
		register(rest, "MAIN", "main-2");
		// After the second MAIN instance, the up line reports 2 available.
		assertThat(output).contains("main-2\tMAIN服务上线,当前剩余可用数量:2");
		cancel(rest, "MAIN", "main-1");
		assertThat(output).contains("main-1\tMAIN服务下线");
		// The queued notice is a JSON string with users and content fields; cancelling main-1
		// leaves 1 available.
		JSONObject notice = JSON.parseObject((String) jmsTemplate.receiveAndConvert("EMAIL.NEW"));
		assertThat(notice.getString("users")).isEqualTo("ops@example.com");
		assertThat(notice.getString("content")).endsWith("当前剩余可用数量:1");
	}

	@Test
	void repeatsWithinTenSecondsAndUnknownIdsStayQuiet(CapturedOutput output) {
		register(rest, "RULE", "rule-1");
		// Registers the same id twice in a row.
		register(rest, "RULE", "rule-1");
		cancel(rest, "RULE", "rule-1");
		// The first cancel of rule-1 must queue exactly one notice, which is consumed here so the
		// later null check starts from an empty queue.
		assertThat(jmsTemplate.receiveAndConvert("EMAIL.NEW")).isNotNull();
		register(rest, "RULE", "rule-1");
		cancel(rest, "RULE", "rule-1");
		cancel(rest, "RULE", "rule-never");
		cancel(rest, "NONE", "none-1");
		// The repeat cancel and the cancels for unknown ids, both within 3s, put nothing on the
		// queue.
		assertThat(jmsTemplate.receiveAndConvert("EMAIL.NEW")).isNull();
		// Only one up line for rule-1 appears across its three registrations.
		assertThat(StringUtils.countOccurrencesOf(output.getOut(), "rule-1\tRULE服务上线")).isEqualTo(1);
	}

	@Test
	void activeMqDefaultsApplyAndGivenPropertiesOverrideThem(@Autowired ActiveMQProperties properties,
			@Autowired ConnectionFactory connectionFactory) {
		// The user and password come from the application's own defaults, while the broker URL set
		// in this test's properties replaces its default.
		assertThat(properties.getUser()).isEqualTo("admin");
		assertThat(properties.getPassword()).isEqualTo("CHANGE_ME");
		assertThat(properties.getBrokerUrl()).startsWith("vm://localhost");
		assertThat(connectionFactory).isInstanceOf(JmsPoolConnectionFactory.class);
	}

	@Test
	void stringsAreSentAsTheyAreAndObjectsAsJsonKeepingNulls() {
		mqSendService.send("SEND.NOW", "plain");
		mqSendService.send(new ActiveMQQueue("SEND.NOW"), "plain");
		mqSendService.send("SEND.NOW", Collections.singletonMap("users", null));
		mqSendService.send(new ActiveMQQueue("SEND.NOW"), Collections.singletonMap("users", null));
		// A single queue hands the four messages back in send order. The queue-name and
		// Destination overloads give the same result, and a null map value is kept in the JSON.
		for (String expected : List.of("plain", "plain", "{\"users\":null}", "{\"users\":null}")) {
			assertThat(jmsTemplate.receiveAndConvert("SEND.NOW")).isEqualTo(expected);
		}
	}

	@Test
	void delayedSendReachesTheQueueAfterItsDelay() {
		long start = System.currentTimeMillis();
		// Asks for delivery 2000 ms later; the 3s receive timeout still leaves room for it to
		// arrive.
		mqSendService.send("SEND.LATER", "later", 2000);
		assertThat(jmsTemplate.receiveAndConvert("SEND.LATER")).isEqualTo("later");
		assertThat(System.currentTimeMillis() - start).isGreaterThanOrEqualTo(2000);
	}
}
