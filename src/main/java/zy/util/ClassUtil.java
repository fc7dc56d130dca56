package zy.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ClassUtil {

	/**
	 * Loads every class file under folder, read recursively, through loader; pkg is the package of
	 * folder ("" for a classpath root).
	 */
	public static List<Class<?>> findClasses(ClassLoader loader, File folder, String pkg) throws ClassNotFoundException {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		File[] files = folder.listFiles();
		if (files == null) {
			return classes;
		}
		String prefix = pkg.isEmpty() ? "" : pkg + ".";
		for (File file : files) {
			if (file.isDirectory()) {
				classes.addAll(findClasses(loader, file, prefix + file.getName()));
			} else if (file.getName().endsWith(".class")) {
				String name = file.getName().substring(0, file.getName().length() - ".class".length());
				classes.add(Class.forName(prefix + name, false, loader));
			}
		}
		return classes;
	}

	/**
	 * True when clazz is superClazz, or extends or implements it.
	 */
	public static boolean isSubClazz(Class<?> clazz, Class<?> superClazz) {
		return superClazz.isAssignableFrom(clazz);
	}
}
