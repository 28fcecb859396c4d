package com.solrotix.radio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrotix.radio.api.ApiManager;
import com.solrotix.radio.service.authentication.AuthenticationService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stub.RadioServer;

/**
 * Runs the app under Robolectric against the replacement server, started in-process on a free
 * port, with ApiManager pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

	protected static RadioServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = RadioServer.start(0);
		System.setProperty(ApiManager.BASE_URL_PROPERTY, sServer.base());
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	/** The app's singletons outlive a test's application; each test starts with new ones. */
	@Before
	public void resetSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] { ApiManager.class, AuthenticationService.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("sInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		mapHosts(RuntimeEnvironment.getApplication().getString(R.string.DoubleClick));
	}

	/**
	 * A loader still querying when a test ends would meet the next test's resolver, which has no
	 * provider, and hand its null cursor to the next test's main looper; loads finish first.
	 */
	@After
	public void finishLoads() throws Exception {
		java.lang.reflect.Field f = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
		f.setAccessible(true);
		ThreadPoolExecutor loads = (ThreadPoolExecutor) f.get(null);
		waitFor(() -> loads.getActiveCount() == 0 && loads.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Maps the hosts of fixed app URLs to this machine in the JVM's hosts file (jdk.net.hosts.file),
	 * keeping the lines there; a server on port 80 answers them. Done before any lookup, since the
	 * JVM caches a failed one.
	 */
	public static void mapHosts(String... urls) throws IOException {
		Path file = Paths.get(System.getProperty("jdk.net.hosts.file"));
		String hosts = Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "127.0.0.1 localhost\n";
		for (String url : urls) {
			String line = "127.0.0.1 " + URI.create(url).getHost() + "\n";
			if (!hosts.contains(line)) hosts += line;
		}
		Files.write(file, hosts.getBytes(StandardCharsets.UTF_8));
	}

	/** Registers a new member on the server, which also signs the app in; returns the user name. */
	public static String signIn() throws Exception {
		String name = "member" + System.nanoTime();
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("username", name);
		form.put("password", "secret");
		form.put("firstname", "Pat");
		AuthenticationService.getInstance(RuntimeEnvironment.getApplication()).register(form);
		return name;
	}

	/** Runs the main looper until the condition holds, while background threads do their work. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
