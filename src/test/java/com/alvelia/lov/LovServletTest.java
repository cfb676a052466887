/*
 * Starts the real web application in Jetty from a fresh copy of src/main/webapp and drives the lov
 * servlet over HTTP. Each test opens a list or a search through /lov, then reads the generated
 * frame pages to check rows, headers and the record count. initFailure instead starts a bare
 * servlet context holding only the Lov servlet, to check the messages init fails with when its
 * configuration is missing or unreadable.
 */
package com.alvelia.lov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.servlet.ServletException;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Serves a copy of src/main/webapp with the real web.xml, Lov and JSPs in Jetty over the embedded H2 database.
 */
public class LovServletTest {

	private static final Path WEBAPP = Paths.get("target", "test-webapp");
	private static Server server;
	private static String base;
	/**
	 * A new instance per test gives each test its own cookie store, so requests within one test
	 * share cookies, and any server session they carry, while tests stay apart.
	 */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@BeforeClass
	public static void start() throws Exception {
		if(Files.exists(WEBAPP)) {
			// Reverse path order puts each child before its parent directory, so directories are
			// empty by the time they are deleted.
			try (Stream<Path> old = Files.walk(WEBAPP)) {
				old.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
			}
		}
		Path src = Paths.get("src", "main", "webapp");
		try (Stream<Path> files = Files.walk(src)) {
			// The walk yields each directory before its contents, starting with src itself, which
			// resolves to WEBAPP, so every target directory exists before files are copied into
			// it.
			for(Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, WEBAPP.resolve(src.relativize(p).toString()));
			}
		}
		// Port 0 lets the system pick a free port, read back from the connector once the server is
		// up.
		server = new Server(0);
		// Adds annotation scanning to the server's configuration list, before the jetty-web.xml
		// step, so annotated components of the webapp are found.
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
				AnnotationConfiguration.class.getName());
		server.setHandler(new WebAppContext(WEBAPP.toString(), "/"));
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private HttpResponse<String> send(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private String get(String path) throws Exception {
		HttpResponse<String> r = send(path);
		assertEquals(path, 200, r.statusCode());
		return r.body();
	}

	private static int count(String text, String part) {
		// The limit of -1 keeps trailing empty pieces, so the count stays right when the text ends
		// with part, e.g. "a<td>b<td>" splits into three pieces, giving 2. part is a regex; the
		// markers used here have no special characters.
		return text.split(part, -1).length - 1;
	}

	private void assertCount(int rows) throws Exception {
		// The bottom frame reports the row count of the list last loaded or searched.
		assertTrue(get("/files/BottomFrame.jsp").contains("Records: " + rows));
	}

	@Test
	public void startWritesTheScreenFiles() {
		for(String f : new String[] { "IndexFrame.jsp", "TopFrame.jsp", "BodyFrame.jsp", "BottomFrame.jsp", "styles.css" }) {
			assertTrue(f, Files.isRegularFile(WEBAPP.resolve("files").resolve(f)));
		}
	}

	@Test
	public void openListShowsRowsHeadersAndCount() throws Exception {
		// COUNTRIES yields six rows of three columns, with widths 60, 200 and 150 from the
		// configuration.
		String index = get("/lov?item=COUNTRIES");
		assertTrue(index.contains("/files/TopFrame.jsp") && index.contains("/files/BottomFrame.jsp"));
		assertTrue(get("/files/TopFrame.jsp").contains("name=\"item\" value=\"COUNTRIES\""));
		String body = get("/files/BodyFrame.jsp");
		assertTrue(body.contains("<th width=\"60\">Code</th><th width=\"200\">Name</th><th width=\"150\">Region</th>"));
		assertTrue(body.contains("<td>JP</td><td>Japan</td><td>Asia</td>"));
		assertEquals(6, count(body, "<tr><td>"));
		assertCount(6);

		get("/lov?item=REGION_COUNTRIES&sql1=Asia");
		body = get("/files/BodyFrame.jsp");
		assertTrue(body.contains("<tr><td>India</td></tr>") && body.contains("<tr><td>Japan</td></tr>"));
		assertEquals(2, count(body, "<td>"));
		assertCount(2);

		get("/lov?item=REGION_COUNTRIES&sql1=North%20America");
		assertTrue(get("/files/BodyFrame.jsp").contains("<tr><td>Canada</td></tr>"));
		get("/lov?item=REGION_COUNTRIES&sql1=");
		assertCount(0);
	}

	@Test
	public void searchFiltersTheKeptRows() throws Exception {
		get("/lov?item=COUNTRIES");
		String search = "/lov?item=COUNTRIES&state=search&search=";
		// An empty search keeps all six rows.
		assertEquals(6, count(get(search), "<tr><td>"));
		assertCount(6);
		// Lowercase "de" matches the DE row, so matching ignores case.
		String first = get(search + "de");
		assertTrue(first.contains("<td>DE</td>"));
		assertEquals(1, count(first, "<tr><td>"));
		assertCount(1);
		// %25 is an encoded '%', so the search is "%" and matches every row; "%%AN" matches four.
		assertEquals(6, count(get(search + "%25"), "<tr><td>"));
		assertCount(6);
		assertEquals(4, count(get(search + "%25%25AN"), "<tr><td>"));
		assertEquals(0, count(get(search + "asia"), "<tr><td>"));
		// Without condition1, "asia" matches no row; with condition1=1 it matches the two Asian
		// rows.
		String any = get(search + "asia&condition1=1");
		assertTrue(any.contains("<td>IN</td>") && any.contains("<td>JP</td>"));
		assertCount(2);
	}

	@Test
	public void badRequestsFail() throws Exception {
		// Without an item parameter the request fails with 500 and the servlet's message in the
		// body.
		HttpResponse<String> r = send("/lov?state=search");
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("ITEM KEY not found"));
		r = send("/lov?item=NOPE");
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains(NodeNotFoundException.class.getName()));
	}

	/**
	 * getServlet makes Jetty create and initialise the servlet, so an init failure surfaces there
	 * as a ServletException whose cause is returned; with lovcfg null neither init parameter is
	 * set.
	 */
	private static Throwable initFailure(String lovcfg) throws Exception {
		Server s = new Server();
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setResourceBase(WEBAPP.toString());
		ServletHolder holder = ctx.addServlet(Lov.class, "/lov");
		if(lovcfg != null) {
			holder.setInitParameter("lovcfg", lovcfg);
			holder.setInitParameter("hibernatecfg", "/WEB-INF/hibernate.cfg.xml");
		}
		s.setHandler(ctx);
		s.start();
		try {
			holder.getServlet();
			// fail always throws, so the return after it is never reached.
			fail("init passed");
			return null;
		} catch (ServletException e) {
			return e.getCause();
		} finally {
			s.stop();
		}
	}

	@Test
	public void badConfigurationFailsInit() throws Exception {
		assertEquals("LOV: No config file found", initFailure(null).getMessage());
		// lovcfg takes comma-separated paths; the second one does not exist.
		assertEquals("Configuration file read error", initFailure("/WEB-INF/lov-config.xml,/WEB-INF/none.xml").getMessage());
	}
}
