/*
 * Tests TopicProducer and the TopicMsgHandler consumers of f4-test-msg.xml against a live broker.
 * Each test builds a fresh context, and clean() deletes the topic exchange and its queues before
 * and after, so no messages carry over. A separate RabbitTemplate reads queues directly to see
 * what landed in the default queue DQ or in the ":DLQ" queues. Recorder beans, looked up by name,
 * record each message and its decoded Order, then return a set result or throw. The tests check
 * routing by key, acking, a single requeue for result 0, and dead-lettering.
 */
package com.galnovex.f4.common.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnovex.f4.common.TestDb;

/**
 * Producer and consumers of f4-test-msg.xml against the broker of scripts/services.sh; the topic
 * and queues are named from TestDb.SCHEMA and deleted around each test.
 */
public class TopicMsgTest {

	static final String TOPIC = "F4T." + TestDb.SCHEMA;
	static final String Q1 = TOPIC + ".q1", Q2 = TOPIC + ".q2", DQ = TOPIC + ":DQ";

	public static class Order {
		public String name;
		public int qty;
	}

	/** records each message and its Order, then returns result or throws */
	public static class Recorder extends TopicMsgHandler {
		/**
		 * Blocking queues let the test wait with poll for messages that are handled on the
		 * consumer's threads.
		 */
		final BlockingQueue<Message> msgs = new LinkedBlockingQueue<Message>();
		final BlockingQueue<Order> orders = new LinkedBlockingQueue<Order>();
		int result;
		boolean throwing;

		public void setResult(int result) {
			this.result = result;
		}

		public void setThrowing(boolean throwing) {
			this.throwing = throwing;
		}

		@Override
		public int process() {
			try {
				// Decoding comes before recording, so a decode failure throws without adding to
				// msgs.
				orders.add(getMsgObj(Order.class));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// The message is recorded before the throwing check, so a failing handler still shows
			// its delivery.
			msgs.add(getMsg());
			if (throwing) {
				throw new IllegalStateException("handler fails");
			}
			return result;
		}

		@Override
		public Exception getException() {
			// Returns null whatever happened in process.
			return null;
		}

		MessageProperties next() throws InterruptedException {
			// Waits up to 10 s for the next delivery and fails the test if none arrives.
			Message m = msgs.poll(10, TimeUnit.SECONDS);
			assertTrue("no message reached the handler", m != null);
			return m.getMessageProperties();
		}
	}

	static CachingConnectionFactory cf;
	static RabbitAdmin admin;
	static RabbitTemplate template;
	ClassPathXmlApplicationContext ctx;
	TopicProducer producer;

	@BeforeClass
	public static void connect() {
		cf = new CachingConnectionFactory(TestDb.RABBIT_HOST);
		admin = new RabbitAdmin(cf);
		template = new RabbitTemplate(cf);
		// Set before any context is built, so the context created in start() can pick up the
		// broker host and the topic name.
		System.setProperty("f4.rabbit.host", TestDb.RABBIT_HOST);
		System.setProperty("f4.test.topic", TOPIC);
	}

	@AfterClass
	public static void disconnect() {
		cf.destroy();
	}

	@Before
	public void start() {
		clean();
		ctx = new ClassPathXmlApplicationContext("f4-test-msg.xml");
		producer = ctx.getBean("topicProducer", TopicProducer.class);
	}

	@After
	public void stop() {
		ctx.close();
		clean();
	}

	static void clean() {
		// Also deletes each queue's dead-letter queue; the exchange goes last, after its queues.
		for (String q : new String[] { Q1, Q1 + ":DLQ", Q2, Q2 + ":DLQ", DQ }) {
			admin.deleteQueue(q);
		}
		admin.deleteExchange(TOPIC);
	}

	static Order order(String name, int qty) {
		Order o = new Order();
		o.name = name;
		o.qty = qty;
		return o;
	}

	Recorder handler(String name) {
		return ctx.getBean(name, Recorder.class);
	}

	static String receivedId(String queue) {
		// Waits up to 10000 ms and returns null when the queue stays empty.
		Message m = template.receive(queue, 10000);
		return m == null ? null : m.getMessageProperties().getMessageId();
	}

