/*
 * Declares ways to send a text or object payload to a JMS queue, named or given as a Queue, either
 * immediately or after a delay.
 */
package com.cloud.eureka.server.service;

import javax.jms.Queue;

public interface MqSendService {

    void send(Queue queue, String msg);

    void send(Queue queue, Object msg) ;

    void send(String queue, String msg) ;

    void send(String queue, Object msg) ;

    void send(Queue queue, String msg, long delay);

    void send(Queue queue, Object msg, long delay);

    void send(String queue, String msg, long delay);

    void send(String queue, Object msg, long delay);
}
