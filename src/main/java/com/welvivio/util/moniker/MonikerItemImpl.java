/*
 * Implements IMoniker and IDispose with no state: both stream getters print a trace line and
 * return null, getMoniker returns null, and setMoniker and dispose do nothing. A caller that reads
 * a stream from it must handle null.
 */
package com.welvivio.util.moniker;

import com.welvivio.util.IDispose;
import com.welvivio.util.IMoniker;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * moniker item...
 * 
 *
 */
public class MonikerItemImpl implements IMoniker, IDispose {

	public String getMoniker() {
		return (null);
	} // getMoniker()-

	public void setMoniker(String lpMoniker) {
	} // setMoniker()-

	public InputStream getMonikerInputStream() {

		System.out.println("MonikerItemImpl::getMonikerInputStream...");

		return (null);

	} // getMonikerInputStream()-

	public OutputStream getMonikerOutputStream() {

		System.out.println("MonikerItemImpl::getMonikerOutputStream...");

		return (null);

	} // getMonikerOutputStream()-

	public void dispose() {
	}
}
