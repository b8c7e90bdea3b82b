/*
 * Wraps a path string. get joins the parts with File.separator, so get("a", "b") gives "a/b" on
 * Android. toString returns the stored string.
 */
package cn.hw.ics.locsdk.classification;

import java.io.File;

public class ModelPath {
	private String value;

	public ModelPath() {
		value = new String("");
	}

	public ModelPath(String val) {
		value = val;
	}

	public static ModelPath get(String first, String... more) {
		StringBuffer sb = new StringBuffer();
		sb.append(first);
		for (String x : more) {
			sb.append(File.separator);
			sb.append(x);
		}
		return new ModelPath(sb.toString());
	}

	public String toString() {
		return value;
	}
}
