/*
 * Calls WebContext.getCtnt directly against local HTTP and FTP servers and checks the name and
 * contents of each saved file, as well as the string encoding used for URLs. WGetIT shares
 * startFtpServer and FTP_BYTES to check its own FTP download.
 */
package sb.wget;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.commons.httpclient.HttpException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.sun.net.httpserver.HttpServer;

public class WebContextTest {

	@TempDir
	File dir;

	@Test
	public void httpNamesFileAfterRedirectOrNonameAndFailsOnErrorStatus() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler sends the request path back as the body, so each saved file shows which path
		// was fetched in the end.
		server.createContext("/", ex -> {
			byte[] body = ex.getRequestURI().getPath().getBytes("UTF-8");
			if (ex.getRequestURI().getPath().equals("/old")) {
				ex.getResponseHeaders().add("Location", "/dir/b.txt");
				ex.sendResponseHeaders(302, -1);
			} else {
				ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing.txt") ? 404 : 200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
			}
			ex.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// /old answers 302 to /dir/b.txt, and the file is named after the redirect target
			// rather than the requested path.
			File b = WebContext.getCtnt(base + "/old", dir.getPath(), Context.ITERATE_SKIP);
			assertEquals(new File(dir, "b.txt"), b);
			assertEquals("/dir/b.txt", new String(Files.readAllBytes(b.toPath()), "UTF-8"));

			// A URL whose path has no file name is saved as noname.bin.
			File noname = WebContext.getCtnt(base + "/", dir.getPath(), Context.ITERATE_SKIP);
			assertEquals(new File(dir, "noname.bin"), noname);
			assertEquals("/", new String(Files.readAllBytes(noname.toPath()), "UTF-8"));

			// A 404 status raises HttpException and leaves no file behind.
			assertThrows(HttpException.class, () -> WebContext.getCtnt(base + "/missing.txt", dir.getPath(), Context.ITERATE_SKIP));
			assertFalse(new File(dir, "missing.txt").exists());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void ftpKeepsTheFilesBytes() throws Exception {
		FakeFtpServer server = startFtpServer("/pub/b.bin");
		try {
			File b = WebContext.getCtnt("ftp://localhost/pub/b.bin", dir.getPath(), Context.ITERATE_SKIP);
			assertEquals(new File(dir, "b.bin"), b);
			assertArrayEquals(FTP_BYTES, Files.readAllBytes(b.toPath()));
		} finally {
			server.stop();
		}
	}

	/**
	 * The download is compared byte for byte against these bytes, so any change made during
	 * transfer fails the test.
	 */
	static final byte[] FTP_BYTES = { 1, 13, 10, 2, 10, 3 };

	/** An anonymous FTP server on port 21 holding FTP_BYTES at path. */
	static FakeFtpServer startFtpServer(String path) {
		FakeFtpServer server = new FakeFtpServer();
		// Port 21 is fixed because the test URLs carry no port, and WGetIT expects its SOCKS proxy
		// to see a connection to 21.
		server.setServerControlPort(21);
		// The anonymous account logs in without a password and has / as its home.
		UserAccount anonymous = new UserAccount("anonymous", null, "/");
		anonymous.setPasswordRequiredForLogin(false);
		server.addUserAccount(anonymous);
		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		FileEntry entry = new FileEntry(path);
		entry.setContents(FTP_BYTES);
		fs.add(entry);
		server.setFileSystem(fs);
		server.start();
		return server;
	}

	@Test
	public void encodedString() {
		// Blanks at both ends are dropped, and each inner blank becomes %20.
		assertEquals("a%20%20b%20c.txt", WebContext.getEncodedString(" a  b c.txt "));
		// Six characters give six lower-case escapes, one byte each.
		assertEquals("%c0%d0%df%e0%f0%ff", WebContext.getEncodedString("\u0410\u0420\u042f\u0430\u0440\u044f"));
		// Percent, plus, question mark and equals are left as they are.
		assertEquals("50%+x?q=1", WebContext.getEncodedString("50%+x?q=1"));
	}
}
