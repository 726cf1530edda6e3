/*
 * A JSON value from a mod's custom metadata. getType tells its kind, and only the getAs accessor
 * of that kind answers. Objects iterate over their entries and arrays over their elements.
 */
package net.fabricmc.loader.api.metadata;

import java.util.Map;

public interface CustomValue {
	CvType getType();

	CvObject getAsObject();

	CvArray getAsArray();

	String getAsString();

	Number getAsNumber();

	boolean getAsBoolean();

	enum CvType {
		OBJECT, ARRAY, STRING, NUMBER, BOOLEAN, NULL
	}

	interface CvObject extends CustomValue, Iterable<Map.Entry<String, CustomValue>> {
		int size();

		boolean containsKey(String key);

		CustomValue get(String key);
	}

	interface CvArray extends CustomValue, Iterable<CustomValue> {
		int size();

		CustomValue get(int index);
	}
}
