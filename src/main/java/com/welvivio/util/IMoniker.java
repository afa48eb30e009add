/*
 * Declares a string moniker with a getter and setter, plus accessors for an input stream and an
 * output stream.
 */
package com.welvivio.util;

import java.io.InputStream;
import java.io.OutputStream;

public interface IMoniker {
	public String getMoniker();
	public void setMoniker(String moniker);
	public InputStream getMonikerInputStream();
	public OutputStream getMonikerOutputStream();
}
