/*
 * Tests the RPC code generator end to end. Each test runs a GenerateMojo over a folder of compiled
 * protocol interfaces, writing Java and TypeScript under a temporary folder. It then either
 * compiles the Java and pushes encoded bytes through the generated decoder, reruns the generator
 * to check how message ids carry over, or reads the generated TypeScript and C# as text. The
 * mojo's info log is captured into a shared list, and a file named cache in the working directory
 * is removed around every test.
 */
package zy.maven.plugin.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.StringValue;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zy.test.protocol.PingService;
import zy.test.protocol.TypesService;

public class GenerateMojoTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * File.delete only returns false when nothing is there, so this runs before and after every
	 * test to keep a cache written by one run from reaching another test.
	 */
	@Before
	@After
	public void deleteCache() {
		new File("cache").delete();
	}

	/**
	 * Collects each info line of the current mojo; the id test clears it between its two runs so
	 * only the second run's lines are checked.
	 */
	final List<String> log = new ArrayList<String>();

	/**
	 * Only info is redirected into the list, while other levels still print through
	 * SystemStreamLog; start() is called directly instead of execute().
	 */
	GenerateMojo generate(File classes) throws Exception {
		GenerateMojo mojo = new GenerateMojo();
		mojo.setLog(new SystemStreamLog() {
			@Override
			public void info(CharSequence content) {
				log.add(content.toString());
			}
		});
		mojo.path = classes;
		mojo.javaPath = new File(temp.getRoot(), "java");
		mojo.tsPath = new File(temp.getRoot(), "ts");
		mojo.start();
		return mojo;
	}

	/**
	 * The class path adds out to the test class path so the sources can use classes already in it.
	 * javac needs the -d folder to exist, hence mkdirs, and null streams mean the console; any
	 * compile error gives a nonzero result and fails the test.
	 */
	static File compile(File out, Collection<File> sources) {
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		List<String> args = new ArrayList<String>(Arrays.asList("-d", out.getPath(), "-cp", System.getProperty("java.class.path") + File.pathSeparator + out.getPath()));
		for (File source : sources) {
			args.add(source.getPath());
		}
		out.mkdirs();
		assertEquals(0, javac.run(null, null, null, args.toArray(new String[0])));
		return out;
	}

	/**
	 * Resolves the folder the test classes were loaded from, which holds the zy.test.protocol
	 * interfaces for the generator to scan.
	 */
	static File testClasses() throws Exception {
		return new File(GenerateMojoTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	@Test
	public void javaEncoderBytesDecodeIntoTheSameCall() throws Exception {
		GenerateMojo mojo = generate(testClasses());
		File out = compile(temp.newFolder("classes"), FileUtils.listFiles(mojo.javaPath, new String[] { "java" }, true));
		// The test class loader is the parent, so StringValue, ByteBuf and the service interfaces
		// are the same classes on both sides of the reflective calls.
		ClassLoader loader = new URLClassLoader(new URL[] { out.toURI().toURL() }, getClass().getClassLoader());

		// The generated Encoder exposes a shared instance with one field per service, and each of
		// its methods returns the encoded bytes.
		Class<?> encoderClass = loader.loadClass("zy.test.protocol.Encoder");
		Object encoder = encoderClass.getField("instance").get(null);
		Object types = encoderClass.getField("typesService").get(encoder);
		Object ping = encoderClass.getField("pingService").get(encoder);
		// Arguments of TypesService.plain in parameter order, without the session: negatives,
		// 70000 outside short range, 5000000000L outside int range, and non-ASCII text.
		Object[] plain = { (byte) -2, (byte) 7, true, false, (short) -300, (short) 300, -70000, 70000, -5000000000L, 5000000000L, 1.5f, -2.25f, Math.PI, -0.1, "héllo" };
		Object[] proto = { 9, StringValue.of("wörld"), "after" };
		List<byte[]> messages = new ArrayList<byte[]>();
		// Methods are matched by name because the order returned by getMethods is not fixed.
		for (Method method : types.getClass().getMethods()) {
			if (method.getName().equals("plain")) {
				messages.add((byte[]) method.invoke(types, plain));
			} else if (method.getName().equals("proto")) {
				messages.add((byte[]) method.invoke(types, proto));
			}
		}
		messages.add((byte[]) ping.getClass().getMethod("ping").invoke(ping));

		Object decoder = loader.loadClass("zy.test.protocol.Decoder").newInstance();
		List<Object[]> calls = new ArrayList<Object[]>();
		for (String field : new String[] { "typesService", "pingService" }) {
			Class<?> face = decoder.getClass().getField(field).getType();
			// Each generated service field gets a proxy that records the argument array; the
			// Boolean returned by add is ignored because the methods are void.
			decoder.getClass().getField(field).set(decoder, Proxy.newProxyInstance(loader, new Class<?>[] { face }, (p, method, args) -> calls.add(args)));
		}
		Method decode = decoder.getClass().getMethod("decode", Object.class, io.netty.buffer.ByteBuf.class);
		for (byte[] message : messages) {
			decode.invoke(decoder, "session", Unpooled.wrappedBuffer(message));
		}

		// The two TypesService calls may arrive in either order, so each one is matched by length:
		// plain has 16 arguments with the session, proto has 4.
		assertEquals(3, calls.size());
		for (Object[] call : calls.subList(0, 2)) {
			assertEquals("session", call[0]);
			Object[] sent = call.length == plain.length + 1 ? plain : proto;
			assertArrayEquals(sent, Arrays.copyOfRange(call, 1, call.length));
		}
		// ping carries only the session.
		assertEquals(1, calls.get(2).length);
		// Reads the first int of each message; the TypeScript encoder writes each message's id
		// first, so three distinct values mean no two messages share an id.
		assertEquals(3, messages.stream().map(m -> Unpooled.wrappedBuffer(m).readInt()).distinct().count());
	}

	/**
	 * Generates from an interface with say and wrapped, then adds ask, recompiles into the same
	 * folder and generates again; the second run must log ids 0 and 1 for the old methods and 2
	 * for the new one.
	 */
	@Test
	public void cachedMethodsKeepTheirIdsAndNewOnesComeLast() throws Exception {
		File source = new File(temp.newFolder("src", "demo"), "ChatService.java");
		File classes = temp.newFolder("protocol");
		// The source text lacks its closing brace so each write can append its own ending.
		String face = "package demo;\nimport zy.annotation.Message;\npublic interface ChatService<T> {\n@Message(desc = \"\") void say(T session);\n"
				+ "@Message(desc = \"\") void wrapped(T session);\n";
		FileUtils.write(source, face + "}", "utf-8");
		generate(compile(classes, Arrays.asList(source)));
		FileUtils.write(source, face + "@Message(desc = \"\") void ask(T session);\n}", "utf-8");
		log.clear();
		generate(compile(classes, Arrays.asList(source)));

		assertTrue(log.containsAll(Arrays.asList("get message id=0 method=demo.ChatService.say", "get message id=1 method=demo.ChatService.wrapped",
				"get message id=2 method=demo.ChatService.ask")));
	}

	@Test
	public void aFailedRunFailsTheBuild() throws Exception {
		// Neither mojo has a path here, so execute must throw MojoExecutionException. The
		// AssertionError from fail is not caught by this handler, so a run that succeeds still
		// fails the test.
		for (AbstractMojo mojo : new AbstractMojo[] { new GenerateMojo(), new ParseProtoMojo() }) {
			try {
				mojo.execute();
				fail(mojo.getClass().getSimpleName() + " without path succeeded");
			} catch (MojoExecutionException expected) {
			}
		}
	}

	/**
	 * From zy/test/protocol, three levels up reach the output root, so StringValue is imported
	 * from com/google/protobuf. proto has id 2: the encoder writes 2 first, and the decoder names
	 * its locals with the suffix _2. The protobuf value is written as encoded bytes and read back
	 * with StringValue.decode.
	 */
	@Test
	public void typeScriptWritesAndReadsEachArgumentInOrder() throws Exception {
		File folder = new File(generate(testClasses()).tsPath, "zy/test/protocol");
		String encoder = FileUtils.readFileToString(new File(folder, "Encoder.ts"), "utf-8");
		String decoder = FileUtils.readFileToString(new File(folder, "Decoder.ts"), "utf-8");
		String service = FileUtils.readFileToString(new File(folder, "TypesService.ts"), "utf-8");
		String proto = "import { StringValue } from '../../../com/google/protobuf/StringValue';";

		assertTrue(encoder.contains(proto) && decoder.contains(proto) && service.contains(proto));
		assertTrue(service.contains("proto(before: number, value: StringValue, after: string): void;"));
		assertTrue(encoder.contains("\t\tstream.writeInt32(2);\n\t\tstream.writeInt32(before);\n\t\tstream.writeBytes(StringValue.encode(value).finish());\n\t\tstream.writeString(after);\n"));
		assertTrue(encoder.contains("stream.writeInt32(1);\n\t\tstream.writeByte(b);\n\t\tstream.writeByte(bb);\n\t\tstream.writeBoolean(z);\n"));
		assertTrue(decoder.contains("case 2: { // TypesService.proto\n\t\t\t\t\tconst before_2 = stream.readInt32();\n\t\t\t\t\tconst value_2 = StringValue.decode(stream.readBytes());\n"));
		assertTrue(decoder.contains("this.typesService.proto(before_2, value_2, after_2);"));
		assertTrue(decoder.contains("this.pingService.ping();"));
	}

	/**
	 * Calls the export methods directly, without start, so the C# files land straight in the temp
	 * root. Here proto is second in the list and its code uses 1, hence writeInt32(stream, 1) and
	 * value_1.
	 */
	@Test
	public void csharpClientCodeCarriesTheByteHelpers() throws Exception {
		GenerateMojo mojo = new GenerateMojo();
		mojo.tsPath = temp.getRoot();
		List<Method> methods = new ArrayList<Method>();
		methods.add(PingService.class.getMethod("ping", Object.class));
		methods.add(TypesService.class.getMethod("proto", Object.class, int.class, StringValue.class, String.class));
		mojo.exportClientService(mojo.extractClasses(methods), methods);
		mojo.exportClientDecode(mojo.extractClasses(methods), methods);
		mojo.exportClientEncode(mojo.extractClasses(methods), methods);

		String service = FileUtils.readFileToString(new File(temp.getRoot(), "TypesService.cs"), "utf-8");
		String decoder = FileUtils.readFileToString(new File(temp.getRoot(), "Decoder.cs"), "utf-8");
		String encoder = FileUtils.readFileToString(new File(temp.getRoot(), "Encoder.cs"), "utf-8");
		assertTrue(service.contains("void proto(int before, com.google.protobuf.StringValue value, string after);"));
		assertTrue(decoder.contains("com.google.protobuf.StringValue value_1 = readProto<com.google.protobuf.StringValue>(stream);"));
		assertTrue(decoder.contains("static T readProto<T>(MemoryStream stream) {"));
		assertTrue(encoder.contains("writeInt32(stream, 1);\n\t\t\t\t// write service arguments\n\t\t\t\twriteInt32(stream, before);"));
		// Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
		// number of writeProto helper definitions, expected to be two.
		assertEquals(2, encoder.split("static void writeProto<T>\\(MemoryStream stream, T value\\)", -1).length - 1);
	}
}
