package sb.wget;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Adds folders and jars to the system class loader at run time
 */

public class ClassPathHacker {

	/**
	 * Adds a folder or a jar to the system class path. Up to Java 8 the system class loader is a
	 * URLClassLoader. From Java 9 on it is the JDK's AppClassLoader, reachable through the
	 * manifest's "Add-Opens: java.base/jdk.internal.loader".
	 */
	public static void addFile(String path) throws Exception {
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		Method method;
		Object arg = path;
		if (loader instanceof URLClassLoader) {
			method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			arg = new File(path).toURI().toURL();
		} else {
			method = loader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
		}
		method.setAccessible(true);
		method.invoke(loader, arg);
	}
}
