/*
 * Maps live and timeshift playback to integer codes 0 and 1 and back, singly through parseValue or
 * as a JSON array through parseJsonArray.
 */
package com.valvovik.sye.syeClient.generated.enums;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum PlaybackType {
	Live(0),
	Timeshift(1);

	private final int value;
	PlaybackType(int value){
		this.value = value;
	}

	public final int getValue() { return this.value; }

	public static PlaybackType parseValue(int value) {
		switch(value){
			case 0: return Live;
			case 1: return Timeshift;
			// Any other code, such as 2 or -1, throws IllegalArgumentException.
			default: throw new IllegalArgumentException("No PlaybackType with value "+value);
		}
	}

	public static <T extends Collection<PlaybackType>> T parseJsonArray(String jsonString, T values) throws JSONException {
		JSONArray source = new JSONArray(jsonString);
		for(int i = 0; i < source.length(); i++){
			values.add(parseValue(source.getInt(i)));
		}
		return values;
	}
}
