/*
 * Test protocol with one message that carries only the session.
 */
package zy.test.protocol;

import zy.annotation.Message;

public interface PingService<T> {

	@Message(desc = "no arguments")
	void ping(T session);
}
