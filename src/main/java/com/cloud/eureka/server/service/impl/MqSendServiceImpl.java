/*
 * Implements MqSendService over Spring's JmsTemplate. Object payloads are turned into JSON and
 * passed to the matching String overload. Each String overload logs the queue and message, then
 * sends. Without a delay it uses convertAndSend. With a delay it builds a TextMessage that carries
 * ActiveMQ scheduling properties.
 */
package com.cloud.eureka.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.cloud.eureka.server.service.MqSendService;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.stereotype.Service;

@Service
public class MqSendServiceImpl implements MqSendService {

    @Autowired
    private JmsTemplate jmsTemplate;

    Logger logger = LoggerFactory.getLogger(MqSendServiceImpl.class);

    @Override
    public void send(Queue queue, String msg) {
        write(queue, msg, 0);
        // convertAndSend with a String payload yields a JMS TextMessage through the template's
        // default converter.
        jmsTemplate.convertAndSend(queue, msg);
    }

    @Override
    public void send(Queue queue, Object msg) {
        // WriteMapNullValue keeps null-valued map entries as "key":null instead of dropping them.
        send(queue, JSON.toJSONString(msg, SerializerFeature.WriteMapNullValue));
    }

    @Override
    public void send(String queue, String msg) {
        write(queue, msg, 0);
        // The queue name is resolved to a destination by the JmsTemplate.
        jmsTemplate.convertAndSend(queue, msg);
    }

    @Override
    public void send(String queue, Object msg) {
        send(queue, JSON.toJSONString(msg, SerializerFeature.WriteMapNullValue));
    }

    @Override
    public void send(Queue queue, String msg, long delay) {
        write(queue, msg, delay);
        // The scheduling properties are set even when delay is 0 or negative.
        jmsTemplate.send(queue, getMessageCreator(msg, delay));
    }

    @Override
    public void send(Queue queue, Object msg, long delay) {
        send(queue, JSON.toJSONString(msg, SerializerFeature.WriteMapNullValue), delay);
    }

    @Override
    public void send(String queue, String msg, long delay) {
        write(queue, msg, delay);
        jmsTemplate.send(queue, getMessageCreator(msg, delay));
    }

    @Override
    public void send(String queue, Object msg, long delay) {
        send(queue, JSON.toJSONString(msg, SerializerFeature.WriteMapNullValue), delay);
    }

    // ActiveMQ 定时消息属性
    private MessageCreator getMessageCreator(String msg, long delay) {
        // ActiveMQ reads these scheduling properties only when the broker's scheduler support is
        // enabled. The delay is in milliseconds. With a repeat of 0 the period is not used, so the
        // message is delivered once, after the delay.
        return session -> {
            TextMessage tm = session.createTextMessage(msg);
            tm.setLongProperty("AMQ_SCHEDULED_DELAY", delay);
            tm.setLongProperty("AMQ_SCHEDULED_PERIOD", 1000);
            tm.setLongProperty("AMQ_SCHEDULED_REPEAT", 0);
            return tm;
        };
    }

    /**
     * Returns an empty string if the lookup throws, so logging never stops the send. The error is
     * logged instead.
     */
    private String getQueueName(Queue queue) {
        String queueName = "";
        try {
            queueName = queue.getQueueName();
        } catch (JMSException e) {
            logger.error(e.getMessage());
        }
        return queueName;
    }

    private void write(Queue queue, String msg, long delay) {
        String queueName = getQueueName(queue);
        write(queueName, msg, delay);
    }

    private void write(String queue, String msg, long delay) {
        // Zero or negative delays are logged without the delay value.
        if (delay <= 0) {
            logger.info("发送MQ延时消息:getQueueName={},msg={}", queue, msg);
        } else {
            logger.info("发送MQ延时消息:getQueueName={},msg={},delay={}", queue, msg, delay);
        }
    }

}
