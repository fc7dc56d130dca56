/*
 * Test protocol whose messages cover every primitive type beside its boxed form, plus String, and
 * a protobuf message placed between two plain arguments. The generator tests encode and decode
 * these messages and read the generated code.
 */
package zy.test.protocol;

import com.google.protobuf.StringValue;

import zy.annotation.Message;
import zy.annotation.MessageParam;

public interface TypesService<T> {

	/**
	 * The generated code writes and reads the arguments in this parameter order.
	 */
	@Message(desc = "every plain type")
	void plain(T session, @MessageParam(name = "b", desc = "a byte") byte b, @MessageParam(name = "bb", desc = "a Byte") Byte bb, @MessageParam(name = "z", desc = "a boolean") boolean z,
			@MessageParam(name = "zz", desc = "a Boolean") Boolean zz, @MessageParam(name = "s", desc = "a short") short s, @MessageParam(name = "ss", desc = "a Short") Short ss,
			@MessageParam(name = "i", desc = "an int") int i, @MessageParam(name = "ii", desc = "an Integer") Integer ii, @MessageParam(name = "l", desc = "a long") long l,
			@MessageParam(name = "ll", desc = "a Long") Long ll, @MessageParam(name = "f", desc = "a float") float f, @MessageParam(name = "ff", desc = "a Float") Float ff,
			@MessageParam(name = "d", desc = "a double") double d, @MessageParam(name = "dd", desc = "a Double") Double dd, @MessageParam(name = "text", desc = "a String") String text);

	/**
	 * value sits between before and after, so a decoder must read exactly the protobuf bytes to
	 * get after back intact.
	 */
	@Message(desc = "a protobuf message between two others")
	void proto(T session, @MessageParam(name = "before", desc = "sent first") int before, @MessageParam(name = "value", desc = "a message") StringValue value,
			@MessageParam(name = "after", desc = "sent last") String after);
}
