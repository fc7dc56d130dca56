/*
 * Tests the generator that turns a .proto file into TypeScript classes. Each test writes a proto2
 * file, runs start(), and checks for class files at the path given by the package, along with
 * pieces of the generated encode and decode text.
 */
package zy.maven.plugin.rpc;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseProtoMojoTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void writesAClassThatEncodesAndDecodesEachField() throws Exception {
		ParseProtoMojo mojo = new ParseProtoMojo();
		mojo.path = temp.newFile("user.proto");
		mojo.tsPath = temp.newFolder("ts");
		// Expected tags are the field number shifted left three bits, ORed with the wire type: id
		// is field 1 varint, giving 8; packed scores is field 3 length-delimited, giving 26;
		// points gives 34 and data gives 42.
		FileUtils.write(mojo.path, "syntax = \"proto2\";\npackage a.b;\nmessage Point {\n required sint32 x = 1;\n}\nmessage User {\n"
				+ " // the id\n required int64 id = 1;\n optional string name = 2;\n repeated int32 scores = 3 [packed = true];\n repeated Point points = 4;\n optional bytes data = 5;\n}\n", "utf-8");
		mojo.start();

		String user = FileUtils.readFileToString(new File(mojo.tsPath, "a/b/User.ts"), "utf-8");
		assertTrue(new File(mojo.tsPath, "a/b/Point.ts").isFile());
		assertTrue(user.contains("import { Point } from './Point';\n"));
		assertTrue(user.contains("export class User {\n\t/** the id */\n\tid: number = 0;\n\tname?: string;\n\tscores: number[] = [];\n\tpoints: Point[] = [];\n\tdata?: Uint8Array;\n"));
		assertTrue(user.contains("writer.uint32(8).int64(message.id);"));
		assertTrue(user.contains("writer.uint32(26).fork();\n\t\t\tfor (const value of message.scores)\n\t\t\t\twriter.int32(value);"));
		assertTrue(user.contains("Point.encode(value, writer.uint32(34).fork()).ldelim();"));
		assertTrue(user.contains("writer.uint32(42).bytes(message.data);"));
		assertTrue(user.contains("message.id = Number(reader.int64().toString());"));
		// Packed scores are read when the tag's wire type is 2: first a length, then values until
		// that end position.
		assertTrue(user.contains("if ((tag & 7) == 2) {\n\t\t\t\t\t\tconst packedEnd = reader.uint32() + reader.pos;\n\t\t\t\t\t\twhile (reader.pos < packedEnd)\n\t\t\t\t\t\t\tmessage.scores.push(reader.int32());"));
		assertTrue(user.contains("message.points.push(Point.decode(reader, reader.uint32()));"));
	}

	@Test
	public void aProtoWithoutPackageGoesToTsPath() throws Exception {
		// There is no package line, so Plain.ts is expected directly under tsPath.
		ParseProtoMojo mojo = new ParseProtoMojo();
		mojo.path = temp.newFile("plain.proto");
		mojo.tsPath = temp.newFolder("ts");
		FileUtils.write(mojo.path, "syntax = \"proto2\";\nmessage Plain {\n required string name = 1;\n}\n", "utf-8");
		mojo.start();

		assertTrue(new File(mojo.tsPath, "Plain.ts").isFile());
	}
}
