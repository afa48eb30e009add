/*
 * Reads YAML files with YamlBeans, printing each parsed value with its class, and writes a fixed
 * sample Contact to YAML; each method only prints its exceptions.
 */
package com.welvivio.util.yaml;

import java.io.FileReader;
import java.io.FileWriter;
import java.util.Map;

import com.esotericsoftware.yamlbeans.YamlReader;
import com.esotericsoftware.yamlbeans.YamlWriter;

public class DRYamlUtil {
	public static Map readYaml(String path) {
		Map map = null;
		try {
			YamlReader reader = new YamlReader(new FileReader(path));
			Object object = reader.read();
			System.out.println("[" + object.getClass().toString() + "]->" + object);
			map = (Map) object;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	public static void readYamlObject(String path) {
		try {
			YamlReader reader = new YamlReader(new FileReader(path));
			Object object = reader.read(Contact.class);
			System.out.println("[" + object.getClass().toString() + "]->"
					+ object);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void writeYaml(String path) {
		try {
			Contact contact = new Contact();
			contact.name = "Alex Sample";
			contact.age = 28;

			YamlWriter writer = new YamlWriter(new FileWriter(path));
			writer.write(contact);
			// Closing flushes the buffered output to the file.
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Public fields let YamlBeans fill and read instances for readYamlObject and writeYaml.
	 */
	public static class Contact {
		public String name;
		public int age;
	}
}
