package com.belnolix.android.androlog.reporter;

/***
 * Reporter factory
 */
public class ReporterFactory {
	/**
	 * Load a class
	 * 
	 * @param className
	 *            the class name
	 * @return the class object
	 * @throws java.lang.ClassNotFoundException
	 *             if class loading failed
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static Class<Reporter> load(String className) throws ClassNotFoundException {

		// Try this library's own loader first, then the thread context loader, which may see
		// application classes.
		ClassLoader classLoader = Reporter.class.getClassLoader();
		Class<?> loadedClass;
		try {
			loadedClass = classLoader.loadClass(className);
		} catch (ClassNotFoundException e) {
			loadedClass = Thread.currentThread().getContextClassLoader().loadClass(className);
		}
		// Unchecked cast: a class that does not implement Reporter fails later, in newInstance.
		return (Class<Reporter>) loadedClass;
	}

	/**
	 * Return a new instance of a Reporter
	 * 
	 * @param className
	 *            the compleated class name
	 * @return a Repoter instance
	 */
	public static Reporter newInstance(String className) {

		// Needs an accessible no-argument constructor; any failure becomes a RuntimeException.
		try {
			return load(className).newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Cannot load class " + className);
		}
	}

}
