/*
 * Intercepts each request and looks up its URI in a Hashtable kept as a servlet-context attribute
 * under SECURELINK, the same table SecureLinkServlet lists. A URI with no entry, or no table at
 * all, passes down the chain unchanged. A matching entry counts a hit, is removed once
 * exceedCounter or exceedTime reports true, and otherwise sends the request to its target by
 * redirect or server-side forward. Either init or setFilterConfig must run before doFilter, since
 * doFilter reads config.
 */
package com.cj.securelink;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecureLinkFilter implements Filter, Secure_Const {

    private FilterConfig config;
    /**
     * Static, so it is shared by every instance of this filter: once any instance runs init,
     * setFilterConfig on any instance does nothing.
     */
    private static boolean no_init = true;

    public void init(FilterConfig fc) throws ServletException {
	config = fc;	
	no_init = false;
	System.out.println("Secure link filter " + CPR + " "+VERSION);	
    }
    
    public void destroy() {
	config = null;	
    }

    public  FilterConfig getFilterConfig() {
	return config;
    }

    // initializes the filter only if init() has not been called yet
    public void setFilterConfig(FilterConfig config) {
	if (no_init) {
	    no_init = false;
	    this.config = config;	    
	    System.out.println("Secure link filter " + CPR + " "+VERSION);	
	}
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
	throws IOException, ServletException {
	String uri = ((HttpServletRequest)request).getRequestURI();
	ServletContext ct = config.getServletContext();
	Hashtable ht = (Hashtable)ct.getAttribute(SECURELINK);	
	if (ht == null) {
	    chain.doFilter(request, response);
	}	
	else {
	    LinkBean lb = (LinkBean)ht.get(uri);
	    if (lb == null) {
		chain.doFilter(request, response);
	    }
	    else {
		// The hit is counted before the limit checks, so this request is already included when
		// exceedCounter is evaluated.
		lb.makeHit(); // update hit counter
		if (lb.exceedCounter() || lb.exceedTime()) {
		    // After removal, this request and every later one for the URI reach the original
		    // resource.
		    ht.remove(uri); // clearing the table
		    chain.doFilter(request, response);
		    return;
		}
		String target = null;
		if ((target=lb.getTarget()) == null) {
		    chain.doFilter(request, response); // go to the default resource;
		    return;
		}
		HttpServletResponse resp = (HttpServletResponse)response;
		// A redirect makes the client request the target itself; a forward stays on the server and
		// needs a context-relative path starting with "/".
		if (lb.isRedirect()) {
		    resp.sendRedirect(target);
		}
		else {
		    ct.getRequestDispatcher(target).forward(request, response);
		}		
	    }
	}
    }


}
