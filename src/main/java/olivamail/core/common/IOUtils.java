package olivamail.core.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Common I/O utilities
 */

public class IOUtils {

	/**
	 * Writes the whole stream into the file and closes both.
	 */
	public static void writeFile(InputStream in, File file) throws IOException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1; ) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
