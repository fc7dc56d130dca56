package zy.maven.plugin.rpc;

import com.google.protobuf.MessageLite;

import freemarker.template.Configuration;
import freemarker.template.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

import zy.annotation.Message;
import zy.annotation.MessageParam;
import zy.util.ClassUtil;
import zy.util.GStringUtil;

@Mojo(name = "generate", defaultPhase = LifecyclePhase.GENERATE_SOURCES, requiresProject = false)
public class GenerateMojo extends AbstractMojo {
	@Parameter
	public File path;
	@Parameter
	public File tsPath;
	@Parameter
	public File javaPath;

	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {
		try {
			start();
		} catch (Exception e) {
			throw new MojoExecutionException(e.getMessage(), e);
		}
	}

	public static class SerializableMethod implements Serializable {
		private static final long serialVersionUID = 6631604036553063657L;
		private Method method;

		public SerializableMethod() {
		}

		public SerializableMethod(Method method) {
			this.method = method;
		}

		public Method getMethod() {
			return method;
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			Class<?> declaringClass = method.getDeclaringClass();
			out.writeObject(declaringClass);
			String methodName = method.getName();
			out.writeUTF(methodName);
			Class<?>[] parameterTypes = method.getParameterTypes();
			out.writeObject(parameterTypes);
		}

		private SerializableMethod readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, NoSuchMethodException {
			Class<?> declaringClass = (Class<?>) in.readObject();
			String methodName = in.readUTF();
			Class<?>[] parameterTypes = (Class<?>[]) in.readObject();
			method = declaringClass.getMethod(methodName, parameterTypes);
			return this;
		}

	}

	public String getArg(String args[], String key) {
		for (String arg : args) {
			if (arg.startsWith(key)) {
				return arg.substring(key.length() + "=".length(), arg.length());
			}
		}
		return null;
	}

