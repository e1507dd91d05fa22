/*
 * Starts an embedded Jetty server on the port given as the first argument, or 8080, with the
 * filter on every path for direct requests and the list servlet at /links, then puts a seeded link
 * table in a context attribute before starting.
 */
package com.cj.securelink;

import java.util.EnumSet;
import java.util.Hashtable;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

// the shortest web app that sets the filter and the servlet going
public class Example {

    public static void main(String[] args) throws Exception {
	Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
	ServletContextHandler ctx = new ServletContextHandler();
	ctx.addFilter(SecureLinkFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
	ctx.addServlet(SecureLinkServlet.class, "/links");
	Hashtable links = new Hashtable();
	links.put("/forward", new LinkBean("/forward", "/links", false, 0, 2));
	// Expires 600000 ms, ten minutes, after startup and has no hit limit.
	links.put("/redirect", new LinkBean("/redirect", "/links", true, System.currentTimeMillis() + 600000, -1));
	ctx.setAttribute(Secure_Const.SECURELINK, links);
	server.setHandler(ctx);
	server.start();
	server.join();
    }
}
