/*
 * Maps the four CEA-608 caption channels CC1 to CC4 to integer codes 1 to 4 and back, singly or
 * from a JSON array.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA608;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum ChannelIndex {
	/**
	 * Codes start at 1, so getValue is ordinal()+1 and parseValue(0) throws.
	 */
	CC1(1),
	CC2(2),
	CC3(3),
	CC4(4);

	private final int value;
	ChannelIndex(int value){
		this.value = value;
	}

	public final int getValue() { return this.value; }

	public static ChannelIndex parseValue(int value) {
		switch(value){
			case 1: return CC1;
			case 2: return CC2;
			case 3: return CC3;
			case 4: return CC4;
			default: throw new IllegalArgumentException("No ChannelIndex with value "+value);
		}
	}

	public static <T extends Collection<ChannelIndex>> T parseJsonArray(String jsonString, T values) throws JSONException {
		JSONArray source = new JSONArray(jsonString);
		for(int i = 0; i < source.length(); i++){
			values.add(parseValue(source.getInt(i)));
		}
		return values;
	}
}
