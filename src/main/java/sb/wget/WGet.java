/*
 * Command-line entry point that downloads one URL into a folder. main rejects Java versions below
 * 1.4 and wrong argument counts, and works out the home directory from where WGet.class was
 * loaded. It then puts conf and the jars in lib on the classpath and calls go. go loads settings,
 * prepares the destination folder, maps the optional flag to an iteration mode and hands off to
 * WebContext.getCtnt. It exits with 0 on success, 1 on a setup problem and 2 when the download
 * throws.
 */
package sb.wget;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.MissingResourceException;

/**
 * 
 * Main application class
 *
 */

public class WGet {
	
	public static void main(String[] args) {

	     // check java version. Must be at least 1.4 for this library.
	     boolean lowVer = false;
	     // Worked cases: "1.8.0_292" gives major 1 and minor 8 and passes; "17" has no dot, so
	     // minor stays "-1" while major 17 passes; a part that fails to parse clears lowVer, so
	     // the program continues.
	     String javaVer = System.getProperty("java.version");
	     if (javaVer != null) {

	    	 int dotIdx = javaVer.indexOf('.');
	    	 int secondDotIdx = -1;
		     String majorVer = javaVer;
		     String minorVer = "-1";

		     if (dotIdx != -1) {

		    	 majorVer = javaVer.substring(0, dotIdx);

		    	 secondDotIdx = javaVer.indexOf('.', dotIdx + 1);
			     if (secondDotIdx != -1) {
			    	 minorVer = javaVer.substring(dotIdx + 1, secondDotIdx);
			     }
		     }

		     int major = -1, minor = -1;

		     lowVer = true;
		     try {
		    	 major = Integer.parseInt(majorVer);
		    	 minor = Integer.parseInt(minorVer);
		     } catch (Exception exc) {
		         lowVer = false;
		    	 exc.printStackTrace();
		     }

		     if (lowVer && ((major > 1) || ((major == 1) && (minor >= 4)))) {
		    	 lowVer = false;
		     }
	     }
	     
	     if (lowVer) {
	    	 String verMismatch = Context.myName + ": " +  "Java version 1.4 or higher is required. But current is " + System.getProperty("java.version");
	         System.out.println(verMismatch);
	         System.exit(1);
	     }
	     
		if(args.length < 2 || args.length > 3) {
			System.out.println("Usage java -jar sb-wget.jar <URL> <dest-folder> [ -overwrite | -iterate ]");
			System.exit(1);
		}

		WGet wget = new WGet();
		
		// The home directory is cut from this class's own resource URL. For a jar, getFile gives
		// "file:/app/lib/sb-wget.jar!/sb/wget/WGet.class". The steps below drop "file:",
		// everything from '!', the jar name and a trailing "lib" folder, leaving "/app".
		URL url = wget.getClass().getResource(Context.myPackagePath + wget.getClass().getSimpleName() + ".class");
    	if (url == null) {
    		System.out.println(Context.myName + ": " + "Cannot get the URL for the class: " + Context.myPackagePath + wget.getClass().getSimpleName() + ".class");
    		System.exit(1);
    	}
    	
    	String homeDir = url.getFile();
	    
    	if (homeDir.startsWith("file:")) {
    		homeDir = homeDir.substring(5);
    	}
    	
    	int idx = homeDir.indexOf('!');
    	if (idx != -1) {
    		homeDir = homeDir.substring(0, idx);
    	}
    	
    	idx = homeDir.lastIndexOf('/');
    	
    	if (idx != -1) {
    		homeDir = homeDir.substring(0, idx);
    	}
    	
    	idx = homeDir.lastIndexOf('/');
    	
    	if ((idx != -1) && (homeDir.substring(idx+1).toLowerCase().equals("lib"))) {
    		homeDir = homeDir.substring(0, idx);
    	}
    	
	    // Only "%20" is turned back into a space; other percent escapes in the path are left as
	    // they are.
	    homeDir = homeDir.replaceAll("%20", " ");
	     
    	Context.homeDir = homeDir + "/";
    	
    	System.out.println(Context.myName + ": " + "Assuming " + Context.myName + " home dir is: " + homeDir);
	    
	    // A failure while adding classpath entries is printed and ignored, and go still runs.
	    try {

	    	// Add the conf directory and the lib jars to the classpath
	    	ClassPathHacker.addFile(Context.homeDir + "conf");
	    	
	    	File libDir = new File(Context.homeDir + "lib/");
	    	
	    	if (libDir.exists()) {

	    		File[] jars = libDir.listFiles(
	    			    new FilenameFilter() {
		    			      public boolean accept(File dir, String name) {
		    			          // Accepts a name when its first ".jar", compared
		    			          // case-insensitively, starts four characters before its end, and
		    			          // leaves out the program's own sb-wget.jar.
		    			          if ((name.toLowerCase().indexOf(".jar") == (name.length() - 4)) &&
		    			        		  !name.equalsIgnoreCase("sb-wget.jar"))
		    					 {
		    			            return true;
		    			          }
		    			          return false;
		    			        }
	    			    }
	    			);
		    	
	    		for (int i = 0; i < jars.length; i++) {
	    			ClassPathHacker.addFile(Context.homeDir + "lib/" + jars[i].getName());
	    		}
	    	}

	    } catch (Exception e) {
			e.printStackTrace();
	    }
	    
	    wget.go(args);
	}

	public void go(String[] args) {

		// Read configs
		try {
			Context.loadSettings();
		} catch (MissingResourceException mre) {
			mre.printStackTrace();
			System.exit(1);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		
		File fld = new File(args[1]);
		
		if(fld.exists()) {
			
			if(!fld.isDirectory()) {
				System.out.println("Second argument should be a directory");
				System.exit(1);
			}

		} else {
			// mkdirs creates every missing path level, and its result is not checked.
			fld.mkdirs();
		}
		
		int retCode = 0;
		
		// Without a third argument, or with one other than -overwrite or -iterate, existing files
		// are skipped.
		int iterMode = Context.ITERATE_SKIP;
		if(args.length == 3) {
			if(args[2].equalsIgnoreCase("-overwrite")) 
				iterMode = Context.ITERATE_OVERWRITE;
			else if(args[2].equalsIgnoreCase("-iterate")) 
				iterMode = Context.ITERATE_YES;
		}
		
		try {
			// A null result, as when the file is skipped, still ends with exit code 0.
			WebContext.getCtnt(args[0], fld.getPath(), iterMode);
		} catch (Exception exc) {
			exc.printStackTrace();

			retCode = 2;
		}

		System.exit(retCode);
	}
}
