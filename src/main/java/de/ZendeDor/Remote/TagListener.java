package de.ZendeDor.Remote;

import de.ZendeDor.Remote.daap.Response;

/**
 * 
 * Listener interface for DAAP server query progress.
 *
 */
public interface TagListener {
	/**
	 * A tag that was requested from the server has been
	 * received and is being passed here as a Response.
	 * 
	 * @param tag
	 * @param response
	 */
	public void foundTag(String tag, Response response);
	
	/**
	 * When the server returns a response generally whether or not
	 * it actually contains what we were looking for, it will be
	 * reported here.
	 */
	public void searchDone();
}
