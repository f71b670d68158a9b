/*
 * Maps the six player states to integer codes 0 to 5 in declaration order, so getValue equals
 * ordinal(); parseValue and parseJsonArray turn codes back into states.
 */
package com.valvovik.sye.syeClient.generated.enums;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum SyePlayerState {
	Stopped(0),
	Loading(1),
	Playing(2),
	Stalled(3),
	Error(4),
	AIS(5);

	private final int value;
	SyePlayerState(int value){
		this.value = value;
	}

	public final int getValue() { return this.value; }

	public static SyePlayerState parseValue(int value) {
		switch(value){
			case 0: return Stopped;
			case 1: return Loading;
			case 2: return Playing;
			case 3: return Stalled;
			case 4: return Error;
			case 5: return AIS;
			default: throw new IllegalArgumentException("No SyePlayerState with value "+value);
		}
	}

	/**
	 * JSON text that is not an array, or that holds elements that aren't numbers, throws
	 * JSONException; valid codes before the bad element stay added.
	 */
	public static <T extends Collection<SyePlayerState>> T parseJsonArray(String jsonString, T values) throws JSONException {
		JSONArray source = new JSONArray(jsonString);
		for(int i = 0; i < source.length(); i++){
			values.add(parseValue(source.getInt(i)));
		}
		return values;
	}
}
