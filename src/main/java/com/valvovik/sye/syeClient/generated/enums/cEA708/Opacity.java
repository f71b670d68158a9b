/*
 * Maps the four CEA-708 opacities to integer codes 0 to 3 and back; getValue and parseValue are
 * inverses for every declared constant.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum Opacity {
	Solid(0),
	Flash(1),
	Translucent(2),
	Transparent(3);

	private final int value;
	Opacity(int value){
		this.value = value;
	}

	public final int getValue() { return this.value; }

	public static Opacity parseValue(int value) {
		switch(value){
			case 0: return Solid;
			case 1: return Flash;
			case 2: return Translucent;
			case 3: return Transparent;
			default: throw new IllegalArgumentException("No Opacity with value "+value);
		}
	}

	/**
	 * Example: "[0,3]" appends Solid then Transparent; "[4]" throws IllegalArgumentException.
	 */
	public static <T extends Collection<Opacity>> T parseJsonArray(String jsonString, T values) throws JSONException {
		JSONArray source = new JSONArray(jsonString);
		for(int i = 0; i < source.length(); i++){
			values.add(parseValue(source.getInt(i)));
		}
		return values;
	}
}
