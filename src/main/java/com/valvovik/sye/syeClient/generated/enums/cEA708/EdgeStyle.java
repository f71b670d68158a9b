/*
 * Maps the six CEA-708 caption edge styles to integer codes 0 to 5 and back; parseJsonArray
 * decodes a JSON array of codes into the collection it is given and returns that collection.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum EdgeStyle {
	None(0),
	Raised(1),
	Depressed(2),
	Uniform(3),
	LeftDropShadow(4),
	RightDropShadow(5);

	private final int value;
	EdgeStyle(int value){
		this.value = value;
	}

	public final int getValue() { return this.value; }

	public static EdgeStyle parseValue(int value) {
		switch(value){
			case 0: return None;
			case 1: return Raised;
			case 2: return Depressed;
			case 3: return Uniform;
			case 4: return LeftDropShadow;
			case 5: return RightDropShadow;
			// An unknown code throws rather than mapping to None.
			default: throw new IllegalArgumentException("No EdgeStyle with value "+value);
		}
	}

	public static <T extends Collection<EdgeStyle>> T parseJsonArray(String jsonString, T values) throws JSONException {
		JSONArray source = new JSONArray(jsonString);
		for(int i = 0; i < source.length(); i++){
			values.add(parseValue(source.getInt(i)));
		}
		return values;
	}
}
