/*
 * Renders an HTML page listing every entry of the shared SECURELINK link table, for GET and POST
 * alike. doGet rebuilds the request URL without its query string, then prints either a fixed
 * notice page when the context attribute is absent or a table built by getLinks. The cleaned URL
 * becomes the page's self-refresh target. Source, target and URL strings pass through escapeHtml
 * before they enter the markup.
 */
package com.cj.securelink;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class SecureLinkServlet extends HttpServlet implements Secure_Const {

    public void init(ServletConfig scf) throws ServletException {
	super.init(scf);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) 
	throws ServletException, IOException {
	doGet(req, res);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) 
	throws ServletException, IOException {	
	StringBuffer sb = HttpUtils.getRequestURL(req);
	String path = sb.toString();
	int pos;
	if ((pos=path.indexOf("?")) > 0) {
	    path = path.substring(0,pos);
	}
	Hashtable links = (Hashtable)getServletContext().getAttribute(SECURELINK);	
	res.setContentType("text/html");
	PrintWriter out = res.getWriter();
	if (links == null) {
	    out.println(errorData());
	}
	else {
	    // These headers are set only on the listing branch; together with Expires one millisecond
	    // after the epoch, they stop caches from serving stale hit counts.
	    res.setHeader("Pragma", "No-cache");
	    res.setHeader("Cache-Control", "no-cache");
	    res.setDateHeader("Expires", 1);
	    out.println(getLinks(links, path));
	}
	out.flush();
	out.close();
    }

    /**
     * Shown only when the attribute is missing; a present but empty table still goes through
     * getLinks and yields just the header row.
     */
    private String errorData() {
	StringBuffer sb = new StringBuffer("");
	sb.append("<html>\n");
	sb.append("<head>\n");
	sb.append("<title>Secure Links</title>\n");
	sb.append("</head>\n");
	sb.append("<body>\n");
	sb.append("<p><font face=\"Arial\" size=+2>Links table is empty</font>");
	sb.append("<p>"+CPR1+" "+VERSION);
	sb.append("</body>\n");
	sb.append("</html>\n");
	return sb.toString();
    }

    /**
     * Walks every key of the table, alternating row colours through mark, and writes one row per
     * entry that is still present.
     */
    private String getLinks(Hashtable links, String url) {
	StringBuffer sb = new StringBuffer("");
	Enumeration num;
	String mark="#FFFFF";
	sb.append("<html>\n");
	sb.append("<head>\n");
	// The browser reloads the same query-free URL every 300 seconds, keeping counts current.
	sb.append("<META HTTP-EQUIV=\"REFRESH\" CONTENT=\"300;URL="+escapeHtml(url)+"\">\n");
	sb.append("<title>Secure links</title>\n");
	sb.append("</head>\n");
	sb.append("<body>\n");

	sb.append("<center><font face=\"Arial\" size=+2><b>Secure links</b></font></center>\n");
	sb.append("<p><table border=0 cellspacing=0 width=\"100%\">\n");
	sb.append("<tr bgcolor=\"#CCCCFF\">\n");
	sb.append("<td><font face=\"Arial\" size=+1><b>URI</b></font></td>\n");
	sb.append("<td><font face=\"Arial\" size=+1><b>Forward To</b></font></td>\n");
	sb.append("<td><font face=\"Arial\" size=+1><b>Created</b></font></td>\n");
	sb.append("<td><font face=\"Arial\" size=+1><b>Expired</b></font></td>\n");
	sb.append("<td><font face=\"Arial\" size=+1><b>Hits</b></font></td>\n");
	sb.append("<td><font face=\"Arial\" size=+1><b>Max Hits</b></font></td>\n");
	sb.append("</tr>\n");
	for (num= links.keys(); num.hasMoreElements(); ) {
	    String path = (String)num.nextElement();
	    LinkBean lb = (LinkBean) links.get(path);
	    // The filter may remove an entry while this loop runs, so get can return null for a key
	    // already enumerated.
	    if (lb == null) continue;
	    sb.append("<tr bgcolor=\""+mark+"\">\n");
	    if (mark.equals("#FFFFF")) {
		mark = "#CCCCCC";
	    }
	    else {
		mark = "#FFFFF";
	    }
	    
	    sb.append("<td nowrap>");
	    // String.valueOf turns a null source into "null", so escapeHtml is never handed null here.
	    sb.append(escapeHtml(String.valueOf(lb.getSource())));
	    sb.append("</td>\n");
	    if (lb.getTarget() == null) {
		sb.append("<td>&nbsp;</td>\n");
	    }
	    else {
		sb.append("<td nowrap>");
		sb.append(escapeHtml(lb.getTarget()));
		sb.append("</td>\n");
	    }
	    sb.append("<td nowarp>"+new Date(lb.getCreated())+"</td>\n");

	    // An expiry of zero or below leaves the cell blank.
	    if (lb.getExpired() > 0) {
		sb.append("<td nowarp>"+new Date(lb.getExpired())+"</td>\n");
	    }
	    else {
		sb.append("<td>&nbsp;</td>\n");
	    }
	    sb.append("<td nowarp>"+lb.getCount()+"</td>\n");	     	    
	    // A negative maximum leaves the cell blank; zero is still printed.
	    if (lb.getMaxCount() >= 0) {
		sb.append("<td nowarp>"+lb.getMaxCount()+"</td>\n");
	    }
	    else {
		sb.append("<td>&nbsp;</td>\n");
	    }
	    sb.append("</tr>\n");
	}
	sb.append("</table>\n");
	sb.append("<p>"+CPR1+" "+VERSION);
	sb.append("</body>\n");
	sb.append("</html>\n");
	return sb.toString();
    }

    /**
     * Builds an anchor whose href and title hold the full escaped path, while the visible text is
     * cut to MAX_LENGTH characters plus " ...", so a 45-character path shows only its first 30.
     */
    private String getLink(String path) {
	StringBuffer sb = new StringBuffer("");
	sb.append("<a href=\"");
	sb.append(escapeHtml(path));
	sb.append("\" title=\"");
	sb.append(escapeHtml(path));
	sb.append("\" target=\"_blank\">");
	if (path.length() > MAX_LENGTH) {
	    sb.append(escapeHtml(path.substring(0,MAX_LENGTH)));
	    sb.append(" ...");
	}
	else {
	    sb.append(escapeHtml(path));
	}
	sb.append("</a>");
	return sb.toString();
    }

    /**
     * Replaces the five HTML-special characters with entities and copies the rest, so a<b&"c"
     * becomes a&lt;b&amp;&quot;c&quot;; null input throws NullPointerException at s.length().
     */
    private static String escapeHtml(String s) {
	StringBuffer sb = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '&': sb.append("&amp;"); break;
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }

}
