/*
 * Maps the two audio track switch modes to integer codes 0 and 1 and back; parseJsonArray reads a
 * JSON array of such codes into a collection the caller gives.
 */
package com.valvovik.sye.syeClient.generated.enums;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum AudioTrackSwitchMode {
	TrackChange(0),
	Seamless(1);

	private final int value;
	AudioTrackSwitchMode(int value){
		this.value = value;
	}

	public final int getValue() { return this.value; }

	public static AudioTrackSwitchMode parseValue(int value) {
		switch(value){
			case 0: return TrackChange;
			case 1: return Seamless;
			default: throw new IllegalArgumentException("No AudioTrackSwitchMode with value "+value);
		}
	}

	/**
	 * Returns the same collection it was given; an unknown code or a non-numeric element throws
	 * midway, and the elements before it stay added.
	 */
	public static <T extends Collection<AudioTrackSwitchMode>> T parseJsonArray(String jsonString, T values) throws JSONException {
		JSONArray source = new JSONArray(jsonString);
		for(int i = 0; i < source.length(); i++){
			values.add(parseValue(source.getInt(i)));
		}
		return values;
	}
}
