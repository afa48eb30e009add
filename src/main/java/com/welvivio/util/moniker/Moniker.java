package com.welvivio.util.moniker;

import com.welvivio.util.IDispose;
import com.welvivio.util.IMoniker;
import com.welvivio.util.JVMEnvironmentHelper;
import com.welvivio.util.system.io.ZipMonikerImpl;
import com.welvivio.util.xml.XMLHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.Constructor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * Moniker class for resolving the moniker references into an object.
 * 
 * 
 */
public final class Moniker {

	/**
	 * protocol field indicator.
	 */
	public static final String CONST_PROTOCOL_INDICATOR = "://";
	public static final String CONST_ITEM_INDICATOR = "!";

	/**
	 * initializer block..
	 */
	static {
		// initialize the moniker handler objects
		System.setProperty(
				"moniker.protocol.object.archive",
				"com.welvivio.util.system.io.ZipMonikerImpl");
		// zip and archive map to the same handler class, so either prefix resolves the same way.
		System.setProperty(
				"moniker.protocol.object.zip",
				"com.welvivio.util.system.io.ZipMonikerImpl");
		System.setProperty(
				"moniker.protocol.object.file",
				"com.welvivio.util.system.io.FileMonikerImpl");
		System.setProperty(
				"moniker.protocol.object.blob",
				"com.welvivio.util.system.io.BLOBMonikerImpl");
		System.setProperty(
				"moniker.protocol.object.http",
				"com.welvivio.util.system.io.HTTPMonikerImpl");
		System.setProperty(
				"moniker.protocol.object.progid",
				"com.welvivio.util.system.io.ClassMonikerImpl");
		System.setProperty(
				"moniker.protocol.object.jspl",
				"com.welvivio.util.system.io.JSPLMoniker");
		System.setProperty(
				"moniker.protocol.object.documents",
				"com.welvivio.util.system.io.DocumentMonikerImpl");
		System.setProperty(
				"moniker.protocol.object.dmaimage",
				"com.welvivio.util.system.io.DMAImageMonikerImpl");
		System.setProperty(
				"moniker.protocol.object.cowarchive",
				"com.welvivio.util.system.io.COWZipMonikerImpl");
		System.setProperty(
				"moniker.protocol.object.transaction",
				"com.welvivio.util.system.io.TransactionMonikerImpl");
		System.setProperty(
				"moniker.protocol.object.xpath",
				"com.welvivio.util.system.io.XPathQueryMoniker");
		System.setProperty(
				"moniker.protocol.object.vdir",
				"com.welvivio.util.system.io.VirtualFileMonikerImpl");
		System.setProperty(
				"moniker.protocol.object.trnstg",
				"com.welvivio.util.system.io.TransactionStorageMonikerImpl");
		System.setProperty(
				"moniker.protocol.object.joblog",
				"com.welvivio.util.system.io.JogLogMonikerImpl");
		System.setProperty(
				"moniker.protocol.object.dtaara",
				"com.welvivio.util.system.io.DataAreaMonikerImpl");
	} // block()-

	/**
	 * parse the system moniker to determine the object protocol.
	 * 
	 * @param lpMoniker
	 * @param sbValue
	 * 
	 * @return
	 */
	private static final String __getMonikerProtocol(String lpMoniker,
			StringBuffer sbValue) {

		// Stays null when lpMoniker is null or an exception occurs; parseMoniker then looks up the
		// key ending in "null", which the static block does not register.
		String protocolValue = null;

		try {

			if (lpMoniker != null) {

				int nProtocolIndicator = lpMoniker
						.indexOf(CONST_PROTOCOL_INDICATOR);
				if (nProtocolIndicator != -1) {
					protocolValue = lpMoniker
							.substring(0, nProtocolIndicator);
					// Trimming lets spaces around the protocol, as in " zip ://a", still match the
					// registered key "zip".
					if (protocolValue != null)
						protocolValue = protocolValue.trim();

					// sbValue is optional on this branch; when it is null only the protocol is
					// returned.
					if (sbValue != null) {
						sbValue.setLength(0);
						sbValue.append(lpMoniker
								.substring(nProtocolIndicator
										+ CONST_PROTOCOL_INDICATOR.length()));
					} // if()-
				} // if()-
				else {
					// Without "://" the whole string is treated as a file path, so "c:/a.txt"
					// gives protocol "file" and remainder "c:/a.txt". This branch needs a non-null
					// sbValue: a null one throws, and the catch below turns that into a null
					// protocol.
					protocolValue = "file";
					sbValue.setLength(0);
					sbValue.append(lpMoniker);
				} // if()

			} // if()-
		} // try()-
		catch (Exception ex) {
			protocolValue = null;
			// Diagnostics print only when the runtime optimization level exceeds 5; otherwise the
			// failure passes silently.
			if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
				JVMEnvironmentHelper.DbgOut("Moniker::__getMonikerProtocol "
						+ "Exception:" + ex.toString());
			} // if()-
		} // catch()-

