/*
 * Holds constants shared by the filter and servlet: the context-attribute name of the link table,
 * the version and notice texts, and getLink's display length.
 */
package com.cj.securelink;

public interface Secure_Const {

    public static final String SECURELINK = "cjscrlnkflt2006";
    public static final String VERSION = "ver. 1.2";
    public static final String CPR = "(c) Example Vendor mailto:info@vendor.example ";
    public static final String CPR1 = "&nbsp;&copy;&nbsp;<a href=\"mailto:info@vendor.example\">Example Vendor</a>";

    public static final int MAX_LENGTH=30;
}
