/*
 * Keeps string key-value pairs in a HashMap, loaded from a text file of key=value lines when
 * constructed and written back by save. Typed getters parse the stored strings and fall back to
 * the given default, while every setter stores a string and marks the map dirty so save writes
 * only after a change. List values are joined with commas, with any comma inside an item stored as
 * "/@/" and turned back on read. If save fails, the file is dropped, so later saves do nothing.
 */
package se.welratro.domain;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Class to remember some configuration properties in a text file
 *
 */
public class Options {
	private Map<String, String> props;
	private File file;
	/**
	 * Set by every set overload and cleared at the end of save; while false, save writes nothing.
	 */
	private boolean dirty;
	
	public Options(File optionsFile) {
		dirty = false;
		props = new HashMap<String, String>();
		file = optionsFile;
		if(file != null && file.exists())
			loadProps(file);
	}
	
	/**
	 * read all key-value pairs from file.
	 */
	public void loadProps(File file) {
		try {
			LineNumberReader reader = new LineNumberReader(new FileReader(file));
			String line = reader.readLine();
			while(line != null) {
				int pos = line.indexOf('=');
				// pos > 0 skips lines without '=' and lines starting with '='. Only the key is
				// trimmed, so "a = b" gives key "a" and value " b"; a repeated key keeps its last
				// value.
				if(pos > 0) {
					String key = line.substring(0, pos).trim();
					String value = line.substring(pos + 1);
					props.put(key, value);
				}
				line = reader.readLine();
			}
			reader.close();
		} catch (FileNotFoundException e) {
			// a missing file leaves the options empty.
		} catch (IOException e) {
			// same.
		}
	}
	
	public String get(String key, String defaultValue) {
		String val = props.get(key);
		if(val == null) {
			val = defaultValue;
		}
		return val;
	}
	
	public String get(String key) {
		return get(key, null);
	}
	
	public int getInt(String key, int deflt) {
		String val = get(key);
		int retVal = deflt;
		if(val != null) {
			try {
				// Values are not trimmed, so a line "n= 5" makes parseInt fail and the default is
				// returned.
				retVal = Integer.parseInt(val);
			} catch(NumberFormatException e) {
				/* retVal already set to default */
			}
		}
		return retVal;
	}
	
	public boolean getBoolean(String key, boolean deflt) {
		String val = get(key);
		boolean retVal = deflt;
		if(val != null)
			retVal = Boolean.parseBoolean(val);
		return retVal;
	}
	
	public List<String> getStringList(String key) {
		List<String> list = new LinkedList<String>();
		String val = get(key);
		if(val != null) {
			// StringTokenizer skips empty tokens, so "a,,b" gives [a, b] and an empty value gives
			// an empty list.
			StringTokenizer tok = new StringTokenizer(val, ",");
			while(tok.hasMoreTokens()) {
				String itemStr = tok.nextToken();
				if(itemStr.indexOf("/@/") >= 0)
					itemStr = itemStr.replaceAll("/@/", ",");
				list.add(itemStr);
			}
		}
		return list;
	}

	public void set(String key, List<String> value) {
		StringBuilder valueStr = new StringBuilder();
		boolean first = true;
		for(String item: value) {
			if(!first) {
				valueStr.append(",");
			}
			// For example ["x,y", "z"] is stored as "x/@/y,z".
			if(item.indexOf(",") >= 0)
				item = item.replaceAll(",", "/@/");
			valueStr.append(item);
			first = false;
		}
		set(key, valueStr.toString());
	}
	
	public void set(String key, String value) {
		props.put(key, value);
		dirty = true;
	}
	
	public void set(String key, int value) {
		set(key, Integer.toString(value));
	}
	
	public void set(String key, boolean value) {
		set(key, Boolean.toString(value));
	}
	
	public void save() {
		if(file == null)
			return;
		if(!dirty)
			return;
		PrintStream output = null;
		try {
			output = new PrintStream(
					new BufferedOutputStream(
							new FileOutputStream(file), 10000));
			// Keys come out in HashMap order, so the file's line order is not kept.
			for(String key: props.keySet()) {
				output.println(key+"="+props.get(key));
			}
		} catch (Exception e) {
			// Later saves then return at the null check.
			file = null;
		} finally {
			if(output != null)
				output.close();
		}
		dirty = false;
	}
}
