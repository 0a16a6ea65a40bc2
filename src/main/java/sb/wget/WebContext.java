/*
 * Downloads one URL to a local folder over FTP or HTTP, chosen by the scheme before "://". Both
 * paths name the local file after the last path segment and pass it through
 * Context.getIteratedFile, which may return null to skip the download. Proxy settings come from
 * Context: the FTP path sets JVM-wide SOCKS properties and a default Authenticator, and the HTTP
 * path configures one shared HttpClient. The download methods are static synchronized, so they run
 * one at a time.
 */
package sb.wget;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.List;

import olivamail.core.common.IOUtils;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * 
 * Web context class
 *
 */

public class WebContext {
	
	/**
	 * Created on the first HTTP download and reused afterwards; proxy settings are applied only at
	 * creation, so later changes to Context's proxy fields do not reach it.
	 */
	private static HttpClient client = null;

	/**
	 * Starts extraction
	 * @throws Exception 
	 */
	public static synchronized void startExtraction() throws Exception {        
	}

	/**
	 * filename is the server path with its leading slash, such as "/pub/a.zip", and the local file
	 * is named after its last segment, "a.zip".
	 */
	public static synchronized File getCtntFtp(String ftpServer, String filename, String fldName, int iterMode) throws Exception {

		int idx = filename.lastIndexOf('/');
		
		String locFileName = filename;
		if(idx != -1) {
			locFileName = filename.substring(idx + 1);
		}
		
		File file = new File(fldName + File.separator + locFileName); 
		file = Context.getIteratedFile(file, iterMode);
		
		FTPClient ftp = null;

		// A null file means the target exists and the mode is skip, so no connection is made and
		// null is returned.
		if(file != null) {
			try {
				
				// proxy config
				if(Context.useProxy) {
					// These properties and the default Authenticator apply to the whole JVM and
					// stay set after this call; the Authenticator reads Context's username and
					// password when it is asked, not now.
					System.getProperties().setProperty("java.net.useSystemProxies", "true");
					System.setProperty("socksProxySet", "true"); 
					System.setProperty("socksProxyHost", Context.proxyHost);
	            	System.setProperty("socksProxyPort", Context.proxyPort);
	            	
	            	// Set the authenticator for the proxy
	            	Authenticator.setDefault(new Authenticator() {
	            		@Override
	    	    		protected PasswordAuthentication getPasswordAuthentication() {
	            			return new PasswordAuthentication(Context.proxyUsername, Context.proxyPassword.toCharArray());
	    	        	}
	            	});
				}
				
		        ftp = new FTPClient();
		
		        // FTP address is the host from the URL
		        InetAddress ia = InetAddress.getByName(ftpServer);
		
		        // connect to FTP server
		        ftp.connect(ia);
		
		        // Use anonymous login with no password.
		        if (!ftp.login("anonymous", "")) {
		        	throw new IOException(ftp.getReplyString());
		        }
		        ftp.setFileType(FTP.BINARY_FILE_TYPE);
		        ftp.enterLocalPassiveMode();
		
		        // Retrieve the file from the FTP server
		        InputStream is = ftp.retrieveFileStream(filename);
		        // A null stream means the server refused the transfer, and its reply text becomes
		        // the exception message.
		        if (is == null) {
		        	throw new IOException(ftp.getReplyString());
		        }
		        
		        IOUtils.writeFile(is, file);
		
		        ftp.disconnect();
		        
			} catch (Exception exc) {
				
				// disconnect from FTP server
				try {
					// Disconnecting is best-effort here; its own failure is only printed, so the
					// caller receives the original exception.
					if (ftp != null) ftp.disconnect();
				} catch (Exception excIgnore) {
					excIgnore.printStackTrace();
				}
				
				throw exc;
			}
		}
		
		return file;
	}
	
	public static synchronized File getCtnt(String strUrl, String fldName, int iterMode) throws Exception {

		String proto = "http";
		
		// Only an "ftp" scheme, in any case, takes the FTP path; a URL with another scheme or
		// without "://" goes to HTTP unchanged.
		int slslIdx = strUrl.indexOf("://");
		
		if(slslIdx != -1) {
			proto = strUrl.substring(0, slslIdx);

			// Check if FTP
			if(proto.equalsIgnoreCase("ftp")) {
				strUrl = strUrl.substring(slslIdx + 3);

				String ftpServer = strUrl;
				String filename = "";

				int idx = strUrl.indexOf('/');
				
				if(idx != -1) {
					ftpServer = strUrl.substring(0, idx);
					filename = strUrl.substring(idx);
				}
				
				return getCtntFtp(ftpServer, filename, fldName, iterMode);
			}
		}
		
		return getCtntHttp(strUrl, fldName, iterMode);
	}
	
