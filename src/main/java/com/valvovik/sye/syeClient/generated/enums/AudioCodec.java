/*
 * Maps each audio codec to a fixed integer code and back: getValue gives the code, parseValue the
 * constant, and parseJsonArray decodes a whole JSON array of codes.
 */
package com.valvovik.sye.syeClient.generated.enums;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum AudioCodec {
	Undefined(0),
	AAC(1),
	EC3(2);

	private final int value;
	AudioCodec(int value){
		this.value = value;
	}

	public final int getValue() { return this.value; }

	public static AudioCodec parseValue(int value) {
		switch(value){
			case 0: return Undefined;
			case 1: return AAC;
			case 2: return EC3;
			// Only 0 yields Undefined; any code outside 0–2 throws instead.
			default: throw new IllegalArgumentException("No AudioCodec with value "+value);
		}
	}

	public static <T extends Collection<AudioCodec>> T parseJsonArray(String jsonString, T values) throws JSONException {
		JSONArray source = new JSONArray(jsonString);
		for(int i = 0; i < source.length(); i++){
			values.add(parseValue(source.getInt(i)));
		}
		return values;
	}
}
