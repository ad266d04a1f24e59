/*
 * Checks that, with notice.down left unset, an instance going down is still logged but no notice
 * is queued. The test starts the same server and broker settings as EurekaServerApplicationTests,
 * minus that property, and reuses that class's static register and cancel helpers. It registers
 * and cancels one QUIET instance.
 */
package com.cloud.eureka.server;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jms.core.JmsTemplate;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = {
		"spring.activemq.broker-url=vm://localhost?broker.persistent=false&broker.schedulerSupport=true",
		"spring.jms.template.receive-timeout=3s" })
@ExtendWith(OutputCaptureExtension.class)
class NoticeDownUnsetTests {

	@Test
	void withoutNoticeDownNothingIsSent(@Autowired TestRestTemplate rest, @Autowired JmsTemplate jmsTemplate,
			CapturedOutput output) {
		EurekaServerApplicationTests.register(rest, "QUIET", "quiet-1");
		EurekaServerApplicationTests.cancel(rest, "QUIET", "quiet-1");
		assertThat(output).contains("quiet-1\tQUIET服务下线");
		// With the 3s receive timeout, null means no notice arrived within that window.
		assertThat(jmsTemplate.receiveAndConvert("EMAIL.NEW")).isNull();
	}
}
