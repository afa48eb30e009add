package com.welvivio.util.xml;

import com.welvivio.util.moniker.Moniker;

import java.io.FilterInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XMLHelper
{
	/**
	 * Parses a DOM document from the stream and leaves the stream open, so that a caller reading
	 * a zip entry can close the entry itself.
	 */
	public static Document load(InputStream in) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new FilterInputStream(in)
		{
			@Override
			public void close()
			{
			}
		});
	}

	/**
	 * Loads the XML document that a moniker names; null when it cannot be read.
	 */
	public static Document initNodesFromMoniker(String moniker)
	{
		Document doc = null;
		InputStream in = Moniker.helperGetMonikerStream(moniker);
		if (in != null)
		{
			try
			{
				doc = load(in);
			}
			catch (Exception e)
			{
				System.out.println("XMLHelper::initNodesFromMoniker Exception:" + e.toString());
			}
			finally
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return doc;
	}
}