	@Test
	public void producerSendsJsonWithTheIdToTheTopicsDefaultQueue() throws Exception {
		// When an id is given, it is returned as is; the overload without one generates a UUID,
		// which is checked by parsing below.
		assertEquals("id-1", producer.sendMsg(TOPIC, "any.key", "id-1", order("pen", 3)));
		String uuid = producer.sendMsg(TOPIC, "any.key", order("ink", 5));

		// Both sends with "any.key" land in DQ in send order, so the first message received is
		// id-1.
		Message m = template.receive(DQ, 10000);
		assertEquals("id-1", m.getMessageProperties().getMessageId());
		assertEquals(MessageProperties.CONTENT_TYPE_JSON, m.getMessageProperties().getContentType());
		Order back = new ObjectMapper().readValue(m.getBody(), Order.class);
		assertEquals("pen", back.name);
		assertEquals(3, back.qty);
		// The UUID.fromString round trip checks that the returned id is a canonical UUID equal to
		// the received message id.
		assertEquals(UUID.fromString(uuid).toString(), receivedId(DQ));
		// msgTTL is 30 days by default, more ms than an int holds; the broker refuses a redeclare
		// whose x-message-ttl differs from the queue's
		admin.declareQueue(new Queue(DQ, true, false, false,
				Collections.<String, Object>singletonMap("x-message-ttl", 30L * 24 * 60 * 60 * 1000)));
	}

	@Test
	public void unknownTopicBlankKeyAndNullMsgAreRefusedBeforeSending() throws Exception {
		// Four bad calls: an unknown topic, a blank key, a null key and a null message; each must
		// throw "invalid parameter".
		Object[][] bad = { { TOPIC + ".x", "k", order("pen", 1) }, { TOPIC, " ", order("pen", 1) },
				{ TOPIC, null, order("pen", 1) }, { TOPIC, "k", null } };
		for (Object[] b : bad) {
			try {
				producer.sendMsg((String) b[0], (String) b[1], b[2]);
				fail("sent " + Arrays.toString(b));
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("invalid parameter"));
			}
		}
		// A 1 s wait finding nothing in DQ shows that none of the bad calls sent anything.
		assertNull(template.receive(DQ, 1000));
	}

	@Test
	public void eachMessageGoesToTheHandlerOfItsKeyOrToDefaultAndIsAcked() throws Exception {
		producer.sendMsg(TOPIC, "m.ok", "ok-1", order("pen", 3));
		producer.sendMsg(TOPIC, "m.other", "other-1", order("ink", 5));

		// okHandler takes "m.ok", and defaultHandler takes keys without a handler of their own,
		// such as "m.other".
		Recorder ok = handler("okHandler"), def = handler("defaultHandler");
		assertEquals("ok-1", ok.next().getMessageId());
		Order o = ok.orders.poll();
		assertEquals("pen", o.name);
		assertEquals(3, o.qty);
		assertEquals("other-1", def.next().getMessageId());
		assertEquals("ink", def.orders.poll().name);

		// an unacked message would go back to its queue when the consumer stops
		ctx.close();
		// Zero messages in Q1 and its DLQ after the consumers stop show that both deliveries were
		// acked.
		assertEquals(0, admin.getQueueProperties(Q1).get(RabbitAdmin.QUEUE_MESSAGE_COUNT));
		assertEquals(0, admin.getQueueProperties(Q1 + ":DLQ").get(RabbitAdmin.QUEUE_MESSAGE_COUNT));
		assertTrue(ok.msgs.isEmpty() && def.msgs.isEmpty());
	}

	@Test
	public void zeroRequeuesOnceThenTheRedeliveryIsDeadLettered() throws Exception {
		producer.sendMsg(TOPIC, "m.retry", "retry-1", order("pen", 3));

		Recorder h = handler("retryHandler");
		// The first delivery is not redelivered; result 0 requeues it once. The second delivery is
		// flagged redelivered and then goes to Q1's DLQ instead of back to the queue.
		assertFalse(h.next().isRedelivered());
		assertTrue(h.next().isRedelivered());
		assertEquals("retry-1", receivedId(Q1 + ":DLQ"));
		// No third delivery reached the handler.
		assertTrue(h.msgs.isEmpty());
	}

	@Test
	public void negativeResultThrowOrNoHandlerAreDeadLetteredAtOnce() throws Exception {
		producer.sendMsg(TOPIC, "m.dead", "dead-1", order("pen", 3));
		producer.sendMsg(TOPIC, "m.throw", "throw-1", order("pen", 3));
		producer.sendMsg(TOPIC, "m.none", "none-1", order("pen", 3));

		// The two dead letters may arrive in either order, so they are compared as a set.
		assertEquals(new HashSet<String>(Arrays.asList("dead-1", "throw-1")),
				new HashSet<String>(Arrays.asList(receivedId(Q1 + ":DLQ"), receivedId(Q1 + ":DLQ"))));
		// the queue without a handler for the key nor "default" has its own dead letters
		assertEquals("none-1", receivedId(Q2 + ":DLQ"));
		for (String name : new String[] { "deadHandler", "throwHandler" }) {
			// Each handler saw exactly one delivery, not flagged redelivered, so no requeue
			// happened before dead-lettering.
			assertFalse(handler(name).next().isRedelivered());
			assertTrue(handler(name).msgs.isEmpty());
		}
		// The ok and default handlers received none of these keys.
		assertTrue(handler("okHandler").msgs.isEmpty() && handler("defaultHandler").msgs.isEmpty());
	}
}
