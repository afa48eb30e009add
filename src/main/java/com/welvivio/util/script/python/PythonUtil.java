/*
 * Runs Python source in embedded Jython interpreters and builds import preambles from module
 * folders on disk. The script-only executeScript just prints variable x. The map variants bind
 * string inputs, run the script and copy named results back into the caller's outputs map, and the
 * four-argument variant first adds module folders to the search path. The folder scanners feed
 * retrieveModuleClassImports.
 */
package com.welvivio.util.script.python;

import com.welvivio.util.file.DRFileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

public class PythonUtil {
	
	public static void executeScript (String script) {
		try {
		PythonInterpreter python = new PythonInterpreter();
		python.exec(script);
		PyObject x = python.get("x");
		System.out.println ("grabbed x: " + x);
		python.close();	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every input is bound as a Python string, so scripts must convert numbers themselves; the
	 * outputs keys name the variables to read back, and a key whose lookup gives null keeps its
	 * original value.
	 */
	public static void executeScript (String script, Map<String, String> inputs, Map<String, String> outputs) {
		try {
		PythonInterpreter python = new PythonInterpreter();
		for (String input : inputs.keySet()) {
			python.set (input, new PyString(inputs.get(input)));
		}
	
		python.exec(script);
		
		for (String output : outputs.keySet()) {
			PyObject result = python.get(output);
			
			if (result != null) {
				if (result.isNumberType()) {
					// Numbers come back as Double text, so an integer 3 becomes "3.0".
					outputs.replace(output, Double.toString(result.asDouble()));
				} else {
					outputs.replace(output, result.toString());				
				}
			}
		}
		
		python.close();	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each module path has its backslashes turned into forward slashes and is followed by the
	 * platform path separator; for {"C:\lib", "mods"} on Windows the value is "C:/lib;mods;", and
	 * splitting it again drops the trailing empty entry.
	 */
	public static void executeScript (String[] additionalModulePaths, String script, Map<String, String> inputs, Map<String, String> outputs) {
		try {
		String sysPathValue = "";
		if (additionalModulePaths != null) {
			for (String modulePath : additionalModulePaths) {
				sysPathValue += modulePath.replace("\\", "/") + File.pathSeparator;
			}
		}
		
		Properties props = new Properties();
		props.setProperty("python.path", sysPathValue);
		PythonInterpreter.initialize(System.getProperties(), props, new String[]{ "" });
		// initialize takes effect only on Jython's first use, so the paths also go into this interpreter's own sys.path
		PySystemState state = new PySystemState();
		for (String modulePath : sysPathValue.split(File.pathSeparator)) {
			state.path.append(new PyString(modulePath));
		}
		PythonInterpreter python = new PythonInterpreter(null, state);

		for (String input : inputs.keySet()) {
			python.set (input, new PyString(inputs.get(input)));
		}
  
		System.out.println ("PythonUtil[" + PythonUtil.class.getClassLoader() + "]::sysPathValue:" + sysPathValue);
		python.exec(script);
		
		for (String output : outputs.keySet()) {
			PyObject result = python.get(output);
			
			if (result != null) {
				// The number check runs first, so any number-type value becomes Double text even
				// if it would pass a later check; every later branch except the list one uses
				// toString.
				if (result.isNumberType()) {
					String value = Double.toString(result.asDouble());
					System.out.println ("grabbed[isNumberType] " + output + ": " + value);
					outputs.replace(output, value);
				} else {
					if (result.isIndex()) {
						String value = result.toString();
						System.out.println ("grabbed[isIndex] " + output + ": " + value);
						outputs.replace(output, value);
					} else {
						if (result.isDataDescr()) {
							String value = result.toString();
							System.out.println ("grabbed[isDataDescr] " + output + ": " + value);							
							outputs.replace(output, value);
						} else {
							if (result.isMappingType()) {
								String value = result.toString();
								System.out.println ("grabbed[isMappingType] " + output + ": " + value);								
								outputs.replace(output, value);
							} else {
								// A Python list is flattened to its elements joined by commas:
								// ['a', 'b'] gives "a,b", and an empty list gives an empty string.
								if (result.isSequenceType() && result instanceof PyList) {
									String value = "";
				                    PyList list = (PyList) result;
				                    Object[] stringArray = list.toArray();
				                    for(Object element: stringArray) {
				                    	if (value.length() > 0) {
				                    		value += ",";
				                    	}
				                    	System.out.println ("grabbed[isSequenceType] " + output + ": " + element);
				                    	value += element;
				                    }
				                    outputs.replace(output, value);
								} else {
									String value = result.toString();
									System.out.println ("grabbed " + output + ": " + value);
									outputs.replace(output, value);									
								}
								
							}							
						}						
					}
				}				
			}
		}		
		
		python.close();	
		python.cleanup();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true as soon as one trimmed line starts with "class" and ends with a colon, as in
	 * "class Shape(Base):"; a missing file gives false.
	 */
	public static boolean isPythonClass (String path) {
		boolean isPythonClass = false;
		File file = new File (path);
		if (file != null && file.exists()) {
			for (String fileLine : DRFileUtil.readFileLines(file)) {
				if (fileLine != null) {
					fileLine = fileLine.trim();
					if (fileLine.trim().startsWith("class") && fileLine.trim().endsWith(":")) { //isPythonClass
						isPythonClass = true;
						break;
					}
				}				
			}
		}
		return isPythonClass;
	}
	
	/**
	 * Maps each file name to its absolute path for .py files in the folder, skipping names that
	 * start with two underscores, such as __init__.py; a missing or empty folder gives an empty
	 * map.
	 */
	public static Map<String, String> getResourcePythonFiles (String packageLocation) {
		Map<String, String> files = new HashMap<String, String>();
		
		File packageFile = new File(packageLocation);
		if (packageFile != null && packageFile.exists()) {
			File[] packageContents = packageFile.listFiles();
			if (packageContents != null && packageContents.length > 0) {
				for (File packageContentItem : packageContents) {
					String fullName = packageContentItem.getName();
					if (!packageContentItem.isDirectory() && fullName.endsWith(".py") && !fullName.startsWith("__")) {
						files.put(fullName, packageContentItem.getAbsolutePath());
					}
				}
			}
		}		
		
		return files;
	}
	
	/**
	 * Maps the name of each direct subfolder to its absolute path; files are ignored and deeper
	 * levels are not scanned.
	 */
	public static Map<String, String> getResourcePythonModules (String resourceLocation) {
		Map<String, String> modules = new HashMap<String, String>();
		
		File packageFile = new File(resourceLocation);
		if (packageFile != null && packageFile.exists()) {
			File[] packageContents = packageFile.listFiles();
			if (packageContents != null && packageContents.length > 0) {
				for (File packageContentItem : packageContents) {
					String fullName = packageContentItem.getName();
					if (packageContentItem.isDirectory()) {
						modules.put(fullName, packageContentItem.getAbsolutePath());
					}
				}
			}
		}		
		
		return modules;
	}
	
	/**
	 * Builds script text with CRLF line ends: import sys, then for each subfolder an import of the
	 * folder plus a from-import of each class-declaring .py file in it. For a folder shapes
	 * holding circle.py with a class line, it adds "import shapes" and "from shapes import
	 * circle". HashMap iteration leaves the order of these lines unfixed.
	 */
	public static String retrieveModuleClassImports (String modulesLocation) {
		String importString = "import sys\r\n";
		
		Map<String, String> packages = getResourcePythonModules(modulesLocation);
		if (packages != null && packages.size() > 0) {
			for (String packageName : packages.keySet()) {
				importString += "import " + packageName + "\r\n";
				
				Map<String, String> files = getResourcePythonFiles(packages.get(packageName));
				if (files != null && files.size() > 0) {
					for (String fileName : files.keySet()) {
						String value = files.get(fileName);
						if (value != null && PythonUtil.isPythonClass(value)) {
							importString += "from " + packageName + " import " + fileName.replace(".py", "") + "\r\n";
						}
					}
				}
			}
		}
		
		return importString;
	}
}
