package com.welvivio.util.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Base class for objects that read their settings from a named config, a properties file of
 * that name in the working directory, read once.
 */
public class ConfiguredObject
{
	private static final Map<String, Properties> configs = new HashMap<String, Properties>();

	protected static synchronized Properties getConfig(String configName)
	{
		Properties props = configs.get(configName);
		if (props == null)
		{
			props = new Properties();
			File configFile = new File(configName);
			if (configFile.isFile())
			{
				try (InputStream in = new FileInputStream(configFile))
				{
					props.load(in);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			configs.put(configName, props);
		}
		return props;
	}

	public String getConfigProperty(String configName, String key)
	{
		return getConfig(configName).getProperty(key);
	}

	public String getConfigProperty(String configName, String key, String defaultValue)
	{
		return getConfig(configName).getProperty(key, defaultValue);
	}

	/**
	 * Joins a relative path to the base; an absolute path stays as given. A base that is a URL,
	 * such as smb://host/share, is joined with a slash.
	 */
	public String convertToPath(String base, String path)
	{
		if (path == null)
			return null;
		if (base == null || base.length() == 0 || new File(path).isAbsolute())
			return path;
		if (base.contains("://"))
			return base.endsWith("/") ? base + path : base + "/" + path;
		return new File(base, path).getPath();
	}
}