	public static synchronized File getCtntHttp(String strUrl, String fldName, int iterMode) throws Exception {

		String url = getEncodedString(strUrl);
		
		GetMethod method = null;

		try{

			// The logging properties are set before the first client is built, so httpclient logs
			// at error level through SimpleLog.
			if (client == null) {

				System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");

				System.setProperty( "org.apache.commons.logging.simplelog.showdatetime", "true");

				System.setProperty( "org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", "error");				
				
				// Create an instance of HttpClient.
	            client = new HttpClient();
	    
	            if(Context.useProxy) {

	            	// proxyPort must be numeric. Otherwise NumberFormatException is thrown here
	            	// (and again for the AuthScope below).
	            	client.getHostConfiguration().setProxy(Context.proxyHost, Integer.parseInt(Context.proxyPort));
	            	
	            	// Digest is tried before Basic when the proxy asks for authentication.
	            	List<String> authPrefs = new ArrayList<String>(2);
	            	authPrefs.add("Digest");
	            	authPrefs.add("Basic");
	            	
	            	client.getParams().setParameter("http.auth.scheme-priority", authPrefs);
	            	
	            	Credentials creds = new UsernamePasswordCredentials(Context.proxyUsername, Context.proxyPassword);
	            	client.getState().setProxyCredentials(new AuthScope(Context.proxyHost, Integer.parseInt(Context.proxyPort)), creds);
	            	
	            }
			}
			
	        method = new GetMethod(url);
	
	        method.setFollowRedirects(true);

	        int statusCode = client.executeMethod(method);
	        
	        // An error status fails the download, and its page is not saved.
	        if (statusCode >= HttpStatus.SC_BAD_REQUEST) {
	        	throw new HttpException(method.getStatusLine().toString());
	        }
	        
	        File file = null;
	        
	        // Any status below 400 other than -1 has its body saved to the file.
	        if (statusCode != -1) {
	        	
	        	// The local name is the last segment of the request URI; a null or empty one
	        	// becomes noname.bin.
	        	String name = method.getURI().getName();
	        	
	            if (name == null) {
	                name = "";
	            } 
	        	
	        	if(name.equals("")) {
	        		name = "noname.bin";
	        	}
	        	
	        	file = new File(fldName + File.separator + name); 
	        	file = Context.getIteratedFile(file, iterMode);
	        	
	        	// When the file is skipped the body is never read, and the connection is still
	        	// released below.
	        	if(file != null) {

	        		InputStream is = method.getResponseBodyAsStream();

	        		IOUtils.writeFile(is, file);
	        		
	        	}
	        }
	 		
	        method.releaseConnection();
	        return file;
	        
	    } catch (Exception e) {
	    	
			if (method != null) {
				method.releaseConnection();
			}
			
	    	// A message containing "nvalid uri" matches both "Invalid uri" and "invalid uri"; such
	    	// a failure is printed and reported as a null result instead of an exception.
	    	if(e.getMessage() != null && e.getMessage().indexOf("nvalid uri") != -1) {
	    		e.printStackTrace();
	    		return null;
	    	}
	    	
			throw e;
	      }  
	}
	
	/**
	 * Each space becomes "%20". Other characters, including "%" and "+", are copied unchanged.
	 */
	public static String getEncodedString(String source) {
		
		char[] cArray = source.trim().toCharArray();
		StringBuffer st = new StringBuffer();
		for (int i = 0; i < cArray.length; i++) {
			int intVal = (byte) cArray[i];
			if (cArray[i] == ' ') {
				st.append("%20");
			} else {
				// Cyrillic letters are percent-encoded
				if (((cArray[i] >= '\u0410') && (cArray[i] <= '\u044f'))) {
					// Traced: U+0410 has low byte 0x10, and 176 + 16 = 192 gives "%c0"; U+044F has
					// low byte 0x4f, and 176 + 79 = 255 gives "%ff".
					st.append("%").append(Integer.toHexString(176 + intVal).toLowerCase());
				} else {
					st.append(cArray[i]);
				}
			}
		}
		
		return st.toString();
	}
}
