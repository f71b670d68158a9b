/*
 * Maps the player error codes 1 to 22 to named constants and back, and decodes a JSON array of
 * such codes into a collection the caller supplies.
 */
package com.valvovik.sye.syeClient.generated.enums;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum SyePlayerError {
	Forbidden(1),
	AuthServerError(2),
	BadRequest(3),
	ChannelNotFound(4),
	NoPitcher(5),
	TimeshiftOutOfRange(6),
	UnexpectedStatus(7),
	ServerError(8),
	UnsupportedVersion(9),
	CommunicationTimeout(10),
	UnknownChannel(11),
	UnknownTrack(12),
	Exception(13),
	ReallocateStream(14),
	DRMNoKeyError(15),
	DRMError(16),
	NetworkError(17),
	SendError(18),
	BadInput(19),
	UnsupportedVideoFormat(20),
	UnsupportedAudioFormat(21),
	ApplicationSuspended(22);
	
	private final int value;
	SyePlayerError(int value){
		this.value = value;
	}
	
	public final int getValue() { return this.value; }
	
	/**
	 * Parses the string as a JSON array and converts each element with parseValue, adding the
	 * results to values in array order and returning that same collection, so the caller picks its
	 * type and a Set drops duplicate codes. A non-integer element throws JSONException and an
	 * unknown code throws IllegalArgumentException; in both cases the elements before it have
	 * already been added.
	 */
	public static <T extends Collection<SyePlayerError>> T parseJsonArray(String jsonString, T values) throws JSONException{
		JSONArray source = new JSONArray(jsonString);
		for(int i = 0; i < source.length(); i++){
			values.add(parseValue(source.getInt(i)));
		}
		return values;
	}

	/**
	 * Codes outside 1..22, including 0 and negatives, throw IllegalArgumentException.
	 */
	public static SyePlayerError parseValue(int value) {
		switch(value){
			case 1: return Forbidden;
			case 2: return AuthServerError;
			case 3: return BadRequest;
			case 4: return ChannelNotFound;
			case 5: return NoPitcher;
			case 6: return TimeshiftOutOfRange;
			case 7: return UnexpectedStatus;
			case 8: return ServerError;
			case 9: return UnsupportedVersion;
			case 10: return CommunicationTimeout;
			case 11: return UnknownChannel;
			case 12: return UnknownTrack;
			case 13: return Exception;
			case 14: return ReallocateStream;
			case 15: return DRMNoKeyError;
			case 16: return DRMError;
			case 17: return NetworkError;
			case 18: return SendError;
			case 19: return BadInput;
			case 20: return UnsupportedVideoFormat;
			case 21: return UnsupportedAudioFormat;
			case 22: return ApplicationSuspended;
			default: throw new IllegalArgumentException("No SyePlayerError with value "+value);
		}
	}


}