		return (protocolValue);

	} // __getMonikerProtocol()-

	/**
	 * get the object used to process the moniker announce message.
	 * 
	 * @param lpProtocol
	 * 
	 * @return
	 */
	private static final String __getMonikerProtocolObject(String lpProtocol) {

		String objectHandler = null;

		try {
			// Returns the registered class name, or null if none is registered; property keys are
			// case-sensitive, so "ZIP" does not match "zip".
			objectHandler = System.getProperties().getProperty(
					"moniker.protocol.object." + lpProtocol);
		} // try()-
		catch (Exception ex) {
			;
		}

		return (objectHandler);

	} // __getMonikerProtocolObject()-

	/**
	 * parse the moniker to get the object. The following are examples of
	 * various portions of the moniker: archive://c:/faisce3/faisce3.zip!
	 * jspl://main.xml jspl://main.xml!knowledge.fcs file:///c:/knowledge.fcs
	 * 
	 * @param lpMoniker
	 * 
	 * @return
	 */
	public static IMoniker parseMoniker(String lpMoniker) {

		IMoniker monikerHandler = null;
		Object monikerParameter = null;
		// Filled by __getMonikerProtocol with the text after "://" or with the whole string; this
		// becomes the handler's constructor argument.
		StringBuffer sbValue = new StringBuffer();

		try {

			String objectHandler = null;
			// The protocol parse inside this condition must fill sbValue before it is read below.
			if ((objectHandler = __getMonikerProtocolObject(__getMonikerProtocol(
					lpMoniker, sbValue))) != null) {
				Class paramTypes[] = new Class[1];
				paramTypes[0] = Class.forName("java.lang.String");

				// The registered class must be loadable and public, with a public constructor
				// taking one String. Otherwise forName or getConstructor throws, the catch below
				// swallows it, and null is returned.
				Constructor handlerConstructor = Class.forName(objectHandler)
						.getConstructor(paramTypes);

				Object arglist[] = new Object[1];
				arglist[0] = sbValue.toString();

				// A class that does not implement IMoniker throws ClassCastException here, which
				// is also caught and turned into null.
				monikerHandler = (IMoniker) handlerConstructor
						.newInstance(arglist);

			} // if()-
		} // try()-
		catch (Exception ex) {
			if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
				JVMEnvironmentHelper.DbgOut("Moniker::parseMoniker Exception: "
						+ ex.toString());
			}
		} // catch()-

		return (monikerHandler);

	} // parseMoniker()-

	/**
	 * parseMonikerItem
	 * 
	 * @param monikerParameter
	 * @param rhItem
	 * 
	 * @return
	 */
	public static IMoniker parseMonikerItem(IMoniker monikerParameter,
			String rhItem) {

		IMoniker monikerHandler = null;
		StringBuffer sbItem = new StringBuffer();

		try {

			if (rhItem != null) {

				int nItemIndicator = rhItem.indexOf(CONST_ITEM_INDICATOR);

			} // if()-
		} // try()-
		catch (Exception ex) {
			if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
				JVMEnvironmentHelper
						.DbgOut("Moniker::parseMonikerItem Exception: "
								+ ex.toString());
			}
		} // catch()-

		return (monikerHandler);

	} // parseMonikerItem()-

	/**
	 * Lists protocol names by stripping the key prefix from each system property that starts with
	 * it, so protocols registered at run time, as in main, appear too. The order follows the
	 * property set and is not sorted.
	 */
	public static String[] getRegisteredMonikerHandlers() {
		java.util.ArrayList<String> alProtocols = new java.util.ArrayList<String>();
		for (String strKey : System.getProperties().stringPropertyNames()) {
			if (strKey.startsWith("moniker.protocol.object."))
				alProtocols.add(strKey.substring("moniker.protocol.object.".length()));
		} // for()-
		return (alProtocols.toArray(new String[0]));
	} // getRegisteredMonikerHandlers()-

	/**
	 * Returns null when no handler resolves. The handler is disposed in finally even when
	 * getMonikerInputStream throws, and that exception still reaches the caller.
	 */
	public static InputStream helperGetMonikerStream(String lpMoniker) {

		InputStream inputStream = null;

		IMoniker monikerHandler = parseMoniker(lpMoniker);
		if (monikerHandler != null) {
			try {

				inputStream = monikerHandler.getMonikerInputStream();

			} // try()-
			finally {

				if (monikerHandler instanceof IDispose)
					((IDispose) monikerHandler).dispose();

			} // finally()-
		} // if()-

		return (inputStream);

	} // helperGetMonikerStream()-

	/**
	 * 
	 * @param args
	 */
	public static void main(String args[]) {

		try {

			// With no arguments nothing runs.
			if (args.length == 0) {
				return;
			} // if()-

			// With exactly two arguments, args[1] is first passed to ZipMonikerImpl.ZipDirectory.
			if (args.length == 2) {

				ZipMonikerImpl.ZipDirectory(args[1]);

			}

			// Debug output goes to standard output from here on.
			JVMEnvironmentHelper.setBuildEnvironment(true);
			JVMEnvironmentHelper.setDbgOutWriter(new PrintWriter(System.out));

			// Re-registers five protocols with the class names the static block uses, so the
			// lookups below see them even if other code has changed those properties.
			java.lang.System.setProperty(
					"moniker.protocol.object.zip",
					"com.welvivio.util.system.io.ZipMonikerImpl");
			java.lang.System
					.setProperty(
							"moniker.protocol.object.archive",
							"com.welvivio.util.system.io.ZipMonikerImpl");
			java.lang.System.setProperty(
					"moniker.protocol.object.file",
					"com.welvivio.util.system.io.FileMonikerImpl");
			java.lang.System.setProperty(
					"moniker.protocol.object.blob",
					"com.welvivio.util.system.io.BLOBMonikerImpl");
			java.lang.System.setProperty(
					"moniker.protocol.object.http",
					"com.welvivio.util.system.io.HTTPMonikerImpl");

			// Reads args[0] through XMLHelper as a moniker and prints its root element's name and
			// docControlId attribute.
			Document docNodesMoniker = XMLHelper.initNodesFromMoniker(args[0]);
			if (docNodesMoniker != null) {
				System.out.println("initNodesFromMoniker:"
						+ docNodesMoniker.getNodeName());
				Element elDoc = docNodesMoniker.getDocumentElement();
				if (elDoc != null) {
					System.out.println("elDoc:" + elDoc.getNodeName());
					Element elCaseDoc = elDoc;
					if (elCaseDoc != null) {
						System.out.println("elCaseDoc");
						System.out.println("docControlId:"
								+ elCaseDoc.getAttribute("docControlId"));
					}
				} // if()-
			}

			IMoniker monikerHandler = Moniker
					.parseMoniker("archive://" + args[1]
							+ "/archive.zip!" + args[2]);

			if (monikerHandler != null) {
				// Copies the stream to standard output in chunks of up to 1024 characters, decoded
				// with the platform default charset, until read returns -1.
				char buffer[] = new char[1024];
				InputStream isIn = monikerHandler.getMonikerInputStream();
				Reader rdIn = new InputStreamReader(isIn);
				int nRead;
				while ((nRead = rdIn.read(buffer)) != -1)
					System.out.print(new String(buffer, 0, nRead));
				System.out.flush();

				if (monikerHandler instanceof IDispose) {
					((IDispose) monikerHandler).dispose();
				} // if()-

			} // if()-

		}// try{

		catch (Exception ex) {

		}// catch {

	}// main -

} // class
