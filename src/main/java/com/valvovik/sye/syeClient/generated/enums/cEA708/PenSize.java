/*
 * Maps the three CEA-708 pen sizes, Small, Standard and Large, to integer codes 0 to 2 and back,
 * singly or from a JSON array.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum PenSize {
	Small(0),
	Standard(1),
	Large(2);

	private final int value;
	PenSize(int value){
		this.value = value;
	}

	public final int getValue() { return this.value; }

	public static PenSize parseValue(int value) {
		switch(value){
			case 0: return Small;
			case 1: return Standard;
			case 2: return Large;
			// Codes outside 0–2 throw IllegalArgumentException, not JSONException, even when they
			// come through parseJsonArray.
			default: throw new IllegalArgumentException("No PenSize with value "+value);
		}
	}

	public static <T extends Collection<PenSize>> T parseJsonArray(String jsonString, T values) throws JSONException {
		JSONArray source = new JSONArray(jsonString);
		for(int i = 0; i < source.length(); i++){
			values.add(parseValue(source.getInt(i)));
		}
		return values;
	}
}
