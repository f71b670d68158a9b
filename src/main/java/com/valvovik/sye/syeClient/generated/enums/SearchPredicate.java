/*
 * Maps the three search predicates to integer codes 0 to 2 and back; parseJsonArray turns a JSON
 * array of codes into constants and appends them to the given collection.
 */
package com.valvovik.sye.syeClient.generated.enums;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum SearchPredicate {
	Closest(0),
	Before(1),
	After(2);

	private final int value;
	SearchPredicate(int value){
		this.value = value;
	}

	public final int getValue() { return this.value; }

	public static SearchPredicate parseValue(int value) {
		switch(value){
			case 0: return Closest;
			case 1: return Before;
			case 2: return After;
			// Codes above 2 or below 0 throw rather than defaulting to Closest.
			default: throw new IllegalArgumentException("No SearchPredicate with value "+value);
		}
	}

	public static <T extends Collection<SearchPredicate>> T parseJsonArray(String jsonString, T values) throws JSONException {
		JSONArray source = new JSONArray(jsonString);
		for(int i = 0; i < source.length(); i++){
			values.add(parseValue(source.getInt(i)));
		}
		return values;
	}
}
