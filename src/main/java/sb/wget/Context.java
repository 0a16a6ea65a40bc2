/*
 * Holds the program's global settings as static state and chooses the output file for a download.
 * WGet.main sets homeDir, then go calls loadSettings. loadSettings copies the "settings" resource
 * bundle into a private Properties table and derives the proxy fields that WebContext reads.
 * getIteratedFile uses an iteration mode to decide whether an existing target is skipped,
 * overwritten or replaced by a numbered name.
 */
package sb.wget;

import java.io.File;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import olivamail.core.common.ComUtils;

/**
 * An application context
 */

public class Context {
	
	/**
	 * Programme home directory. Based on its location. 
	 */
	public static String homeDir = null;
	
	/**
	 * Programme temp directory.
	 */
	public static String tempDir = null;

	/**
	 * Programme output directory (folder). Used for the users output (exported) files. 
	 */
	public static String outDir = null;

	/**
	 * My name
	 */
	public static String myName = "SBWGet";

	/**
	 * My package path
	 */
	public static final String myPackagePath = "/sb/wget/"; //$NON-NLS-1$
	
	/**
	 * Internal settings
	 */
	private static Properties settings = new Properties();

	/**
	 * Configuration settings file
	 */
	public static File getSettingsFile() { return new File(homeDir + "conf/settings.properties"); }
	
	/**
	 * Modes for getIteratedFile: ITERATE_YES searches for a free numbered name, ITERATE_SKIP
	 * yields null, and ITERATE_OVERWRITE returns the existing file; any other value is handled
	 * like ITERATE_YES.
	 */
	public static final int ITERATE_YES = 0;
	public static final int ITERATE_SKIP = 1;
	public static final int ITERATE_OVERWRITE = 2;
			
	/**
	 * Extractor class name
	 */
	public static String extractorClass = null;
	
	public static boolean useProxy = false;
	
	/**
	 * Filled by loadSettings only when useProxy is true, otherwise left null; the port stays a
	 * string and is parsed by the HTTP download path.
	 */
	public static String proxyHost = null;
	public static String proxyPort = null;
	public static String proxyUsername = null;
	public static String proxyPassword = null;
	
	/**
	 * Load settings
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	public static void loadSettings() throws Exception {
		
		// Load resource bundle
		ResourceBundle bundle = null;
		
		try {
			bundle = ResourceBundle.getBundle("settings", Locale.US); //$NON-NLS-1$
		} catch (MissingResourceException mre) {
			// Without the bundle, settings stay empty and useProxy keeps its prior value, and the
			// caller sees a normal return rather than an exception.
			mre.printStackTrace();
			return;
		}
			
		// Fill up settings
	    for (Enumeration e=bundle.getKeys(); e.hasMoreElements(); ) {
	    	String key = (String)e.nextElement();
	    	
	    	String value = ComUtils.getStringInternals(bundle.getString(key), "utf-8");
	    	
	       	settings.setProperty(key, value);
	    }
	    
	    useProxy = ComUtils.parseBoolean(getProperty("sb.wget.use_proxy"), false);
	    
	    if(useProxy){
	    	System.out.println("Using proxy...");
		    proxyHost = getProperty("sb.wget.proxy_host");
		    proxyPort = getProperty("sb.wget.proxy_port");
		    proxyUsername = getProperty("sb.wget.proxy_username");
		    proxyPassword = getProperty("sb.wget.proxy_password");
	    }
	}

	/**
	 * Returns null for a key absent from the loaded settings, including before loadSettings has
	 * run.
	 */
	public static String getProperty(String name) {
		return settings.getProperty(name);
	}

	/**
	 * Returns target itself when it does not exist. With ITERATE_YES an existing "a.txt" becomes
	 * "a-1.txt", or "a-2.txt" if that also exists, counting up in the same parent folder; a name
	 * without a dot, such as "README", becomes "README-1".
	 */
	public static File getIteratedFile(File target, int iterMode) throws Exception {

		if(target.exists()) {

			if(iterMode == ITERATE_SKIP) {
				System.out.print("File already exists, skipping...");
				return null;
			} else if(iterMode == ITERATE_OVERWRITE) {
				System.out.print("File already exists, overwriting...");
				return target;
			}
			
			String fname = target.getName();
			String ext = "";
			String baseName = fname;

			// split filename and its extension
			int dotIdx = fname.lastIndexOf('.');
			// Only the last dot splits the name, so "x.tar.gz" keeps ".gz" as its extension and
			// gives "x.tar-1.gz".
			if(dotIdx != -1) {
				ext = fname.substring(dotIdx);
				baseName = fname.substring(0, dotIdx);
			}
			
			int count = 0;
			while(target.exists()) {
				count++;
				String newName = baseName + "-" + count + ext;
				target = new File(target.getParent(), newName);
			}

		}
		
		return target;
	}
	
}