	public void start() throws Exception {
		getLog().info("***************************** register message id *****************************");
		List<Method> messageMethods = new ArrayList<Method>();
		URLClassLoader urlClassLoader = URLClassLoader.newInstance(new URL[] { this.path.toURI().toURL() }, Thread.currentThread().getContextClassLoader());
		List<Class<?>> clazzes = ClassUtil.findClasses(urlClassLoader, this.path, "");

		getLog().info("load " + this.path.toURI().toURL());
		for (Class<?> clazz : clazzes) {
			getLog().info("get class:" + clazz.getName());

			if (!clazz.isInterface()) {
				continue;
			}
			for (Method method : clazz.getMethods()) {
				getLog().info("analyze method:" + method.getDeclaringClass().getName() + "." + method.getName());
				if (!method.isAnnotationPresent(Message.class)) {
					continue;
				}

				messageMethods.add(method);

			}
		}
		Comparator<Method> comparator = new Comparator<Method>() {

			@Override
			public int compare(Method o1, Method o2) {
				int compare = o1.getDeclaringClass().getSimpleName().compareTo(o2.getDeclaringClass().getSimpleName());
				if (compare == 0) {
					return o1.getName().compareTo(o2.getName());
				} else {
					return compare;
				}
			}

		};

		List<Method> cacheMethods = new ArrayList<Method>();

		File cache = new File("cache");
		if (cache.exists()) {
			FileInputStream inputStream = FileUtils.openInputStream(cache);
			// The cached classes are the protocol interfaces under path: resolve them there.
			ObjectInputStream objInputStream = new ObjectInputStream(inputStream) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					try {
						return Class.forName(desc.getName(), false, urlClassLoader);
					} catch (ClassNotFoundException e) {
						return super.resolveClass(desc);
					}
				}
			};
			try {

				SerializableMethod sm;
				while (true) {
					try {
						sm = new SerializableMethod().readObject(objInputStream);
						cacheMethods.add(sm.method);
					} catch (IOException eof) {
						break;
					} catch (Exception e) {
						getLog().warn("cached message method not found, later message ids shift: " + e);
					}
				}
			} finally {
				objInputStream.close();
				inputStream.close();
			}
		}

		Collections.sort(messageMethods, comparator);

		// 去掉已经存在的方法
		messageMethods.removeAll(cacheMethods);
		cacheMethods.addAll(messageMethods);

		messageMethods.clear();
		messageMethods.addAll(cacheMethods);

		writeMethodCache(messageMethods, cache);

		getLog().info("*******************************************************************************");
		for (int i = 0; i < messageMethods.size(); i++) {
			Method method = messageMethods.get(i);
			getLog().info("get message id=" + i + " method=" + method.getDeclaringClass().getName() + "." + method.getName());

		}

		Map<Package, List<Class<?>>> pkgs = getPackageListMap(extractClasses(messageMethods));

		if (javaPath.exists()) {
			FileUtils.cleanDirectory(javaPath);
		}

		for (Package pkg : pkgs.keySet()) {
			List<Class<?>> classes = pkgs.get(pkg);
			String namespace = classes.iterator().next().getPackage().getName();

			Configuration cfg = new Configuration(new Version("2.3.25"));
			cfg.setClassLoaderForTemplateLoading(urlClassLoader, "/");
			cfg.setDefaultEncoding("UTF-8");
			Map<String, Object> m = new HashMap<>();
			m.put("namespace", namespace);
			m.put("classes", classes);
			m.put("methods", messageMethods);
			m.put("Message", Message.class);
			m.put("MessageParam", MessageParam.class);
			{
				// java encoder
				File encoderFile = new File(new File(this.javaPath.getPath() + File.separator + namespace.replace(".", "/")), "Encoder.java");
				encoderFile.getParentFile().mkdirs();
				try (Writer writer = new OutputStreamWriter(new FileOutputStream(encoderFile), "UTF-8")) {
					cfg.getTemplate("Encoder.java.ftl", "utf-8").process(m, writer);
					getLog().info("export " + encoderFile.getPath());
				}
			}
			{
				// java decoder
				File decoderFile = new File(new File(this.javaPath.getPath() + File.separator + namespace.replace(".", "/")), "Decoder.java");
				decoderFile.getParentFile().mkdirs();
				try (Writer writer = new OutputStreamWriter(new FileOutputStream(decoderFile), "UTF-8")) {
					cfg.getTemplate("Decoder.java.ftl", "utf-8").process(m, writer);
					getLog().info("export " + decoderFile.getPath());
				}
			}
			{
				// ts encoder
				File encoderFile = new File(new File(this.tsPath.getPath() + File.separator + namespace.replace(".", "/")), "Encoder.ts");
				encoderFile.getParentFile().mkdirs();
				try (Writer writer = new OutputStreamWriter(new FileOutputStream(encoderFile), "UTF-8")) {
					cfg.getTemplate("Encoder.ts.ftl", "utf-8").process(m, writer);
					getLog().info("export " + encoderFile.getPath());
				}
			}
			{
				// ts decoder
				File decoderFile = new File(new File(this.tsPath.getPath() + File.separator + namespace.replace(".", "/")), "Decoder.ts");
				decoderFile.getParentFile().mkdirs();
				try (Writer writer = new OutputStreamWriter(new FileOutputStream(decoderFile), "UTF-8")) {
					cfg.getTemplate("Decoder.ts.ftl", "utf-8").process(m, writer);
					getLog().info("export " + decoderFile.getPath());
				}
			}

			// ts interface
			for (Class<?> clazz : classes) {
				m.put("classes", Arrays.asList(clazz));
				File interfaceFile = new File(new File(this.tsPath.getPath() + File.separator + namespace.replace(".", "/")), clazz.getSimpleName() + ".ts");
				interfaceFile.getParentFile().mkdirs();
				try (Writer writer = new OutputStreamWriter(new FileOutputStream(interfaceFile), "UTF-8")) {
					cfg.getTemplate("Interface.ts.ftl", "utf-8").process(m, writer);
					getLog().info("export " + interfaceFile.getPath());
				}
			}

		}

	}

	private void writeMethodCache(List<Method> messageMethods, File cacheFile) throws IOException {
		FileOutputStream outputStream = FileUtils.openOutputStream(cacheFile);
		ObjectOutputStream objOutputStream = new ObjectOutputStream(outputStream);
		for (Method m : messageMethods) {
			new SerializableMethod(m).writeObject(objOutputStream);
		}
		objOutputStream.close();
		outputStream.close();
	}

	private Map<Package, List<Class<?>>> getPackageListMap(Set<Class<?>> serviceClasses) {

		Map<Package, List<Class<?>>> pkgs = new HashMap<Package, List<Class<?>>>();
		for (Class<?> serviceClazz : serviceClasses) {
			if (!pkgs.containsKey(serviceClazz.getPackage())) {
				pkgs.put(serviceClazz.getPackage(), new ArrayList<Class<?>>());
			}
			pkgs.get(serviceClazz.getPackage()).add(serviceClazz);
		}
		return pkgs;
	}

	public void exportClientService(Set<Class<?>> classes, List<Method> methods) throws Error, IOException {
		for (Iterator<Class<?>> iter = classes.iterator(); iter.hasNext();) {
			Class<?> clazz = iter.next();

			StringJoiner code = new StringJoiner("");

			code.add("/**\n");
			code.add(" * Don't modify manually\n");
			code.add(" *\n");
			code.add(" * @generated by tool\n");
			code.add(" * @create on " + new SimpleDateFormat("YYYY-MM-dd").format(new Date()) + "\n");
			code.add("*/\n");
			code.add("namespace " + clazz.getPackage().getName() + " {\n");
			code.add("	public interface " + clazz.getSimpleName() + " {\n");

			for (int i = 0; i < methods.size(); i++) {
				Method method = methods.get(i);
				if (method.getDeclaringClass().equals(clazz)) {
					code.add("		/**\n");
					code.add("		 * " + method.getAnnotation(Message.class).desc() + "\n");
					code.add("		 *\n");
					java.lang.reflect.Parameter[] parameters = method.getParameters();
					for (int j = 0; j < parameters.length; j++) {
						if (parameters[j].isAnnotationPresent(MessageParam.class)) {
							MessageParam serviceParam = parameters[j].getAnnotation(MessageParam.class);
							if (serviceParam != null) {
								code.add("		 * @param " + serviceParam.name() + " " + serviceParam.desc() + "\n");
							}
						}
					}
					code.add("		 */\n");
					StringJoiner argusCode = new StringJoiner(", ");
					for (int j = 0; j < method.getParameters().length; j++) {
						java.lang.reflect.Parameter parameter = method.getParameters()[j];
						if (parameter.isAnnotationPresent(MessageParam.class)) {
							MessageParam serviceParam = parameter.getAnnotation(MessageParam.class);
							if (serviceParam != null) {
								Class<?> parameterType = method.getParameterTypes()[j];
								if (byte.class.equals(parameterType) || Byte.class.equals(parameterType)) {
									argusCode.add("byte " + serviceParam.name());
								} else if (int.class.equals(parameterType) || Integer.class.equals(parameterType)) {
									argusCode.add("int " + serviceParam.name());
								} else if (String.class.equals(parameterType)) {
									argusCode.add("string " + serviceParam.name());
								} else if (boolean.class.equals(parameterType) || Boolean.class.equals(parameterType)) {
									argusCode.add("bool " + serviceParam.name());
								} else if (short.class.equals(parameterType) || Short.class.equals(parameterType)) {
									argusCode.add("short " + serviceParam.name());
								} else if (float.class.equals(parameterType) || Float.class.equals(parameterType)) {
									argusCode.add("float " + serviceParam.name());
								} else if (double.class.equals(parameterType) || Double.class.equals(parameterType)) {
									argusCode.add("double " + serviceParam.name());
								} else if (long.class.equals(parameterType) || Long.class.equals(parameterType)) {
									argusCode.add("long " + serviceParam.name());
								} else if (ClassUtil.isSubClazz(parameterType, MessageLite.class)) {
									argusCode.add(parameterType.getPackage().getName().replace("$", ".") + "." + parameterType.getSimpleName() + " " + serviceParam.name());
								} else {
									throw new Error("unknown type");
								}
							}
						}
					}

					code.add("		void " + method.getName() + "(" + argusCode + ");\n");

				}
			}

			code.add("	}\n");
			code.add("}\n");

			File targetFile = new File(this.tsPath, clazz.getSimpleName() + ".cs");
			FileUtils.write(targetFile, code.toString(), "utf-8");
			getLog().info("export " + targetFile.getPath());
		}
	}

	public void exportClientDecode(Collection<Class<?>> classes, List<Method> methods) throws Error, IOException {
		String clazzName = "Decoder";
		StringJoiner code = new StringJoiner("\n");

		code.add("/**");
		code.add(" * Don't modify manually");
		code.add(" *");
		code.add(" * @generated by tool");
		code.add(" * @create on " + new SimpleDateFormat("YYYY-MM-dd").format(new Date()) + "");
		code.add("*/");
		code.add("using System;");
		code.add("using System.Collections;");
		code.add("using System.Collections.Generic;");
		code.add("using System.Net.Sockets;");
		code.add("using System.IO;");
		code.add("using UnityEngine;");
		code.add("");
		code.add("namespace " + classes.iterator().next().getPackage().getName() + " {");
		code.add("	public class " + clazzName + " {");
		code.add("		#if LOG4J");
		code.add("		Common.Logging.ILog log = Common.Logging.LogManager.GetCurrentClassLogger ();");
		code.add("		#endif");
		code.add("		public bool isDebug;");
		for (Iterator<Class<?>> iterator = classes.iterator(); iterator.hasNext();) {
			Class<?> clazz = iterator.next();
			code.add("		public " + clazz.getSimpleName() + " " + GStringUtil.lowerFirstChar(clazz.getSimpleName()) + ";");
		}
		code.add("");
		code.add("		public " + clazzName + "() {");
		code.add("		}");
		code.add("");
		code.add("		public void decodeStream(MemoryStream stream) {");
		code.add("			stream.Position = 0;");
		code.add("			while (stream.Length > stream.Position) {");
		code.add("				// decode message stream");
		code.add("				int messageId = readInt32(stream);");
		code.add("				switch (messageId) {");
		for (int serviceId = 0; serviceId < methods.size(); serviceId++) {
			Method method = methods.get(serviceId);
			List<String> clientParamLogs = new ArrayList<String>();
			List<String> clientParamCodes = new ArrayList<String>();

			for (int j = 0; j < method.getParameters().length; j++) {
				java.lang.reflect.Parameter param = method.getParameters()[j];
				MessageParam serviceParam = param.getAnnotation(MessageParam.class);
				if (serviceParam == null) {
					continue;
				}
				clientParamLogs.add(serviceParam.name() + "=\" + " + serviceParam.name() + "_" + serviceId + " + \"");
				clientParamCodes.add(serviceParam.name() + "_" + serviceId);
			}

			code.add("					case " + serviceId + ":	//" + method.getDeclaringClass().getSimpleName() + "." + method.getName() + "");
			for (int j = 0; j < method.getParameterAnnotations().length; j++) {
				java.lang.reflect.Parameter param = method.getParameters()[j];
				MessageParam serviceParam = param.getAnnotation(MessageParam.class);
				if (serviceParam == null) {
					continue;
				}
				Class<?> parameterType = method.getParameterTypes()[j];
				if (byte.class.equals(parameterType) || Byte.class.equals(parameterType)) {
					code.add("						byte " + serviceParam.name() + "_" + serviceId + " = (byte) stream.ReadByte();");
				} else if (int.class.equals(parameterType) || Integer.class.equals(parameterType)) {
					code.add("						int " + serviceParam.name() + "_" + serviceId + " = readInt32(stream);");
				} else if (String.class.equals(parameterType)) {
					code.add("						string " + serviceParam.name() + "_" + serviceId + " = readString(stream);");
				} else if (boolean.class.equals(parameterType) || Boolean.class.equals(parameterType)) {
					code.add("						bool " + serviceParam.name() + "_" + serviceId + " = readBoolean(stream);");
				} else if (short.class.equals(parameterType) || Short.class.equals(parameterType)) {
					code.add("						short " + serviceParam.name() + "_" + serviceId + " = readInt16(stream);");
				} else if (float.class.equals(parameterType) || Float.class.equals(parameterType)) {
					code.add("						float " + serviceParam.name() + "_" + serviceId + " = readFloat(stream);");
				} else if (double.class.equals(parameterType) || Double.class.equals(parameterType)) {
					code.add("						double " + serviceParam.name() + "_" + serviceId + " = readDouble(stream);");
				} else if (long.class.equals(parameterType) || Long.class.equals(parameterType)) {
					code.add("						long " + serviceParam.name() + "_" + serviceId + " = readLong(stream);");
				} else if (ClassUtil.isSubClazz(parameterType, MessageLite.class)) {
					code.add("						" + parameterType.getPackage().getName().replace("$", ".") + "." + parameterType.getSimpleName() + " " + serviceParam.name() + "_" + serviceId + " = readProto<"
							+ parameterType.getPackage().getName().replace("$", ".") + "." + parameterType.getSimpleName() + ">(stream);");
				} else {
					throw new Error("unknown type");
				}
			}
			code.add("						#if LOG4J");
			code.add("						log.Info(\"*** server call " + method.getDeclaringClass().getSimpleName() + "." + method.getName() + "(" + GStringUtil.join(clientParamLogs, ", ", true) + ") id=" + serviceId
					+ " size=\" + stream.Length + \" ***\");");
			code.add("						#else");
			code.add("						if (isDebug)");
			code.add("							Debug.Log(\"[\"+ DateTime.Now.ToString(\"yyyy/MM/dd HH:mm:ss.fff\") + \"] *** server call " + method.getDeclaringClass().getSimpleName() + "." + method.getName() + "(" + GStringUtil.join(clientParamLogs, ", ", true)
					+ ") id=" + serviceId + " size=\" + stream.Length + \" ***\");");
			code.add("						#endif");
			code.add("						try");
			code.add("						{");
			code.add("							if (" + GStringUtil.lowerFirstChar(method.getDeclaringClass().getSimpleName()) + " != null)");
			code.add("								" + GStringUtil.lowerFirstChar(method.getDeclaringClass().getSimpleName()) + "." + method.getName() + "(" + GStringUtil.join(clientParamCodes, ", ", true) + ");");
			code.add("						} catch (Exception e)");
			code.add("						{");
			code.add("							Loom.QueueOnMainThread(() => {");
			code.add("								Debug.LogError(e.ToString());");
			code.add("							});");
			code.add("						}");
			code.add("						break;");

		}
		code.add("				}");
		code.add("			}");
		code.add("		}");
		code.add(IOUtils.toString(this.getClass().getClassLoader().getResource("ByteUtil.cs"), Charset.forName("utf-8")));
		code.add("	}");
		code.add("}");

		File targetFile = new File(this.tsPath, "Decoder.cs");
		FileUtils.write(targetFile, code.toString(), "utf-8");

		getLog().info("export " + targetFile.getPath());

	}

	public void exportClientEncode(Collection<Class<?>> classes, List<Method> methods) throws IOException, Error {
		StringJoiner code = new StringJoiner("\n");
		code.add("/**");
		code.add(" * Don't modify manually");
		code.add(" *");
		code.add(" * @generated by tool");
		code.add(" * @create on " + new SimpleDateFormat("YYYY-MM-dd").format(new Date()) + "");
		code.add(" */");
		code.add("using System;");
		code.add("using System.Collections;");
		code.add("using System.Collections.Generic;");
		code.add("using System.Net.Sockets;");
		code.add("using System.IO;");
		code.add("using UnityEngine;");
		code.add("");
		code.add("namespace " + classes.iterator().next().getPackage().getName() + " {");
		code.add("	public class Encoder {");
		code.add("		public bool isDebug;");
		for (Iterator<Class<?>> iterator = classes.iterator(); iterator.hasNext();) {
			Class<?> clazz = iterator.next();

			code.add("		public readonly " + clazz.getSimpleName() + "Encoder " + GStringUtil.lowerFirstChar(clazz.getSimpleName()) + ";");
		}

		code.add("		public Encoder() {");
		for (Iterator<Class<?>> iterator = classes.iterator(); iterator.hasNext();) {
			Class<?> clazz = iterator.next();

			code.add("			this." + GStringUtil.lowerFirstChar(clazz.getSimpleName()) + " = new " + clazz.getSimpleName() + "Encoder(this);");
		}
		code.add("		}");
		for (Iterator<Class<?>> iterator = classes.iterator(); iterator.hasNext();) {
			Class<?> clazz = iterator.next();

			code.add("		public class " + clazz.getSimpleName() + "Encoder {");
			code.add("			#if LOG4J");
			code.add("			Common.Logging.ILog log = Common.Logging.LogManager.GetCurrentClassLogger ();");
			code.add("			#endif");
			code.add("			Encoder encoder;");
			code.add("			public " + clazz.getSimpleName() + "Encoder(Encoder encoder) {");
			code.add("				this.encoder = encoder;");
			code.add("			}");

			for (int serviceId = 0; serviceId < methods.size(); serviceId++) {
				Method method = methods.get(serviceId);
				if (!method.getDeclaringClass().equals(clazz)) {
					continue;
				}
				code.add("");
				code.add("			/**");
				code.add("			 * " + method.getAnnotation(Message.class).desc() + "");
				code.add("			 *");
				for (int j = 0; j < method.getParameters().length; j++) {
					java.lang.reflect.Parameter parameter = method.getParameters()[j];
					if (!parameter.isAnnotationPresent(MessageParam.class)) {
						continue;
					}

					code.add("			 * @param " + parameter.getAnnotation(MessageParam.class).name() + " " + parameter.getAnnotation(MessageParam.class).desc() + "");

				}
				code.add("			 */");
				StringJoiner paramFullCodes = new StringJoiner(", ");
				for (int j = 0; j < method.getParameters().length; j++) {
					java.lang.reflect.Parameter parameter = method.getParameters()[j];
					if (parameter.getAnnotation(MessageParam.class) == null) {
						continue;
					}
					if (byte.class.equals(parameter.getType()) || Byte.class.equals(parameter.getType())) {
						paramFullCodes.add("byte " + parameter.getAnnotation(MessageParam.class).name());
					} else if (int.class.equals(parameter.getType()) || Integer.class.equals(parameter.getType())) {
						paramFullCodes.add("int " + parameter.getAnnotation(MessageParam.class).name());
					} else if (String.class.equals(parameter.getType())) {
						paramFullCodes.add("string " + parameter.getAnnotation(MessageParam.class).name());
					} else if (boolean.class.equals(parameter.getType()) || Boolean.class.equals(parameter.getType())) {
						paramFullCodes.add("bool " + parameter.getAnnotation(MessageParam.class).name());
					} else if (short.class.equals(parameter.getType()) || Short.class.equals(parameter.getType())) {
						paramFullCodes.add("short " + parameter.getAnnotation(MessageParam.class).name());
					} else if (float.class.equals(parameter.getType()) || Float.class.equals(parameter.getType())) {
						paramFullCodes.add("float " + parameter.getAnnotation(MessageParam.class).name());
					} else if (double.class.equals(parameter.getType()) || Double.class.equals(parameter.getType())) {
						paramFullCodes.add("double " + parameter.getAnnotation(MessageParam.class).name());
					} else if (long.class.equals(parameter.getType()) || Long.class.equals(parameter.getType())) {
						paramFullCodes.add("long " + parameter.getAnnotation(MessageParam.class).name());
					} else if (ClassUtil.isSubClazz(parameter.getType(), MessageLite.class)) {
						paramFullCodes.add(parameter.getType().getPackage().getName().replace("$", ".") + "." + parameter.getType().getSimpleName() + " " + parameter.getAnnotation(MessageParam.class).name());
					} else {
						throw new Error("unknown type");
					}
				}

				code.add("			public byte[] " + method.getName() + "(" + paramFullCodes + ") {");
				code.add("				// write service id");
				code.add("				MemoryStream stream = new MemoryStream();");
				code.add("				writeInt32(stream, " + serviceId + ");");

				if (method.getParameters().length > 0) {
					code.add("				// write service arguments");
				}
				for (int j = 0; j < method.getParameters().length; j++) {
					java.lang.reflect.Parameter parameter = method.getParameters()[j];
					if (!parameter.isAnnotationPresent(MessageParam.class)) {
						continue;
					}
					if (byte.class.equals(parameter.getType()) || Byte.class.equals(parameter.getType())) {
						code.add("				writeByte(stream, " + parameter.getAnnotation(MessageParam.class).name() + ");");
					} else if (boolean.class.equals(parameter.getType()) || Boolean.class.equals(parameter.getType())) {
						code.add("				writeBoolean(stream, " + parameter.getAnnotation(MessageParam.class).name() + ");");
					} else if (short.class.equals(parameter.getType()) || Short.class.equals(parameter.getType())) {
						code.add("				writeInt16(stream, " + parameter.getAnnotation(MessageParam.class).name() + ");");
					} else if (int.class.equals(parameter.getType()) || Integer.class.equals(parameter.getType())) {
						code.add("				writeInt32(stream, " + parameter.getAnnotation(MessageParam.class).name() + ");");
					} else if (float.class.equals(parameter.getType()) || Float.class.equals(parameter.getType())) {
						code.add("				writeFloat(stream, " + parameter.getAnnotation(MessageParam.class).name() + ");");
					} else if (double.class.equals(parameter.getType()) || Double.class.equals(parameter.getType())) {
						code.add("				writeDouble(stream, " + parameter.getAnnotation(MessageParam.class).name() + ");");
					} else if (long.class.equals(parameter.getType()) || Long.class.equals(parameter.getType())) {
						code.add("				writeLong(stream, " + parameter.getAnnotation(MessageParam.class).name() + ");");
					} else if (String.class.equals(parameter.getType())) {
						code.add("				writeString(stream, " + parameter.getAnnotation(MessageParam.class).name() + ");");
					} else if (ClassUtil.isSubClazz(parameter.getType(), MessageLite.class)) {
						code.add("				writeProto<" + parameter.getType().getPackage().getName().replace("$", ".") + "." + parameter.getType().getSimpleName() + ">(stream, "
								+ parameter.getAnnotation(MessageParam.class).name() + ");");
					} else {
						throw new Error("unknown type");
					}

				}

				StringJoiner paramNameCodes = new StringJoiner(" + \", \" + ");

				for (int j = 0; j < method.getParameters().length; j++) {
					java.lang.reflect.Parameter parameter = method.getParameters()[j];
					if (parameter.getAnnotation(MessageParam.class) == null) {
						continue;
					}
					paramNameCodes.add("\"" + parameter.getAnnotation(MessageParam.class).name() + "=\" + " + parameter.getAnnotation(MessageParam.class).name());
				}
				code.add("				#if LOG4J");
				code.add("				log.Info(\"*** client call " + method.getDeclaringClass().getSimpleName() + "." + method.getName() + "(\" + "
						+ (paramNameCodes.length() == 0 ? "\"\"" : paramNameCodes) + " + \") id=" + serviceId + " size=\" + stream.Length + \" ***\");");
				code.add("				#else");
				code.add("				if (encoder.isDebug)");
				code.add("					Debug.Log(\"[\"+ DateTime.Now.ToString(\"yyyy/MM/dd HH:mm:ss.fff\") + \"] *** client call " + method.getDeclaringClass().getSimpleName() + "." + method.getName() + "(\" + "
						+ (paramNameCodes.length() == 0 ? "\"\"" : paramNameCodes) + " + \") id=" + serviceId + " size=\" + stream.Length + \" ***\");");
				code.add("				#endif");
				code.add("				return stream.ToArray();");
				code.add("			}");

			}

			code.add(IOUtils.toString(this.getClass().getClassLoader().getResource("ByteUtil.cs"), Charset.forName("utf-8")));

			code.add("		}");
		}

		code.add("	}");
		code.add("}");

		File targetFile = new File(this.tsPath, "Encoder.cs");
		FileUtils.write(targetFile, code.toString(), "utf-8");

		getLog().info("export " + targetFile.getPath());
	}

	public Set<Class<?>> extractClasses(List<Method> messageMethods) {
		Set<Class<?>> messageClasses = new HashSet<Class<?>>();
		for (Method messageMethod : messageMethods) {
			messageClasses.add(messageMethod.getDeclaringClass());
		}
		return messageClasses;
	}

	private void exportJavaEncoder(Collection<Class<?>> classes, List<Method> serviceMethods, String pkgName) throws Exception {
		String clazzName = "Encoder";
		StringJoiner code = new StringJoiner("\n");

		code.add("package " + pkgName + ";");
		code.add("");
		code.add("import org.slf4j.Logger;");
		code.add("import org.slf4j.LoggerFactory;");
		code.add("");
		code.add("public class " + clazzName + " {");
		code.add("	static public final " + clazzName + " instance = new " + clazzName + "();");
		code.add("");

		Set<Class<?>> encodeClazzes = new HashSet<Class<?>>();

		for (Iterator<Class<?>> iter = classes.iterator(); iter.hasNext();) {
			Class<?> messageClazz = iter.next();

			StringJoiner classBody = new StringJoiner("\n");
			for (int messageId = 0; messageId < serviceMethods.size(); messageId++) {
				Method method = serviceMethods.get(messageId);
				if (!method.getDeclaringClass().equals(messageClazz)) {
					continue;
				}

				encodeClazzes.add(messageClazz);

				classBody.add("");
				StringJoiner serverParamFullCodes = new StringJoiner(", ");
				for (java.lang.reflect.Parameter param : method.getParameters()) {
					if (param.isAnnotationPresent(MessageParam.class)) {
						serverParamFullCodes.add("final " + param.getType().getName().replace("$", ".") + " " + param.getAnnotation(MessageParam.class).name());
					}
				}
				classBody.add("		public byte[] " + method.getName() + "(" + serverParamFullCodes + ") {");
				int byteSize = 4;

				StringJoiner byteJoiner = new StringJoiner(" + ");
				for (java.lang.reflect.Parameter param : method.getParameters()) {
					if (!param.isAnnotationPresent(MessageParam.class)) {
						continue;
					}

					Class<?> parameterType = param.getType();

					MessageParam annotation = param.getAnnotation(MessageParam.class);
					if (byte.class.equals(parameterType) || Byte.class.equals(parameterType)) {
						byteSize += 1;
					} else if (int.class.equals(parameterType) || Integer.class.equals(parameterType)) {
						byteSize += 4;
					} else if (short.class.equals(parameterType) || Short.class.equals(parameterType)) {
						byteSize += 2;
					} else if (float.class.equals(parameterType) || Float.class.equals(parameterType)) {
						byteSize += 4;
						classBody.add("			long " + annotation.name() + "Bytes = Float.floatToRawIntBits(" + annotation.name() + ");");
					} else if (double.class.equals(parameterType) || Double.class.equals(parameterType)) {
						byteSize += 8;
						classBody.add("			long " + annotation.name() + "Bytes = Double.doubleToRawLongBits(" + annotation.name() + ");");
					} else if (long.class.equals(parameterType) || Long.class.equals(parameterType)) {
						byteSize += 8;
					} else if (boolean.class.equals(parameterType) || Boolean.class.equals(parameterType)) {
						byteSize += 1;
					} else if (String.class.equals(parameterType)) {
						byteSize += 4;
						classBody.add("			byte[] " + annotation.name() + "Bytes = null;");

						classBody.add("			try {");
						classBody.add("				" + annotation.name() + "Bytes = " + annotation.name() + ".getBytes(\"utf-8\");");
						classBody.add("			} catch (Exception e) {");
						classBody.add("				" + annotation.name() + "Bytes = new byte[0];");
						classBody.add("			}");
						byteJoiner.add(annotation.name() + "Bytes.length");
					} else {
						if (!MessageLite.class.isAssignableFrom(parameterType)) {
							throw new Exception("unknown type");
						}

						byteSize += 4;
						classBody.add("			byte[] " + annotation.name() + "Bytes = " + annotation.name() + ".toByteArray();");
						byteJoiner.add(annotation.name() + "Bytes.length");
					}
				}
				StringJoiner paramJoiner = new StringJoiner(" + ");
				if (byteSize > 0) {
					paramJoiner.add(String.valueOf(byteSize));
				}
				if (byteJoiner.toString().length() > 0) {
					paramJoiner.add(byteJoiner.toString());
				}

				classBody.add("			int bufferCursor = 0;");
				classBody.add("			byte[] buffer = new byte[" + paramJoiner + "];");

				classBody.add("			// write message id " + messageId);
				classBody.add("			buffer[bufferCursor++] = " + (byte) (messageId >> 24) + ";");
				classBody.add("			buffer[bufferCursor++] = " + (byte) (messageId >> 16) + ";");
				classBody.add("			buffer[bufferCursor++] = " + (byte) (messageId >> 8) + ";");
				classBody.add("			buffer[bufferCursor++] = " + (byte) (messageId >> 0) + ";");

				if (method.getParameters().length > 0) {
					classBody.add("			// write message args");
				}

				for (int j = 0; j < method.getParameters().length; j++) {
					java.lang.reflect.Parameter parameter = method.getParameters()[j];
					if (!parameter.isAnnotationPresent(MessageParam.class)) {
						continue;
					}

					MessageParam annotation = parameter.getAnnotation(MessageParam.class);
					Class<?> parameterType = method.getParameterTypes()[j];
					if (byte.class.equals(parameterType) || Byte.class.equals(parameterType)) {
						classBody.add("			buffer[bufferCursor++] = " + parameter.getAnnotation(MessageParam.class).name() + ";");
					} else if (boolean.class.equals(parameterType) || Boolean.class.equals(parameterType)) {
						classBody.add("			buffer[bufferCursor++] = " + parameter.getAnnotation(MessageParam.class).name() + "? 1 : 0;");
					} else if (short.class.equals(parameterType) || Short.class.equals(parameterType)) {
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + " >> 8);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + " >> 0);");
					} else if (int.class.equals(parameterType) || Integer.class.equals(parameterType)) {
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + " >> 24);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + " >> 16);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + " >> 8);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + " >> 0);");
					} else if (float.class.equals(parameterType) || Float.class.equals(parameterType)) {
						classBody.add("			buffer[bufferCursor++] = (byte) (" + annotation.name() + "Bytes >> 24);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + annotation.name() + "Bytes >> 16);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + annotation.name() + "Bytes >> 8);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + annotation.name() + "Bytes >> 0);");
					} else if (double.class.equals(parameterType) || Double.class.equals(parameterType)) {
						classBody.add("			buffer[bufferCursor++] = (byte) (" + annotation.name() + "Bytes >> 56);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + annotation.name() + "Bytes >> 48);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + annotation.name() + "Bytes >> 40);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + annotation.name() + "Bytes >> 32);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + annotation.name() + "Bytes >> 24);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + annotation.name() + "Bytes >> 16);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + annotation.name() + "Bytes >> 8);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + annotation.name() + "Bytes >> 0);");
					} else if (long.class.equals(parameterType) || Long.class.equals(parameterType)) {
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + " >> 56);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + " >> 48);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + " >> 40);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + " >> 32);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + " >> 24);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + " >> 16);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + " >> 8);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + " >> 0);");
					} else if (String.class.equals(parameterType)) {
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + "Bytes.length >> 24);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + "Bytes.length >> 16);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + "Bytes.length >> 8);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + "Bytes.length >> 0);");

						classBody.add("			System.arraycopy(" + parameter.getAnnotation(MessageParam.class).name() + "Bytes, 0, buffer, bufferCursor, " + parameter.getAnnotation(MessageParam.class).name()
								+ "Bytes.length);");
						classBody.add("			bufferCursor += " + parameter.getAnnotation(MessageParam.class).name() + "Bytes.length;");
					} else {
						if (!MessageLite.class.isAssignableFrom(parameterType)) {
							throw new Error("unknown type");
						}

						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + "Bytes.length >> 24);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + "Bytes.length >> 16);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + "Bytes.length >> 8);");
						classBody.add("			buffer[bufferCursor++] = (byte) (" + parameter.getAnnotation(MessageParam.class).name() + "Bytes.length >> 0);");
						classBody.add("			System.arraycopy(" + parameter.getAnnotation(MessageParam.class).name() + "Bytes, 0, buffer, bufferCursor, " + parameter.getAnnotation(MessageParam.class).name()
								+ "Bytes.length);");
						classBody.add("			bufferCursor += " + parameter.getAnnotation(MessageParam.class).name() + "Bytes.length;");
					}

					serverParamFullCodes.add("final " + parameterType.getName() + " " + parameter.getAnnotation(MessageParam.class).name());
				}

				StringJoiner serverParams = new StringJoiner(", ");
				StringJoiner serverParamNames = new StringJoiner(", ", ", ", "");
				serverParamNames.setEmptyValue("");
				for (int j = 0; j < method.getParameters().length; j++) {
					java.lang.reflect.Parameter parameter = method.getParameters()[j];
					if (!parameter.isAnnotationPresent(MessageParam.class)) {
						continue;
					}

					serverParams.add(parameter.getAnnotation(MessageParam.class).name() + "={}");
					serverParamNames.add(parameter.getAnnotation(MessageParam.class).name());
				}
				classBody.add("			logger.debug(\"*** encode message name={}." + "{}(" + serverParams + ") id={} size={} ***\", \"" + method.getDeclaringClass().getSimpleName() + "\", \"" + method.getName()
						+ "\"" + serverParamNames + ", " + messageId + ", buffer.length);");

				classBody.add("			return buffer;");
				classBody.add("		}");

			}
			if (classBody.length() > 0) {
				code.add("	static public final class " + messageClazz.getSimpleName() + "Encoder {");
				code.add("		private final Logger logger = LoggerFactory.getLogger(" + messageClazz.getSimpleName() + "Encoder.class);");
				code.add(classBody.toString());
				code.add("	}");
			}

		}
		code.add("");

		for (Iterator<Class<?>> iter = encodeClazzes.iterator(); iter.hasNext();) {
			Class<?> messageClazz = iter.next();
			code.add("	public final " + messageClazz.getSimpleName() + "Encoder " + GStringUtil.lowerFirstChar(messageClazz.getSimpleName()) + " = new " + messageClazz.getSimpleName() + "Encoder();");

		}

		code.add("}");

		File exportJavaCodePath = new File(this.javaPath.getPath() + File.separator + pkgName.replace(".", "/"));

		File file = new File(exportJavaCodePath, clazzName + ".java");
		FileUtils.write(file, code.toString(), "utf-8");

		getLog().info("export " + file.getPath());
	}

	private File exportJavaDecoder(Collection<Class<?>> classes, List<Method> serviceMethods, String pkgName) throws IOException {
		String clazzName = "Decoder";

		StringJoiner code = new StringJoiner("\n");
		code.add("package " + pkgName + ";");
		code.add("");
		code.add("import org.slf4j.Logger;");
		code.add("import org.slf4j.LoggerFactory;");
		code.add("");
		code.add("");
		code.add("/**");
		code.add(" * Don't modify manually");
		code.add(" *");
		code.add(" * @generated by tool");
		code.add(" * @create on " + new SimpleDateFormat("YYYY-MM-dd").format(new Date()) + "");
		code.add("*/");
		code.add("public class " + clazzName + "<T> {");
		code.add("	static Logger logger = LoggerFactory.getLogger(" + clazzName + ".class);");
		code.add("");
		for (Iterator<Class<?>> iter = classes.iterator(); iter.hasNext();) {
			Class<?> messageClazz = iter.next();
			code.add("	public " + messageClazz.getName() + "<T> " + GStringUtil.lowerFirstChar(messageClazz.getSimpleName()) + ";");
		}

		code.add("");
		code.add("	public void decode(T session, io.netty.buffer.ByteBuf buf) throws Exception {");
		code.add("		int id = buf.readInt();");
		code.add("		switch (id) {");
		for (int serviceId = 0; serviceId < serviceMethods.size(); serviceId++) {
			Method method = serviceMethods.get(serviceId);
			code.add("			case " + serviceId + ":");
			StringJoiner logPlaceholders = new StringJoiner(", ");
			StringJoiner callArgs = new StringJoiner(", ");
			callArgs.setEmptyValue("");
			callArgs.add("session");
			StringJoiner logArgs = new StringJoiner(", ", ", ", "");
			logArgs.setEmptyValue("");
			for (int j = 0; j < method.getParameters().length; j++) {
				java.lang.reflect.Parameter param = method.getParameters()[j];
				if (!param.isAnnotationPresent(MessageParam.class)) {
					continue;
				}
				Class<?> parameterType = param.getType();
				logPlaceholders.add("{}");
				callArgs.add("p" + serviceId + "_" + j);
				logArgs.add("p" + serviceId + "_" + j);
				if (byte.class.equals(parameterType) || Byte.class.equals(parameterType)) {
					code.add("				byte p" + serviceId + "_" + j + " = buf.readByte();");
				} else if (int.class.equals(parameterType) || Integer.class.equals(parameterType)) {
					code.add("				int p" + serviceId + "_" + j + " = buf.readInt();");
				} else if (short.class.equals(parameterType) || Short.class.equals(parameterType)) {
					code.add("				short p" + serviceId + "_" + j + " = buf.readShort();");
				} else if (float.class.equals(parameterType) || Float.class.equals(parameterType)) {
					code.add("				float p" + serviceId + "_" + j + " = buf.readFloat();");
				} else if (double.class.equals(parameterType) || Double.class.equals(parameterType)) {
					code.add("				double p" + serviceId + "_" + j + " = buf.readDouble();");
				} else if (long.class.equals(parameterType) || Long.class.equals(parameterType)) {
					code.add("				long p" + serviceId + "_" + j + " = buf.readLong();");
				} else if (String.class.equals(parameterType)) {
					code.add("				String p" + serviceId + "_" + j + " = readUtf8(buf);");
				} else if (boolean.class.equals(parameterType) || Boolean.class.equals(parameterType)) {
					code.add("				boolean p" + serviceId + "_" + j + " = buf.readBoolean();");
				} else if (MessageLite.class.isAssignableFrom(parameterType)) {
					code.add("				" + parameterType.getName().replace("$", ".") + " p" + serviceId + "_" + j + " = " + parameterType.getName().replace("$", ".") + ".parseFrom(readProtoBytes(buf));");
				} else {
					throw new Error("unknown type");
				}
			}
			code.add("				logger.debug(\"decode service " + method.getDeclaringClass().getSimpleName() + "." + method.getName() + "(" + logPlaceholders + ")\"" + logArgs + ");");
			code.add("				if (this." + GStringUtil.lowerFirstChar(method.getDeclaringClass().getSimpleName()) + " != null)");
			code.add("					this." + GStringUtil.lowerFirstChar(method.getDeclaringClass().getSimpleName()) + "." + method.getName() + "(" + callArgs + ");");
			code.add("				else");
			code.add("					logger.warn(\"" + GStringUtil.lowerFirstChar(method.getDeclaringClass().getSimpleName()) + " is missing.\");");
			code.add("				break;");
		}
		code.add("		}");
		code.add("	}");
		code.add("");
		code.add("	String readUtf8(io.netty.buffer.ByteBuf buf) {");
		code.add("		int length = buf.readInt();");
		code.add("		String content = buf.toString(buf.readerIndex(), length, io.netty.util.CharsetUtil.UTF_8);");
		code.add("		buf.readerIndex(buf.readerIndex() + length);");
		code.add("		return content;");
		code.add("	}");
		code.add("");
		code.add("	byte[] readProtoBytes(io.netty.buffer.ByteBuf buf) {");
		code.add("		int length = buf.readInt();");
		code.add("		byte[] bytes = new byte[length];");
		code.add("		buf.getBytes(buf.readerIndex(), bytes, 0, length);");
		code.add("		return bytes;");
		code.add("	}");
		code.add("}");

		File exportJavaCodePath = new File(this.javaPath.getPath() + File.separator + pkgName.replace(".", "/"));

		File file = new File(exportJavaCodePath, clazzName + ".java");
		FileUtils.write(file, code.toString(), "utf-8");

		getLog().info("export " + file.getPath());
		return exportJavaCodePath;
	}

	public static void main(String[] args) {
		ByteBuffer buffer = ByteBuffer.allocate(32 * 4);
		for (int i = 0; i < 32; i++) {
			buffer.putInt(4);

		}
		System.out.println(buffer.array());
	}
}
