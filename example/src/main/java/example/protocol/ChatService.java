package example.protocol;

import zy.annotation.Message;
import zy.annotation.MessageParam;

/**
 * The messages of a small chat; T is the server's session type.
 */
public interface ChatService<T> {

	@Message(desc = "says a line to the room")
	void say(T session, @MessageParam(name = "text", desc = "the line") String text, @MessageParam(name = "times", desc = "how often") int times);

	@Message(desc = "moves the speaker")
	void move(T session, @MessageParam(name = "x", desc = "new x") float x, @MessageParam(name = "y", desc = "new y") double y, @MessageParam(name = "run", desc = "runs there") boolean run);
}
