/*
 * Tests the filter and the list servlet over HTTP against one Jetty server shared by all tests.
 * The Page servlet answers any path that reaches it with that path, so the body shows which path
 * was finally served. Before each test fill puts a new empty table in the context attribute, add
 * registers links in it, and send makes a request and keeps the connection in con for later status
 * and header checks.
 */
package com.cj.securelink;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SecureLinkTest {

    private static Server server;
    private static ServletContextHandler ctx;
    private Hashtable table;
    private HttpURLConnection con;

    // every resource of the web app answers with its own URI
    public static class Page extends HttpServlet {
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
	    res.getWriter().print("page " + req.getRequestURI());
	}
    }

    @BeforeClass
    public static void start() throws Exception {
	// Port 0 lets the system pick a free port; send reads the actual one back from the connector.
	server = new Server(0);
	ctx = new ServletContextHandler();
	ctx.addFilter(SecureLinkFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
	ctx.addServlet(SecureLinkServlet.class, "/links");
	// Mapped to "/" so every path not otherwise mapped reaches Page.
	ctx.addServlet(Page.class, "/");
	server.setHandler(ctx);
	server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
	server.stop();
    }

    @Before
    public void fill() {
	// A new table for each test keeps one test's links and removals out of the next.
	table = new Hashtable();
	ctx.getServletContext().setAttribute(Secure_Const.SECURELINK, table);
    }

    private LinkBean add(String uri, String target, boolean redirect, long expired, int maxCount) {
	LinkBean lb = new LinkBean(uri, target, redirect, expired, maxCount);
	table.put(uri, lb);
	return lb;
    }

    private String send(String method, String uri) throws IOException {
	int port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
	con = (HttpURLConnection)new URL("http://localhost:" + port + uri).openConnection();
	// Without this, the 302 in redirectsToTarget would be followed and its status and Location
	// header lost.
	con.setInstanceFollowRedirects(false);
	con.setRequestMethod(method);
	// For status 400 or above getInputStream throws, so the body is read from the error stream.
	InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
	// The \A delimiter makes the whole body one token; an empty body yields "".
	Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A");
	return sc.hasNext() ? sc.next() : "";
    }

    @Test
    public void forwardsToTargetAndCountsHit() throws Exception {
	LinkBean lb = add("/secret", "/target", false, 0, -1);
	assertEquals("page /target", send("GET", "/secret"));
	assertEquals(1, lb.getCount());
    }

    @Test
    public void redirectsToTarget() throws Exception {
	add("/secret", "/target", true, 0, -1);
	send("GET", "/secret");
	assertEquals(302, con.getResponseCode());
	assertTrue(con.getHeaderField("Location").endsWith("/target"));
    }

    @Test
    public void dropsLinkPastHitsOrTime() throws Exception {
	add("/secret", "/target", false, 0, 1);
	assertEquals("page /target", send("GET", "/secret"));
	// With maxCount 1, the second request reaches the page itself and the link is gone from the
	// table.
	assertEquals("page /secret", send("GET", "/secret"));
	assertFalse(table.containsKey("/secret"));
	// Expired one millisecond ago, so even the first request passes through.
	add("/old", "/target", false, System.currentTimeMillis() - 1, -1);
	assertEquals("page /old", send("GET", "/old"));
	assertFalse(table.containsKey("/old"));
    }

    @Test
    public void passesUnlistedNoTargetAndNoTable() throws Exception {
	add("/secret", "/target", false, 0, -1);
	assertEquals("page /other", send("GET", "/other"));
	add("/none", null, false, 0, -1);
	assertEquals("page /none", send("GET", "/none"));
	// With no table attribute, the request passes through untouched.
	ctx.getServletContext().removeAttribute(Secure_Const.SECURELINK);
	assertEquals("page /secret", send("GET", "/secret"));
    }

    @Test
    public void listsLinks() throws Exception {
	add("/secret", "/target?a=1&b=2", false, 0, 5);
	add("/none", null, false, 0, -1);
	send("GET", "/secret");
	String page = send("POST", "/links");
	// The & in the target is expected HTML-escaped as &amp;.
	assertTrue(page.contains("<td nowrap>/secret</td>\n<td nowrap>/target?a=1&amp;b=2</td>"));
	assertTrue(page.contains("<td nowarp>1</td>\n<td nowarp>5</td>"));
	assertTrue(page.contains("<td nowrap>/none</td>\n<td>&nbsp;</td>"));
	assertEquals("no-cache", con.getHeaderField("Cache-Control"));
	ctx.getServletContext().removeAttribute(Secure_Const.SECURELINK);
	assertTrue(send("GET", "/links").contains("Links table is empty"));
    }
}
