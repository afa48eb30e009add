/*
 * Static helpers for console output and settings lookup; only the integer lookup and the
 * instance-property lookup read JVM system properties, while the other getters return null or 0.
 */
package com.welvivio.util;

import java.io.PrintWriter;

public class JVMEnvironmentHelper {

	/**
	 * Public and mutable with no initializer, so it starts at 0.
	 */
	public static int RUNTIME_OPTIMIZATION_LEVEL;
	
	/**
	 * Prints to standard output; if that throws, it prints once more with the exception text put
	 * in front.
	 */
	public static void DbgOut(String sText) {
		try {
			System.out.println(sText);
		} catch (Exception e) {
			System.out.println("JVMEnvironmentHelper::DbgOut:Exception:" + e.toString() + "\nMessage:" + sText);
		}
	}

	public static String getAEDIBSetting(String sSetting) {
		return null;
	}

	public static String getDefaultAEDIBSettingString(String sSetting,
			String sDefault) {
		return null;
	}

	/**
	 * A missing property makes parseInt(null) throw, and so does a non-numeric value such as
	 * "abc"; both cases return iDefault.
	 */
	public static int getDefaultAEDIBSettingLong(String sSetting,
			int iDefault) {
		try {
			return Integer.parseInt(System.getProperty(sSetting));
		} catch (Exception e) {
			return iDefault;
		}
	}

	public static String getJVMAeDibVersion() {
		return null;
	}

	public static String getJVMEFEnvironmentPath() {
		return null;
	}

	public static String getJVMDebugLocation() {
		return null;
	}

	public static String getPrefixTypeExtension() {
		return null;
	}

	public static String getSystemIPAddress() {
		return null;
	}

	public static int getJVMNetConfigPort() {
		return 0;
	}

	public static void setBuildEnvironment(boolean blnSetBuild) {
	}

	public static void setDbgOutWriter(PrintWriter writer){
	}

	/**
	 * Returns the system property as it is, or null when it is not set.
	 */
	public static String getEnvInstanceProperty(String sKey) {
		return System.getProperty(sKey);
	}

}
