/*
 * Holds the data of one link and tracks its use: makeHit raises the hit count under the object's
 * lock, while exceedCounter and exceedTime report whether the hit limit or the time limit has been
 * passed.
 */
package com.cj.securelink;

// one secure link: the URI it hides, where it leads and its limits
public class LinkBean {

    private String source;
    private String target;
    private boolean redirect;
    private long created;
    private long expired;	// 0 - never
    private int count = 0;
    private int maxCount;	// -1 - no limit

    public LinkBean(String source, String target, boolean redirect, long expired, int maxCount) {
	this.source = source;
	this.target = target;
	this.redirect = redirect;
	this.expired = expired;
	this.maxCount = maxCount;
	created = System.currentTimeMillis();
    }

    public String getSource() {
	return source;
    }

    public String getTarget() {
	return target;
    }

    public boolean isRedirect() {
	return redirect;
    }

    public long getCreated() {
	return created;
    }

    public long getExpired() {
	return expired;
    }

    public int getCount() {
	return count;
    }

    public int getMaxCount() {
	return maxCount;
    }

    public synchronized void makeHit() {
	count++;
    }

    /**
     * A negative maxCount means no limit; with maxCount 2, counts 0 to 2 pass and 3 is over.
     */
    public boolean exceedCounter() {
	return maxCount >= 0 && count > maxCount;
    }

    /**
     * expired is an absolute time in epoch milliseconds, compared with the current clock.
     */
    public boolean exceedTime() {
	return expired > 0 && System.currentTimeMillis() > expired;
    }
}
