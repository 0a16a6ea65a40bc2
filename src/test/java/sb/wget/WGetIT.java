/*
 * Starts the packaged program in a separate JVM with a settings file that names a proxy, then
 * checks its exit code, console output and saved files. HTTP goes through a JDK HttpServer that
 * acts as a forwarding proxy and demands Basic credentials. FTP goes through a small SOCKS5 server
 * that logs the credentials and target port of each connection. Each test gets its own temporary
 * home, where run copies the built jars and writes the settings.
 */
package sb.wget;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the packaged program as a user does, from a copy of target/sb-wget.
 */
public class WGetIT {

	@TempDir
	File home;

	String proxyAuthorization;

	@Test
	public void downloadsThroughTheConfiguredProxy() throws Exception {
		// Port 0 lets the system pick a free port, so the URLs and settings are built from
		// getAddress after the servers start.
		HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/dir/a.txt", ex -> respond(ex, 200, "hello".getBytes("UTF-8")));
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", ex -> {
			String auth = ex.getRequestHeaders().getFirst("Proxy-Authorization");
			// A request without credentials gets a 407 challenge, so the program must retry with
			// the proxy username and password.
			if (auth == null) {
				ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
				respond(ex, 407, new byte[0]);
				return;
			}
			proxyAuthorization = auth;
			// A forwarding proxy receives the absolute URL, so it can fetch the file from the
			// origin itself.
			try (InputStream in = ex.getRequestURI().toURL().openStream()) {
				respond(ex, 200, readAll(in));
			}
		});
		origin.start();
		proxy.start();
		try {
			String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/dir/a.txt";
			// The folders x/y do not exist yet, so the assertion below shows that the program
			// creates them.
			File out = new File(home, "out/x/y");
			Result r = run(true, proxy.getAddress().getPort(), url, out.getPath());
			assertEquals(0, r.code, r.output);
			assertEquals("hello", new String(Files.readAllBytes(new File(out, "a.txt").toPath()), "UTF-8"));
			// The expected header is Basic followed by the Base64 of the username:password pair
			// that run writes into the settings.
			assertEquals("Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes("UTF-8")), proxyAuthorization);
		} finally {
			origin.stop(0);
			proxy.stop(0);
		}
	}

	@Test
	public void ftpPassesTheConfiguredSocksProxy() throws Exception {
		FakeFtpServer ftp = WebContextTest.startFtpServer("/pub/s.bin");
		List<String> connections = Collections.synchronizedList(new ArrayList<String>());
		ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				while (true) {
					Socket client = proxy.accept();
					new Thread(() -> socks5(client, connections)).start();
				}
			} catch (IOException closed) {
			}
		}).start();
		try {
			File out = new File(home, "out");
			Result r = run(true, proxy.getLocalPort(), "ftp://127.0.0.1/pub/s.bin", out.getPath());
			assertEquals(0, r.code, r.output);
			assertArrayEquals(WebContextTest.FTP_BYTES, Files.readAllBytes(new File(out, "s.bin").toPath()));
			// Two connections are expected: first the control connection to port 21, then a second
			// connection to a port the FTP server chooses.
			assertEquals(2, connections.size(), connections.toString());
			assertEquals("user:secret@21", connections.get(0));
			assertTrue(connections.get(1).startsWith("user:secret@"), connections.toString());
		} finally {
			proxy.close();
			ftp.stop();
		}
	}

	/** A SOCKS5 proxy connection: username/password method, IPv4 CONNECT, then relaying both ways. */
	static void socks5(Socket client, List<String> connections) {
		try (Socket c = client) {
			DataInputStream in = new DataInputStream(c.getInputStream());
			OutputStream out = c.getOutputStream();
			in.readByte();
			field(in);
			// Method 2 (username/password) is chosen whatever the client offers, and the method
			// list is only read past.
			out.write(new byte[] { 5, 2 });
			in.readByte();
			String credentials = field(in) + ":" + field(in);
			out.write(new byte[] { 1, 0 });
			byte[] request = new byte[10];
			in.readFully(request);
			// The fixed 10-byte request fits only the IPv4 form: version, command, reserved,
			// address type, four address bytes, then the port big-endian. For example, the bytes
			// 0x00 0x15 give 21.
			int port = (request[8] & 0xff) << 8 | request[9] & 0xff;
			connections.add(credentials + "@" + port);
			try (Socket target = new Socket(InetAddress.getByAddress(Arrays.copyOfRange(request, 4, 8)), port)) {
				out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
				// Client-to-target copying runs on its own thread while this thread copies
				// target-to-client, and join keeps both sockets open until both directions end.
				Thread up = new Thread(() -> relay(in, target));
				up.start();
				relay(target.getInputStream(), c);
				up.join();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String field(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readUnsignedByte()];
		in.readFully(b);
		return new String(b, "UTF-8");
	}

	static void relay(InputStream in, Socket to) {
		try {
			copy(in, to.getOutputStream());
			// Half-closing passes end of stream to the peer while the other direction can still
			// carry data.
			to.shutdownOutput();
		} catch (IOException closed) {
		}
	}

	@Test
	public void argumentErrorsExitWithOne() throws Exception {
		// With no arguments the program prints usage and exits with 1, so the proxy is switched
		// off.
		Result r = run(false, 0);
		assertEquals(1, r.code);
		assertTrue(r.output.contains("Usage java -jar sb-wget.jar <URL> <dest-folder>"), r.output);

		File file = new File(home, "file");
		assertTrue(file.createNewFile());
		r = run(false, 0, "http://127.0.0.1:1/a.txt", file.getPath());
		assertEquals(1, r.code);
		assertTrue(r.output.contains("Second argument should be a directory"), r.output);
	}

	static class Result {
		int code;
		String output;
	}

	Result run(boolean useProxy, int proxyPort, String... args) throws Exception {
		File lib = new File(home, "lib");
		File conf = new File(home, "conf");
		lib.mkdirs();
		conf.mkdirs();
		// The jars are copied again on every call with REPLACE_EXISTING, because one test may call
		// run more than once on the same home.
		for (File jar : new File("target/sb-wget/lib").listFiles()) {
			Files.copy(jar.toPath(), new File(lib, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// use_proxy and the port come from the arguments, while the username and password are
		// fixed values that the tests check.
		String settings = "sb.wget.use_proxy=" + useProxy + "\nsb.wget.proxy_host=127.0.0.1\nsb.wget.proxy_port=" + proxyPort
				+ "\nsb.wget.proxy_username=user\nsb.wget.proxy_password=secret\n";
		Files.write(new File(conf, "settings.properties").toPath(), settings.getBytes("ISO-8859-1"));

		String[] command = new String[4 + args.length];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-DsocksNonProxyHosts=";
		command[2] = "-jar";
		command[3] = new File(lib, "sb-wget.jar").getPath();
		System.arraycopy(args, 0, command, 4, args.length);
		// Standard error is merged into the output, which is read to its end before waitFor so
		// that a full pipe cannot stall the child.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		Result r = new Result();
		r.output = new String(readAll(p.getInputStream()), "UTF-8");
		r.code = p.waitFor();
		return r;
	}

	static void respond(com.sun.net.httpserver.HttpExchange ex, int code, byte[] body) throws java.io.IOException {
		// A length of -1 tells HttpServer there is no body, which is the case for the empty 407
		// answer.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		ex.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1; ) {
			out.write(buf, 0, n);
		}
	}
}
