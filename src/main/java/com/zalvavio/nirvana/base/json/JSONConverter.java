/*
 * Builds JSON byte arrays from a published event (its client name, event id, Base64 data and tag,
 * header fields and typed dictionary) and parses two incoming text forms back into an
 * fEventDictionary. Every writer works in two passes: it first adds up the exact byte length of
 * each piece, then allocates one array and fills it with copy, which returns the next write
 * offset, so each sizing pass and its writing pass must agree piece for piece. Dictionary values
 * are written as small typed arrays such as [4,12] or [0,"x"], with arrays tagged -1, and longs
 * are either plain ASCII digits or a [high,low] pair, chosen by isAscii. jsonToDictionary scans
 * JSON of that typed shape, while toDictionary scans a comma-separated, URL-encoded key/type/value
 * stream and recurses for nested dictionaries and arrays.
 */
package com.zalvavio.nirvana.base.json;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fProtobufDictionary;
import com.zalvavio.foundation.base.fStringEntry;
import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.foundation.utils.fAsciiByteArrayToPrimitiveType;
import com.zalvavio.foundation.utils.fAsciiEncoder;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fURLHelper;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nHeader;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * This class is responsible for converting an nPublished into JSON, and from JSON to 
 * a fEventDictionary
 *
 */
public final class JSONConverter {
	
	
	/**
	 * Single-character pieces copied into output buffers; each is one byte long, which the length
	 * sums rely on when they add their lengths.
	 */
	private final static byte[] jsonStart = "{".getBytes();
	private final static byte[] jsonEnd = "}".getBytes();
	private final static byte[] jsonComma = ",".getBytes();
	private final static byte[] jsonColon = ":".getBytes();
	private final static byte[] jsonQuote = "\"".getBytes();
	private final static byte[] jsonArrayStart = "[".getBytes();
	private final static byte[] jsonArrayEnd = "]".getBytes();
	
	/**
	 * Single-byte forms of the same punctuation, compared against input bytes by the scanning
	 * helpers.
	 */
	private final static byte jsonCommaByte = ",".getBytes()[0];
	private final static byte jsonStartByte = "{".getBytes()[0];
	private final static byte jsonEndByte = "}".getBytes()[0];
	private final static byte jsonValueStartByte = "[".getBytes()[0];
	private final static byte jsonValueEndByte = "]".getBytes()[0];
	private final static byte jsonKeyStart = "\"".getBytes()[0];
	private final static byte jsonKeyEnd = "\"".getBytes()[0];
	private final static byte jsonStringStart = "\"".getBytes()[0];
	private final static byte jsonStringEnd = "\"".getBytes()[0];
	private final static byte jsonDashByte = "-".getBytes()[0];
	
	/**
	 * Whitespace bytes that nextValue skips before a value.
	 */
	private final static byte jsonSpaceByte = " ".getBytes()[0];
	private final static byte jsonTabByte = "\t".getBytes()[0];
	private final static byte jsonNewLineByte = "\n".getBytes()[0];
	private final static byte jsonLineFeedByte = "\r".getBytes()[0];
	/**
	 * Backslash; findNext does not stop on a target byte that directly follows an unescaped
	 * backslash.
	 */
	private final static byte jsonEscapedCharacter = "\\".getBytes()[0]; 
	
	
	/**
	 * Top-level key prefixes; the ones that begin with a comma carry their own separator, because
	 * they are always written after the CNAME entry, so toJSON adds no extra comma for them.
	 */
	private final static byte[] jsonCNAME = "\"CNAME\":\"".getBytes();
	private final static byte[] jsonDataGroup = ",\"dg\":\"1\"".getBytes();
	private final static byte[] jsonData = ",\"Data\":\"".getBytes();
	private final static byte[] jsonTag = ",\"Tag\":\"".getBytes();
	private final static byte[] jsonEID = ",\"EID\":".getBytes();
	/**
	 * Opens the nested header object and includes its leading comma, so the header can be appended
	 * straight after the other top-level fields.
	 */
	private final static byte[] jsonHeader = ",\"h\":{".getBytes();
	private final static byte[] jsonDictionary = ",\"Dictionary\":".getBytes();
	/**
	 * Header key prefixes; those ending in a quote take a string value and need a closing
	 * jsonQuote after it, those without one take a bare number or true.
	 */
	private final static byte[] jsonAllowMergeHeader = "\"_allowMerging\":".getBytes();
	private final static byte[] jsonPubHostHeader = "\"pubHost\":\"".getBytes();
	private final static byte[] jsonPubNameHeader = "\"pubName\":\"".getBytes();
	private final static byte[] jsonSubHostHeader = "\"subHost\":\"".getBytes();
	private final static byte[] jsonSubIDHeader = "\"subID\":".getBytes();
	private final static byte[] jsonMessageTypeHeader = "\"messageType\":".getBytes();
	private final static byte[] jsonTimeStampHeader = "\"timeStamp\":".getBytes();
	private final static byte[] jsonIsDeltaHeader = "\"_isDelta\":".getBytes();
	private final static byte[] jsonIsRedeliveredHeader = "\"_isRedelivered\":".getBytes();
	private final static byte[] jsonIsRegisteredHeader = "\"isRegistered\":".getBytes();
	private final static byte[] jsonDeadEIDHeader = "\"deadEID\":".getBytes();
	private final static byte[] jsonDeadEventChannelHeader = "\"deadEventChannel\":\"".getBytes();
	private final static byte[] jsonJoinEIDHeader = "\"joinEID\":".getBytes();
	private final static byte[] jsonJoinChannelHeader = "\"joinChannel\":\"".getBytes();
	private final static byte[] jsonJoinRealmHeader = "\"joinRealm\":\"".getBytes();
	private final static byte[] jsonJoinPathHeader = "\"joinPath\":\"".getBytes();
	
	private final static byte[] jsonMessageIDHeader = "\"messageID\":\"".getBytes();
	private final static byte[] jsonCorrelationIDHeader = "\"correlationID\":\"".getBytes();
	private final static byte[] jsonTypeHeader = "\"type\":\"".getBytes();
	private final static byte[] jsonExpirationHeader = "\"expiration\":".getBytes();
	private final static byte[] jsonDestinationHeader = "\"destination\":\"".getBytes();
	private final static byte[] jsonDeliveryModeHeader = "\"deliveryMode\":".getBytes();
	private final static byte[] jsonPriorityHeader = "\"priority\":".getBytes();
	private final static byte[] jsonUserIDHeader = "\"userID\":\"".getBytes();
	private final static byte[] jsonAppIDHeader = "\"appID\":\"".getBytes();
	private final static byte[] jsonReplyToHeader = "\"replyTo\":\"".getBytes();
	private final static byte[] jsonReplyToType = "\"replyToType\":".getBytes();
	
	/**
	 * Boolean literals used both for header flags, which are only ever written as true, and for
	 * dictionary boolean values.
	 */
	private final static byte[] jsonTrue = "true".getBytes();
	private final static byte[] jsonFalse = "false".getBytes();
	
	/**
	 * Type tags as single ASCII characters, matched against the first byte of a value by both
	 * parsers; jsonArrayType is '-' because the array tag -1 starts with a dash.
	 */
	private final static byte jsonStringType = '0';
	private final static byte jsonLongType = '1';
	private final static byte jsonDoubleType = '2';
	private final static byte jsonBooleanType = '3';
	private final static byte jsonIntegerType = '4';
	private final static byte jsonFloatType = '5';
	private final static byte jsonCharType = '6';
	private final static byte jsonByteType = '7';
	private final static byte jsonShortType = '8';
	private final static byte jsonDictionaryType = '9';
	private final static byte jsonArrayType = '-';
	
	/**
	 * The same type codes as ASCII digit strings written by the encoders; every one is a single
	 * byte except dictionaryArrayType, which is "-1" and takes two.
	 */
	private final static byte[] dictionaryStringType = String.valueOf(0).getBytes();
	private final static byte[] dictionaryLongType = String.valueOf(1).getBytes();
	private final static byte[] dictionaryDoubleType = String.valueOf(2).getBytes();
	private final static byte[] dictionaryBooleanType = String.valueOf(3).getBytes();
	private final static byte[] dictionaryIntegerType = String.valueOf(4).getBytes();
	private final static byte[] dictionaryFloatType = String.valueOf(5).getBytes();
	private final static byte[] dictionaryCharType = String.valueOf(6).getBytes();
	private final static byte[] dictionaryByteType = String.valueOf(7).getBytes();
	private final static byte[] dictionaryShortType = String.valueOf(8).getBytes();
	private final static byte[] dictionaryDictionaryType = String.valueOf(9).getBytes();
	private final static byte[] dictionaryArrayType = String.valueOf(-1).getBytes();


	/**
	 * Converts an nPublished into a JSON byte array
	 * @param aNp	the nPublished to convert to JSON
	 * @param includeDataGroup whether to add the data group flag
	 * @param cname the client name to use on the JSON String
	 * @param isAscii whether longs are written as plain ASCII numbers
	 * @return a byte[] of the JSON
	 */
	public static byte[] toJSON(nPublished aNp, boolean includeDataGroup, byte[] cname, boolean isAscii) {
		
		//Length of the whole JSON String we will return
		int totalLength = 0;
		
		//First add the start character and begin adding parts it this
		totalLength += jsonStart.length;
		// CNAME is written as "CNAME":"<cname>", so the length covers the prefix, the name bytes
		// and the closing quote; cname must not be null because its length is read here.
		totalLength = totalLength + jsonCNAME.length + cname.length + jsonQuote.length;
		
		// With isAscii the EID becomes plain digits, so 5 gives "5"; otherwise it becomes the
		// [high,low] form, so 5 gives "[0,5]".
		byte[] eid = null;
		if (isAscii) {
			eid = asciiEncode(aNp.getEID());
		} else {
			eid = convertLongToArray(aNp.getEID());
		}
		totalLength = totalLength + jsonEID.length + eid.length;
		// The data group flag is sized only when requested, matching the same condition in the
		// writing pass.
		if (includeDataGroup) {
			totalLength = totalLength + jsonDataGroup.length;
		}
				
		// The Base64 text is computed once here and reused when writing; the two intermediate sums
		// just add the ,"Data":" prefix and the closing quote before the encoded bytes.
		byte[] eventData = null;
		if (aNp.getData() != null) {
			eventData = Base64.encodeBytes(aNp.getData());
			int colon = totalLength + jsonData.length;
			int endQuote = colon + jsonQuote.length;
			totalLength = endQuote + eventData.length;
		}
		
		byte[] eventTag = null;
		// The tag is handled exactly like the data: Base64 encoded once, framed by the ,"Tag":"
		// prefix and a closing quote.
		if (aNp.getTag() != null) {
			eventTag = Base64.encodeBytes(aNp.getTag());
			int tag = totalLength + jsonTag.length;
			int endQuote = tag + jsonQuote.length;
			totalLength = endQuote + eventTag.length;
		}
		
		//Get the Header for the nPublished
		byte[] header = toJSON(aNp.getHeader(), isAscii);
		// A null header (no nHeader on the event) contributes nothing; the header bytes already
		// contain their own leading comma and braces.
		if (header != null) {
			totalLength = totalLength + header.length;
		}
		
		//Get the dict for the nPublished
		byte[] dict = toJSON(aNp.getDictionary(), isAscii);
		// The dictionary is null when the event has none or it is a protobuf dictionary, in which
		// case the whole "Dictionary" key is left out.
		if (dict != null) {
			totalLength = totalLength + jsonDictionary.length + dict.length;
		}
		
		//Add the end character
		totalLength += jsonEnd.length;
		
		//Create our byte[] of the correct length
		byte[] jsonObject = new byte[totalLength];
		
		//Start copying in the various bits
		final int jsonStartLengthOffset = copy(jsonStart, jsonObject, 0);
		
		//Add the CNAME to the JSON String
		final int cnameLengthOffset = copy(cname, jsonObject, copy(jsonCNAME, jsonObject, jsonStartLengthOffset));
		
		// From here currentOffset is the next free index; each copy returns the offset just past
		// what it wrote, so nested copy calls write the prefix first and then the value.
		int currentOffset = copy(jsonQuote, jsonObject, cnameLengthOffset);
		
		//If requested, add the data group flag
		if (includeDataGroup) {
			// Written right after CNAME, before the EID, although it was sized after the EID; only
			// the total length has to match, not the order.
			currentOffset = copy(jsonDataGroup,jsonObject, currentOffset);
		}
		
		//Add on the EID
		currentOffset = copy(eid, jsonObject, copy(jsonEID, jsonObject, currentOffset));
		
		//Now the event Data
		if (aNp.getData() != null) {
			// Same Base64 bytes that were sized above, followed by the closing quote that ends the
			// string value.
			currentOffset = copy(eventData, jsonObject, copy(jsonData, jsonObject, currentOffset));
			currentOffset = copy(jsonQuote, jsonObject, currentOffset);
		}
		
		//Now the event Tag
		if (aNp.getTag() != null) {
			currentOffset = copy(eventTag, jsonObject, copy(jsonTag, jsonObject, currentOffset));
			currentOffset = copy(jsonQuote, jsonObject, currentOffset);
		}
								
		//... Then the event dictionary
		if (dict != null) {
			// Dictionary goes before the header in the output; the ,"Dictionary": prefix supplies
			// the separating comma.
			currentOffset = copy(dict, jsonObject, copy(jsonDictionary, jsonObject, currentOffset));
		}
		
		//... Then the header
		if (header != null) {
			// The header array starts with ,"h":{ so no separator is needed here.
			currentOffset = copy(header, jsonObject, currentOffset);
		}
				
		//And finally, add in our closing bracket
		copy(jsonEnd, jsonObject, currentOffset);
				
		// Example: cname "c", EID 5, isAscii true and no data, tag, header or dictionary gives
		// {"CNAME":"c","EID":5}.
		return jsonObject;
	}
	
	/**
     * Converts an nHeader into its JSON representation
     * @param theHeader	the nHeader to convert
     * @return a byte[] of the JSON
     */
	private static byte[] toJSON(nHeader theHeader, boolean isAscii) {
		// Null header means null result, which the caller treats as no header at all.
		if (theHeader == null) {
			return null;
		}
		
		//Length of the whole JSON String we will return for the header
		int numHeaderValues = 0;
		// numHeaderValues counts the fields that will be written so that exactly numHeaderValues -
		// 1 commas can be reserved; every condition here must be repeated in the writing pass.
		int totalLength = 0;
		
		// Starts with ,"h":{ and ends with jsonEnd, added after all fields are counted.
		totalLength += jsonHeader.length;
		
		// Boolean flags are only emitted when true, and always as the literal true; false flags
		// are left out.
		if (theHeader.isAllowedMerge()) {
			totalLength = totalLength + jsonAllowMergeHeader.length + jsonTrue.length;
			numHeaderValues++;
		}
		// String header values are raw bytes copied between quotes, so their size is prefix plus
		// value plus closing quote.
		if (theHeader.getPubHost() != null) {
			totalLength = totalLength + jsonPubHostHeader.length + theHeader.getPubHost().length + jsonQuote.length;
			numHeaderValues++;
		}
		if (theHeader.getPubName() != null) {
			totalLength = totalLength + jsonPubNameHeader.length + theHeader.getPubName().length + jsonQuote.length;
			numHeaderValues++;
		}
		if (theHeader.getSubHost() != null) {
			totalLength = totalLength + jsonSubHostHeader.length + theHeader.getSubHost().length + jsonQuote.length;
			numHeaderValues++;
		}
		byte[] subID = null;
		// Subscription id is written only when positive; zero or negative values are left out.
		if (theHeader.getSubId() > 0) {
			subID = fAsciiEncoder.encodeInt(theHeader.getSubId());
			totalLength = totalLength + jsonSubIDHeader.length + subID.length;
			numHeaderValues++;
		}
		
		byte[] messageType = null;
		// A message type of -1 means none, so the field is omitted.
		if (theHeader.getMessageType() != -1) {
			messageType = fAsciiEncoder.encodeInt(theHeader.getMessageType());
			totalLength = totalLength + jsonMessageTypeHeader.length + messageType.length;
			numHeaderValues++;
		}
		byte[] timeStamp = null;
		// Timestamp only when positive, encoded with the same isAscii choice as the EID.
		if (theHeader.getTimestamp() > 0) {
			if (isAscii) {
				timeStamp = asciiEncode(theHeader.getTimestamp());
			} else {
				timeStamp = convertLongToArray(theHeader.getTimestamp());
			}
			totalLength = totalLength + jsonTimeStampHeader.length + timeStamp.length;
			numHeaderValues++;
		}

		if (theHeader.isDelta()) {
			totalLength = totalLength + jsonIsDeltaHeader.length + jsonTrue.length;
			numHeaderValues++;
		}
		if (theHeader.isRedelivered()) {
			totalLength = totalLength + jsonIsRedeliveredHeader.length + jsonTrue.length;
			numHeaderValues++;
		}
		if (theHeader.isRegistered()) {
			totalLength = totalLength + jsonIsRegisteredHeader.length + jsonTrue.length;
			numHeaderValues++;
		}
		
		byte[] deadEID = null;
		// Dead EID only when positive; the dead event channel is only considered when a dead EID
		// is present, and the writing pass nests it the same way.
		if (theHeader.myDeadEID > 0) {
			if (isAscii) {
				deadEID = asciiEncode(theHeader.myDeadEID);
			} else {
				deadEID = convertLongToArray(theHeader.myDeadEID);
			}
			
			totalLength = totalLength + jsonDeadEIDHeader.length + deadEID.length;
			numHeaderValues++;
			
			if (theHeader.myDeadEventChannel != null) {
				totalLength = totalLength + jsonDeadEventChannelHeader.length + theHeader.myDeadEventChannel.length + jsonQuote.length;
				numHeaderValues++;
			}
		}
		
		byte[] joinEID = null;
		// Join EID uses > -1, so a join EID of zero is still written, unlike the dead EID;
		// channel, realm and path depend on it being present.
		if (theHeader.myJoinEID > -1) {
			if (isAscii) {
				joinEID = asciiEncode(theHeader.myJoinEID);
			} else {
				joinEID = convertLongToArray(theHeader.myJoinEID);
			}
			totalLength = totalLength + jsonJoinEIDHeader.length + joinEID.length;
			numHeaderValues++;
			
			if (theHeader.myJoinChannel != null) {
				totalLength = totalLength + jsonJoinChannelHeader.length + theHeader.myJoinChannel.length + jsonQuote.length;
				numHeaderValues++;
			}
			if (theHeader.myJoinRealm != null) {
				totalLength = totalLength + jsonJoinRealmHeader.length + theHeader.myJoinRealm.length + jsonQuote.length;
				numHeaderValues++;
			}
			if (theHeader.myJoinPath != null) {
				totalLength = totalLength + jsonJoinPathHeader.length + theHeader.myJoinPath.length + jsonQuote.length;
				numHeaderValues++;
			}
		}
		
		//The message id, type, expiry and similar fields only apply to message types 0 to 6
		byte[] exp = null, delMode = null, priority = null,replyToType = null;
		// Message id, correlation id, type, expiration, destination, delivery mode, priority,
		// user, application and reply fields are counted only for message types 0 to 6.
		if (theHeader.getMessageType() >= 0 && theHeader.getMessageType() < 7) {
			if (theHeader.getMessageId() != null) {
				totalLength = totalLength + jsonMessageIDHeader.length + theHeader.getMessageId().length + jsonQuote.length;
				numHeaderValues++;
			}
			if (theHeader.getCorrelationId() != null) {
				totalLength = totalLength + jsonCorrelationIDHeader.length + theHeader.getCorrelationId().length + jsonQuote.length;
				numHeaderValues++;
			}
			if (theHeader.getType() != null) {
				totalLength = totalLength + jsonTypeHeader.length + theHeader.getType().length + jsonQuote.length;
				numHeaderValues++;
			}
			// Expiration follows the same rule as the timestamp: positive only, encoded per
			// isAscii.
			if (theHeader.getExpiration() > 0) {
				if (isAscii) {
					exp = asciiEncode(theHeader.getExpiration());
				} else {
					exp = convertLongToArray(theHeader.getExpiration());
				}
				totalLength = totalLength + jsonExpirationHeader.length + exp.length;
				numHeaderValues++;
			}
			if (theHeader.getDestination() != null) {
				totalLength = totalLength + jsonDestinationHeader.length + theHeader.getDestination().length + jsonQuote.length;
				numHeaderValues++;
			}
			// Delivery mode, priority and reply type are small ints, written as plain ASCII digits
			// only when positive.
			if (theHeader.getDeliveryMode() > 0) {
				delMode = fAsciiEncoder.encodeInt(theHeader.getDeliveryMode());
				totalLength = totalLength + jsonDeliveryModeHeader.length + delMode.length;
				numHeaderValues++;
			}
			if (theHeader.getPriority() > 0) {
				priority = fAsciiEncoder.encodeInt(theHeader.getPriority());
				totalLength = totalLength + jsonPriorityHeader.length + priority.length;
				numHeaderValues++;
			}
			if (theHeader.getUserId() != null) {
				totalLength = totalLength + jsonUserIDHeader.length + theHeader.getUserId().length + jsonQuote.length;
				numHeaderValues++;
			}
			if (theHeader.getApplicationId() != null) {
				totalLength = totalLength + jsonAppIDHeader.length + theHeader.getApplicationId().length + jsonQuote.length;
				numHeaderValues++;
			}
			if (theHeader.getReplyToName() != null) {
				totalLength = totalLength + jsonReplyToHeader.length + theHeader.getReplyToName().length + jsonQuote.length;
				numHeaderValues++;
			}
			if (theHeader.getReplyType() > 0) {
				replyToType = fAsciiEncoder.encodeInt(theHeader.getReplyType());
				totalLength = totalLength + jsonReplyToType.length + replyToType.length;
				numHeaderValues++;
			}
		}
		
		//One comma between each pair of header values
		if (numHeaderValues != 0) {
			// One comma between each pair: three fields need two commas; with no fields nothing is
			// added and the header is just ,"h":{}.
			totalLength += numHeaderValues - 1;
		}
		
		//And finally, add in our closing bracket
		totalLength += jsonEnd.length;
		
		//Create our byte[] of the correct length
		byte[] jsonObject = new byte[totalLength];

		//Start copying in the various bits
		int currentOffset = copy(jsonHeader, jsonObject, 0);
		
		// Each written field decrements the remaining count and adds a comma only if more fields
		// follow, so the last field gets no trailing comma and the comma count matches the sizing
		// pass.
		if (theHeader.isAllowedMerge()) {
			currentOffset = copy(jsonAllowMergeHeader, jsonObject, currentOffset);
			currentOffset = copy(jsonTrue,jsonObject, currentOffset);
			if (--numHeaderValues > 0){
				currentOffset = copy(jsonComma, jsonObject, currentOffset);
			}
		}

		// String fields are framed as key prefix, raw bytes, closing quote, then the conditional
		// comma.
		if (theHeader.getPubHost() != null) {
			currentOffset = copy(jsonPubHostHeader, jsonObject, currentOffset);
			currentOffset = copy(theHeader.getPubHost(), jsonObject, currentOffset);
			currentOffset = copy(jsonQuote, jsonObject, currentOffset);
			if (--numHeaderValues > 0){
				currentOffset = copy(jsonComma, jsonObject, currentOffset);
			}
		}
		
		if (theHeader.getPubName() != null) {
			currentOffset = copy(jsonPubNameHeader, jsonObject, currentOffset);
			currentOffset = copy(theHeader.getPubName(), jsonObject, currentOffset);
			currentOffset = copy(jsonQuote, jsonObject, currentOffset);
			if (--numHeaderValues > 0){
				currentOffset = copy(jsonComma, jsonObject, currentOffset);
			}
		}
		
		if (theHeader.getSubHost() != null) {
			currentOffset = copy(jsonSubHostHeader, jsonObject, currentOffset);
			currentOffset = copy(theHeader.getSubHost(), jsonObject, currentOffset);
			currentOffset = copy(jsonQuote, jsonObject, currentOffset);
			if (--numHeaderValues > 0){
				currentOffset = copy(jsonComma, jsonObject, currentOffset);
			}
		}

		// The precomputed subID array doubles as the presence flag, so it is written exactly when
		// it was counted.
		if (subID != null) {
			final int subIDLengthOffset = copy(subID, jsonObject, copy(jsonSubIDHeader, jsonObject, currentOffset));
			currentOffset = subIDLengthOffset;

			if (--numHeaderValues > 0){
				currentOffset = copy(jsonComma, jsonObject, currentOffset);
			}
		}
		
		if (messageType != null) {
			final int messageTypeLengthOffset = copy(messageType, jsonObject, copy(jsonMessageTypeHeader, jsonObject, currentOffset));
			currentOffset = messageTypeLengthOffset;

			if (--numHeaderValues > 0){
				currentOffset = copy(jsonComma, jsonObject, currentOffset);
			}
		}
		
		// timeStamp is non-null only when it was counted, so the size and write steps stay paired.
		if (timeStamp != null) {
			final int timeStampLengthOffset = copy(timeStamp, jsonObject, copy(jsonTimeStampHeader, jsonObject, currentOffset));
			currentOffset = timeStampLengthOffset;

			if (--numHeaderValues > 0){
				currentOffset = copy(jsonComma, jsonObject, currentOffset);
			}
		}

		
		if (theHeader.isDelta()) {
			currentOffset = copy(jsonIsDeltaHeader, jsonObject, currentOffset);
			currentOffset = copy(jsonTrue, jsonObject, currentOffset);
			if (--numHeaderValues > 0){
				currentOffset = copy(jsonComma, jsonObject, currentOffset);
			}
		}
		
		if (theHeader.isRedelivered()) {
			currentOffset = copy(jsonIsRedeliveredHeader, jsonObject, currentOffset);
			currentOffset = copy(jsonTrue, jsonObject, currentOffset);
			if (--numHeaderValues > 0){
				currentOffset = copy(jsonComma, jsonObject, currentOffset);
			}
		}
		
		if (theHeader.isRegistered()) {
			currentOffset = copy(jsonIsRegisteredHeader, jsonObject, currentOffset);
			currentOffset = copy(jsonTrue, jsonObject, currentOffset);
			if (--numHeaderValues > 0){
				currentOffset = copy(jsonComma, jsonObject, currentOffset);
			}
		}
		
		//so there is a deadEID				
		if (deadEID != null) {
			// The dead event channel is written inside this block, just as it was only counted
			// when a dead EID existed.
			final int deadEIDLengthOffset = copy(deadEID, jsonObject, copy(jsonDeadEIDHeader, jsonObject, currentOffset));
			currentOffset = deadEIDLengthOffset;

			if (--numHeaderValues > 0){
				currentOffset = copy(jsonComma, jsonObject, currentOffset);
			}
			if (theHeader.myDeadEventChannel != null) {
				currentOffset = copy(jsonDeadEventChannelHeader, jsonObject, currentOffset);
				currentOffset = copy(theHeader.myDeadEventChannel, jsonObject, currentOffset);
				currentOffset = copy(jsonQuote, jsonObject, currentOffset);
				if (--numHeaderValues > 0){
					currentOffset = copy(jsonComma, jsonObject, currentOffset);
				}
			}
		}
		
		// Channel, realm and path follow the join EID, each with the same remaining-count comma
		// rule.
		if (joinEID != null) {
			final int joinEIDLengthOffset = copy(joinEID, jsonObject, copy(jsonJoinEIDHeader, jsonObject, currentOffset));
			currentOffset = joinEIDLengthOffset;

			if (--numHeaderValues > 0){
				currentOffset = copy(jsonComma, jsonObject, currentOffset);
			}
			if (theHeader.myJoinChannel != null) {
				currentOffset = copy(jsonJoinChannelHeader, jsonObject, currentOffset);
				currentOffset = copy(theHeader.myJoinChannel, jsonObject, currentOffset);
				currentOffset = copy(jsonQuote, jsonObject, currentOffset);
				if (--numHeaderValues > 0){
					currentOffset = copy(jsonComma, jsonObject, currentOffset);
				}
			}
			if (theHeader.myJoinRealm != null) {
				currentOffset = copy(jsonJoinRealmHeader, jsonObject, currentOffset);
				currentOffset = copy(theHeader.myJoinRealm, jsonObject, currentOffset);
				currentOffset = copy(jsonQuote, jsonObject, currentOffset);
				if (--numHeaderValues > 0){
					currentOffset = copy(jsonComma, jsonObject, currentOffset);
				}
			}
			if (theHeader.myJoinPath != null) {
				currentOffset = copy(jsonJoinPathHeader, jsonObject, currentOffset);
				currentOffset = copy(theHeader.myJoinPath, jsonObject, currentOffset);
				currentOffset = copy(jsonQuote, jsonObject, currentOffset);
				if (--numHeaderValues > 0){
					currentOffset = copy(jsonComma, jsonObject, currentOffset);
				}
			}
		}

		
		
		// delMode is only non-null when the message type was in 0 to 6, because it was encoded
		// inside that block of the sizing pass; it is written here, ahead of the other message
		// fields.
		if (delMode != null) {
			final int delModeLengthOffset = copy(delMode, jsonObject, copy(jsonDeliveryModeHeader, jsonObject, currentOffset));
			currentOffset = delModeLengthOffset;

			if (--numHeaderValues > 0){
				currentOffset = copy(jsonComma, jsonObject, currentOffset);
			}
		}
		
		//The remaining fields are only written for message types up to 6
		if (theHeader.getMessageType() != -1 && theHeader.getMessageType() <= 6) {
			// Message fields are written in the order they were counted, using the same null and
			// positive checks.
			if (theHeader.getMessageId() !=  null) {
				currentOffset = copy(jsonMessageIDHeader, jsonObject, currentOffset);
				currentOffset = copy(theHeader.getMessageId(), jsonObject, currentOffset);
				currentOffset = copy(jsonQuote, jsonObject, currentOffset);
				if (--numHeaderValues > 0){
					currentOffset = copy(jsonComma, jsonObject, currentOffset);
				}
			}
			
			if (theHeader.getCorrelationId() != null) {
				currentOffset = copy(jsonCorrelationIDHeader, jsonObject, currentOffset);
				currentOffset = copy(theHeader.getCorrelationId(), jsonObject, currentOffset);
				currentOffset = copy(jsonQuote, jsonObject, currentOffset);
				if (--numHeaderValues > 0){
					currentOffset = copy(jsonComma, jsonObject, currentOffset);
				}
			}
			
			if (theHeader.getType() != null) {
				currentOffset = copy(jsonTypeHeader, jsonObject, currentOffset);
				currentOffset = copy(theHeader.getType(), jsonObject, currentOffset);
				currentOffset = copy(jsonQuote, jsonObject, currentOffset);
				if (--numHeaderValues > 0){
					currentOffset = copy(jsonComma, jsonObject, currentOffset);
				}
			}
			
			// exp is non-null only when the expiration was positive and counted above.
			if (exp != null) {
				final int expLengthOffset = copy(exp, jsonObject, copy(jsonExpirationHeader, jsonObject, currentOffset));
				currentOffset = expLengthOffset;

				if (--numHeaderValues > 0){
					currentOffset = copy(jsonComma, jsonObject, currentOffset);
				}
			}
			
			if (theHeader.getDestination() != null) {
				currentOffset = copy(jsonDestinationHeader, jsonObject, currentOffset);
				currentOffset = copy(theHeader.getDestination(), jsonObject, currentOffset);
				currentOffset = copy(jsonQuote, jsonObject, currentOffset);
				if (--numHeaderValues > 0){
					currentOffset = copy(jsonComma, jsonObject, currentOffset);
				}
			}
			
			// priority was encoded only when positive, so its presence here matches the count.
			if (priority != null) {
				final int priorityLengthOffset = copy(priority, jsonObject, copy(jsonPriorityHeader, jsonObject, currentOffset));
				currentOffset = priorityLengthOffset;

				if (--numHeaderValues > 0){
					currentOffset = copy(jsonComma, jsonObject, currentOffset);
				}
			}
			
			if (theHeader.getUserId() != null) {
				currentOffset = copy(jsonUserIDHeader, jsonObject, currentOffset);
				currentOffset = copy(theHeader.getUserId(), jsonObject, currentOffset);
				currentOffset = copy(jsonQuote, jsonObject, currentOffset);
				if (--numHeaderValues > 0){
					currentOffset = copy(jsonComma, jsonObject, currentOffset);
				}
			}
			
			if (theHeader.getApplicationId() != null) {
				currentOffset = copy(jsonAppIDHeader, jsonObject, currentOffset);
				currentOffset = copy(theHeader.getApplicationId(), jsonObject, currentOffset);
				currentOffset = copy(jsonQuote, jsonObject, currentOffset);
				if (--numHeaderValues > 0){
					currentOffset = copy(jsonComma, jsonObject, currentOffset);
				}
			}
			
			if (theHeader.getReplyToName() != null) {
				currentOffset = copy(jsonReplyToHeader, jsonObject, currentOffset);
				currentOffset = copy(theHeader.getReplyToName(), jsonObject, currentOffset);
				currentOffset = copy(jsonQuote, jsonObject, currentOffset);
				if (--numHeaderValues > 0){
					currentOffset = copy(jsonComma, jsonObject, currentOffset);
				}
			}
			// Reply type is the final field written, so when present it is the last value and
			// takes no comma.
			if (replyToType != null) {
				currentOffset = copy(replyToType, jsonObject, copy(jsonReplyToType, jsonObject, currentOffset));
			}
		}
		
		//And finally, add in our closing bracket
		currentOffset = copy(jsonEnd, jsonObject, currentOffset);
		
		// Example: a header with only isDelta set and message type -1 gives
		// ,"h":{"_isDelta":true}.
		return jsonObject;
		
	}
	
	/**
	 * Returns the JSON byte array that represents this fEventDictionary
	 * @param aDictionary	the fEventDictionary to get the JSON of
	 * @return the JSON byte array of the fEventDictionary
	 */
	public static byte[] toJSON(fEventDictionary aDictionary, boolean isAscii) {
		//If we don't have a Dictionary, just return null
		if (aDictionary == null || aDictionary instanceof fProtobufDictionary) {
			// Null and protobuf dictionaries produce null, and the callers then omit the
			// dictionary entirely.
			return null;
		}
		
		//Holds the JSON bits of each entry
		byte[][] entry;
		//Will total the length of everything in the Dict 
		int totalLength = 0;
		
		//First Add in the start position
		totalLength += jsonStart.length;
		
		//We also need to add in the end bracket
		totalLength += jsonEnd.length;
		
		//Create the dictionary structure
		entry = new byte[aDictionary.getSize()][];
				
		//Int to hold the current key we are looking at
		int counter = 0;
		
		//Go through each Key in the fEventDictionary
		for (fStringEntry entryName: aDictionary.getKeySet()) {
			
			//Get the relevant bytes for the JSON
			byte[] JSON = getEntryBytes(entryName, aDictionary, isAscii);
			// Each entry is "key":value, so its size is the key bytes, two quotes, a colon and the
			// typed value; key "a" with Integer 5 gives "a":[4,5], which is 9 bytes.
			int lengthOfThisEntry = entryName.getBytes().length + JSON.length + jsonColon.length + (jsonQuote.length * 2);
			
			//If this isn't the first entry, add the comma
			if (counter > 0 ) {
				// The comma is put at the start of every entry after the first, so the joined
				// result has no trailing comma.
				lengthOfThisEntry = lengthOfThisEntry + jsonComma.length;
			}
			
			//Each entry is a key with value,independent to all other entries
			byte[] currentEntry = new byte[lengthOfThisEntry];
			
			int pos = 0; 
			//If not the first entry, add in a comma
			if (counter > 0) {
				pos = copy(jsonComma, currentEntry, 0);
			}
			pos = copy(jsonQuote, currentEntry, pos);
			pos = copy(entryName.getBytes(), currentEntry, pos);
			pos = copy(jsonQuote, currentEntry, pos);
			pos = copy(jsonColon, currentEntry, pos);
			// The typed value goes last; its length was already included in lengthOfThisEntry.
			copy(JSON, currentEntry, pos);
			
			entry[counter] = currentEntry;
			
			totalLength = totalLength + entry[counter].length;
			
			counter++; 
		}
		
		// totalLength now holds the braces plus every entry, so the joined array is filled
		// exactly, as in {"a":[4,5],"b":[0,"x"]}.
		byte[] dictValue = new byte[totalLength];
		
		//Now start writing it all into the one JSON byte[]
		int currentPos = 0;
		
		//Add the start
		currentPos = copy(jsonStart, dictValue, 0);
		
		//... Then each entry
		for (byte[] currentEntry: entry) {
			// Entries are copied in the same order they were built, commas already in place.
			currentPos = copy(currentEntry, dictValue, currentPos);
		}
		
		//... And finaly the end
		copy(jsonEnd, dictValue, currentPos);
		
		return dictValue;
		
	}
	
	
		
	/**
	 * Copies the whole source array and returns the offset just after it; System.arraycopy throws
	 * if the target is too small, so any mismatch between a sizing pass and its writing pass
	 * surfaces here.
	 */
	private static int copy(byte[] from, byte[] to, int offset){
		System.arraycopy(from, 0, to, offset, from.length);
		return offset+from.length;
	}


	
	/**
	 * Given a key from the fEventDictionary, and an fEventDictionary, will return the relevant byte[]
	 * of the JSON for this Key, for the fEventDictionary
	 * @param key the key from the fEventDictionary to process
	 * @param theDict the fEventDictionary that contains the key
	 * @return the byte[] of the JSON representation
	 */
	private static byte[] getEntryBytes(fStringEntry key, fEventDictionary theDict, boolean isAscii) {
		//The value the key has in the fEventDictionary we are publishing
		Object value;
		
		//Get the value we need from the current fEventDictionary
 		value = theDict.getNative(key);

 		// A null value is turned into an empty string, so it is written as [0,""].
 		if (value == null) {
 			//If the value is null,just add in an empty value to the fieldValue
 			value = "";
 		}

			
		//If the value is a String...
		if ((value instanceof fStringEntry) || (value instanceof String)) {
			byte[] val = null;
			// Both String and fStringEntry values are JSON-escaped and then wrapped in quotes,
			// tagged as string type 0.
			if (value instanceof String) {
				val = fURLHelper.escapeJSON(fStringByteConverter.convert((String)value));
			} else {
				val = fURLHelper.escapeJSON(((fStringEntry)value).getBytes());
			}
			return createDictionaryEntryString(val, dictionaryStringType);
		} else if (value instanceof Long) {
			byte[] val = null;
			if (isAscii) {
				// Longs follow the isAscii choice: 7 becomes [1,7] in ASCII mode or [1,[0,7]] in
				// the pair form.
				val = asciiEncode(((Long)value).longValue());
			} else {
				val = convertLongToArray(((Long)value).longValue());
			}
			return createDictionaryEntry(val, dictionaryLongType);
		} else if (value instanceof Double) {
			// Doubles and floats are written as ASCII text by the encoder, tagged 2 and 5.
			byte[] val = fAsciiEncoder.encodeDouble(((Double)value).doubleValue());
			return createDictionaryEntry(val, dictionaryDoubleType);
		} else if (value instanceof Boolean) {
			byte[] val;
			// Booleans use the shared true and false literals, as in [3,true].
			if (((Boolean)value).booleanValue()) {
				val = jsonTrue;
			} else {
				val = jsonFalse;
			}
			return createDictionaryEntry(val, dictionaryBooleanType);
		} else if (value instanceof Byte) {
			// The byte is widened to int with its sign, so a byte of -1 is written as -1, unlike
			// byte arrays, which are masked.
			byte[] val = fAsciiEncoder.encodeInt(((Byte)value).byteValue());
			return createDictionaryEntry(val, dictionaryByteType);
		} else if (value instanceof Integer) {
			byte[] val = fAsciiEncoder.encodeInt(((Integer)value).intValue());
			return createDictionaryEntry(val, dictionaryIntegerType);
		} else if (value instanceof Float) {
			byte[] val = fAsciiEncoder.encodeFloat(((Float)value).floatValue());
			return createDictionaryEntry(val, dictionaryFloatType);
		} else if (value instanceof Character) {
			// A char is JSON-escaped and quoted like a string but tagged 6.
			byte[] val = fURLHelper.escapeJSON(((Character)value).charValue());
			return createDictionaryEntryString(val, dictionaryCharType);
		} else if (value instanceof Short) {
			byte[] val = fAsciiEncoder.encodeInt(((Short)value).shortValue());
			return createDictionaryEntry(val, dictionaryShortType);
		} else if (value instanceof fEventDictionary) {
			// Nested dictionaries recurse through toJSON and appear as [9,{...}].
			byte[] val = toJSON((fEventDictionary)value, isAscii);
			return createDictionaryEntry(val, dictionaryDictionaryType);
		} else {
			// Any other value is treated as an array and gets the -1 layout.
			return convertArray(value, isAscii);
		}
	}
	
	private static byte[] convertArray(Object obj, boolean isAscii) {
		byte[][] singleValue = null;
		//Fixed part of the layout: [-1,type,[ ... ]]
		int singleOffset = jsonArrayStart.length * 2 + jsonArrayEnd.length * 2 + jsonComma.length * 2 + dictionaryArrayType.length;
		
		byte[] dictType = null;
		boolean isValueString = false;
		// Boxed arrays are turned into primitive arrays first, so the primitive casts in the
		// branches below also hold for Integer[], Long[] and the others.
		obj = unboxArray(obj);
		
		if (obj instanceof String[]) {
			isValueString = true;
			dictType = dictionaryStringType;
			//In case it is a String array 
			String[] tmp = (String[])obj;
			singleValue = new byte[tmp.length][];
			// n elements need n - 1 commas; for an empty array this adds -1, which the length
			// formula below offsets.
			singleOffset += singleValue.length - 1;
			for (int i = 0; i < tmp.length; i++) {
				singleValue[i] = fURLHelper.escapeJSON(fStringByteConverter.convert(tmp[i]));
				// String elements are escaped, and each one also needs two quotes around it.
				singleOffset += singleValue[i].length + jsonQuote.length * 2;
			}
		} else if (obj instanceof int[] || obj instanceof Integer[]) {
			dictType = dictionaryIntegerType;
			int[] tmp = (int[])obj;
			singleValue = new byte[tmp.length][];
			singleOffset += singleValue.length - 1;
			for (int i = 0; i < tmp.length; i++) {
				singleValue[i] = fAsciiEncoder.encodeInt(tmp[i]);
				singleOffset += singleValue[i].length;
			}
			
		} else if (obj instanceof long[] || obj instanceof Long[]) {
			dictType = dictionaryLongType;
			
			long[] tmp = (long[])obj;
			singleValue = new byte[tmp.length][];
			singleOffset += singleValue.length - 1;

			// Long elements follow the same isAscii choice as single longs, so the pair form puts
			// [high,low] inside the list.
			if (isAscii) {
				for (int i = 0; i < tmp.length; i++) {
					singleValue[i] = asciiEncode(tmp[i]);
					singleOffset += singleValue[i].length;
				}
			} else {
				for (int i = 0; i < tmp.length; i++) {
					singleValue[i] = convertLongToArray(tmp[i]);
					singleOffset += singleValue[i].length;
				}
			}
		} else if (obj instanceof double[] || obj instanceof Double[]) {
			dictType = dictionaryDoubleType;
			double[] tmp = (double[])obj;
			singleValue = new byte[tmp.length][];
			singleOffset += singleValue.length - 1;

			
			for (int i = 0; i < tmp.length; i++) {
				singleValue[i] = fAsciiEncoder.encodeDouble(tmp[i]);
				singleOffset += singleValue[i].length;
			}
			
		} else if (obj instanceof boolean[] || obj instanceof Boolean[]) {
			dictType = dictionaryBooleanType;
			boolean[] tmp = (boolean[])obj;
			singleValue = new byte[tmp.length][];
			singleOffset += singleValue.length - 1;

			
			for (int i = 0; i < tmp.length; i++) {
				// Booleans become the shared true or false bytes.
				singleValue[i] = asciiEncode(tmp[i]);
				singleOffset += singleValue[i].length;
			}
			
		} else if (obj instanceof float[] || obj instanceof Float[]) {

			dictType = dictionaryFloatType;
			float[] tmp = (float[])obj;
			singleValue = new byte[tmp.length][];
			singleOffset += singleValue.length - 1;

			for (int i = 0; i < tmp.length; i++) {
				singleValue[i] = fAsciiEncoder.encodeFloat(tmp[i]);
				singleOffset += singleValue[i].length;
			}
			
		} else if (obj instanceof char[] || obj instanceof Character[]) {
			dictType = dictionaryCharType;
			isValueString = true;
			char[] tmp = (char[])obj;
			singleValue = new byte[tmp.length][];
			singleOffset += singleValue.length - 1;

			for (int i = 0; i < tmp.length; i++) {
				// Char elements are escaped and quoted like strings, hence isValueString.
				singleValue[i] = fURLHelper.escapeJSON(tmp[i]);
				singleOffset += singleValue[i].length + jsonQuote.length * 2;
			}
		} else if (obj instanceof byte[] || obj instanceof Byte[]) {
			dictType = dictionaryByteType;
			byte[] tmp = (byte[])obj;
			singleValue = new byte[tmp.length][];
			singleOffset += singleValue.length - 1;

			for (int i = 0; i < tmp.length; i++) {
				// Bytes are masked to 0..255, so a byte of -1 is written as 255.
				singleValue[i] = fAsciiEncoder.encodeInt(tmp[i] & 0x000000FF);
				singleOffset += singleValue[i].length;
			}
		} else if (obj instanceof short[] || obj instanceof Short[]) {
			dictType = dictionaryShortType;
			short[] tmp = (short[])obj;
			singleValue = new byte[tmp.length][];
			singleOffset += singleValue.length - 1;

			for (int i = 0; i < tmp.length; i++) {
				singleValue[i] = fAsciiEncoder.encodeInt((int)tmp[i]);
				singleOffset += singleValue[i].length;
			}
		} else if (obj instanceof fEventDictionary[]) {
			dictType = dictionaryDictionaryType;
			fEventDictionary[] tmp = (fEventDictionary[])obj;
			singleValue = new byte[tmp.length][];
			singleOffset += singleValue.length - 1;
			for (int i = 0; i < tmp.length; i++) {
				// Nested dictionaries are each serialised by toJSON as a full {...} object.
				singleValue[i] = toJSON(tmp[i], isAscii);
				singleOffset += singleValue[i].length;
			}
		} 
		
		// Example int[]{1,23}: 8 fixed bytes + 1 comma + 1 + 2 digits + 1 type byte = 13 for
		// [-1,4,[1,23]]; an empty int[] gets +1 to cancel the -1 comma, giving 9 for [-1,4,[]].
		int jsonValueLength = singleOffset + dictType.length + (singleValue.length == 0 ? 1 : 0);


		byte[] jsonArray = new byte[jsonValueLength];
		int pos = copy(jsonArrayStart,jsonArray, 0);
		pos = copy(dictionaryArrayType, jsonArray, pos);
		pos = copy(dictType, jsonArray, copy(jsonComma, jsonArray, pos));
		//For second comma after the type
		pos = copy(jsonComma, jsonArray, pos);
		pos = copy(jsonArrayStart,jsonArray, pos);
		// Guards the loop so that no values are copied when singleValue was never filled.
		int valueLength = (singleValue == null) ? 0 : singleValue.length;
		for (int i = 0 ; i < valueLength; i++) {
			if (i > 0) { //Add in a comma between each value
				pos = copy(jsonComma, jsonArray, pos);
			}
			//If it is a String or char, we need to add in the " around it as well
			if (isValueString) {
				pos = copy(jsonQuote, jsonArray, pos);
				pos = copy(singleValue[i], jsonArray, pos);
				pos = copy(jsonQuote, jsonArray, pos);
			} else {
				pos = copy(singleValue[i], jsonArray, pos);
			}
		}
		// Two closing brackets: the first ends the value list, the second ends the outer [-1,...]
		// array.
		pos = copy(jsonArrayEnd,jsonArray, pos);
		copy(jsonArrayEnd,jsonArray, pos);
		return jsonArray;
	}
	
	/**
	 * Returns the input unchanged unless it is one of the listed boxed arrays; otherwise it builds
	 * a primitive array of the same length, and Array.set unwraps each element, throwing
	 * IllegalArgumentException on a null element.
	 */
	private static Object unboxArray(Object obj) {
		Class<?> type;
		if (obj instanceof Integer[]) type = int.class;
		else if (obj instanceof Long[]) type = long.class;
		else if (obj instanceof Double[]) type = double.class;
		else if (obj instanceof Boolean[]) type = boolean.class;
		else if (obj instanceof Float[]) type = float.class;
		else if (obj instanceof Character[]) type = char.class;
		else if (obj instanceof Byte[]) type = byte.class;
		else if (obj instanceof Short[]) type = short.class;
		else return obj;
		Object[] boxed = (Object[])obj;
		Object out = Array.newInstance(type, boxed.length);
		for (int i = 0; i < boxed.length; i++) {
			Array.set(out, i, boxed[i]);
		}
		return out;
	}
	
	/**
	 * Builds [type,value] for unquoted values; type "4" and value "12" give [4,12], 6 bytes.
	 */
	private static byte[] createDictionaryEntry(byte[] value, byte[] type) {
		int jsonValueLength = jsonArrayStart.length + value.length + jsonComma.length + type.length + jsonArrayEnd.length;
		byte[] jsonArray = new byte[jsonValueLength];
		int pos = copy(jsonArrayStart,jsonArray, 0);
		pos = copy(type, jsonArray, pos);
		pos = copy(jsonComma, jsonArray, pos);
		pos = copy(value, jsonArray, pos);
		copy(jsonArrayEnd,jsonArray, pos);
		return jsonArray;
	}
	
	/**
	 * Same as createDictionaryEntry but with quotes around the value, so type "0" and value "x"
	 * give [0,"x"].
	 */
	private static byte[] createDictionaryEntryString(byte[] value, byte[] type) {
		int jsonValueLength = jsonArrayStart.length + value.length + jsonComma.length + type.length + jsonArrayEnd.length + jsonQuote.length * 2;
		byte[] jsonArray = new byte[jsonValueLength];
		int pos = copy(jsonArrayStart,jsonArray, 0);
		pos = copy(type, jsonArray, pos);
		pos = copy(jsonComma, jsonArray, pos);
		pos = copy(jsonQuote, jsonArray, pos);
		pos = copy(value, jsonArray, pos);
		pos = copy(jsonQuote, jsonArray, pos);
		copy(jsonArrayEnd,jsonArray, pos);
		return jsonArray;
	}
	
	/**
	 * Parses the comma-separated form over the whole array, from 0 to its length, into a new
	 * dictionary.
	 */
	public static fEventDictionary toDictionary(byte[] byteArray, int maxSize) throws IOException {
		fEventDictionary d = new fEventDictionary();
		toDictionary(d, byteArray, 0, byteArray.length, maxSize);
		return d;
	}
	
	/**
	 * Returns the index of the next comma, or endPos when there is none, so callers treat endPos
	 * as the end of the last field.
	 */
	private static int findNextComma(byte[] payload, int startPos, int endPos) {
		for (; startPos < endPos; startPos++) {
			if (payload[startPos] == jsonCommaByte) {
				break;
			}
		}
		return startPos;
	}
	
	/**
	 * Returns the first index of value that is not preceded by an unescaped backslash, or -1;
	 * prevSet resets after a backslash pair, so in a\"b" a search for a quote skips the escaped
	 * one and stops at the last quote.
	 */
	private static int findNext(byte[] payload, int startPos, int endPos, byte value) {
		boolean prevSet = false;
		for (; startPos < endPos; startPos++) {
			if (payload[startPos] == value && prevSet == false) {
				break;
			}
			prevSet = (payload[startPos] == jsonEscapedCharacter && prevSet == false);
		}
		return startPos < endPos ? startPos : -1;
	}
	
	/**
	 * Returns the first byte that is not a space, tab, newline or carriage return, or -1 if the
	 * range is all whitespace.
	 */
	private static int nextValue(byte[] payload, int startPos, int endPos) {
		for (; startPos < endPos; startPos++) {
			if (payload[startPos] != jsonSpaceByte && payload[startPos] != jsonTabByte && payload[startPos] != jsonNewLineByte && payload[startPos] != jsonLineFeedByte) {
				return startPos;
			}
		}
		return -1;
	}

	/**
	 * Parses the typed JSON form over the whole array into a new dictionary.
	 */
	public static fEventDictionary jsonToDictionary(byte[] byteArray, int maxSize)throws IOException {
		fEventDictionary d = new fEventDictionary();
		jsonToDictionary(d, byteArray, 0, byteArray.length, maxSize);
		return d;
	}
	
	/**
	 * Expects each entry as "key":[type,value]; the loop finds a key's opening quote, its closing
	 * quote, then the '[' of its value, and resumes after the value's closing bracket until no
	 * further key quote is found.
	 */
	private static int jsonToDictionary(fEventDictionary d, byte[] byteArray, int startPos, int endPos, int maxSize) throws IOException {
		int objectStart = findNext(byteArray, startPos, endPos, jsonStartByte);
		while (objectStart < endPos) {
			objectStart = findNext(byteArray, objectStart, endPos, jsonKeyStart);
			if (objectStart == -1) {
				break;
			}
			int keyStart = objectStart + 1;//Skip over "
			int keyEnd = findNext(byteArray, keyStart, endPos, jsonKeyEnd);
			byte[] key = new byte[keyEnd-keyStart];
			System.arraycopy(byteArray, keyStart, key, 0, key.length);
			
			// valueStart lands on the type character: for "a" : [4, 12] it skips the '[' and any
			// whitespace and points at '4'.
			int valueStart = nextValue(byteArray,findNext(byteArray, keyEnd, endPos, jsonValueStartByte)+1, endPos);
			switch (byteArray[valueStart]) {
				case jsonStringType:
					// The string is taken from between the first two unescaped quotes after the
					// type and stored as those bytes, escape sequences included.
					int startIndex = findNext(byteArray, valueStart, endPos, jsonQuote[0]) + 1;
					int stringEndPos = findNext(byteArray, startIndex, endPos, jsonQuote[0]);
					byte[] tmp = new byte[stringEndPos-startIndex];
					System.arraycopy(byteArray, startIndex, tmp, 0, tmp.length);
					d.put(key, tmp);
					// Resumes scanning just past the ']' that closes this value.
					objectStart = findNext(byteArray, stringEndPos, endPos, jsonValueEndByte) + 1;
					break;
				case jsonLongType:
					// Numeric values start after the comma following the type, with leading
					// whitespace skipped, and end at the closing ']'; [1,42] gives 42.
					startIndex = nextValue(byteArray, findNext(byteArray, valueStart, endPos, jsonCommaByte) + 1, endPos);
					stringEndPos = findNext(byteArray, startIndex, endPos, jsonValueEndByte);
					d.put(key, fAsciiByteArrayToPrimitiveType.convertToLong(byteArray, startIndex, stringEndPos-startIndex));
					objectStart = stringEndPos + 1;
					break;
				case jsonDoubleType:
					startIndex = nextValue(byteArray, findNext(byteArray, valueStart, endPos, jsonCommaByte) + 1, endPos);
					stringEndPos = findNext(byteArray, startIndex, endPos, jsonValueEndByte);
					d.put(key, Double.valueOf(fAsciiByteArrayToPrimitiveType.convertToDouble(byteArray, startIndex, stringEndPos-startIndex)));
					objectStart = stringEndPos + 1;
					break;
				case jsonBooleanType:
					startIndex = nextValue(byteArray, findNext(byteArray, valueStart, endPos, jsonCommaByte) + 1, endPos);
					stringEndPos = findNext(byteArray, startIndex, endPos, jsonValueEndByte);
					// Only a value starting with f or F is false; any other first byte gives true.
					d.put(key, byteArray[startIndex] != 'f' && byteArray[startIndex] != 'F');
					objectStart = stringEndPos + 1;
					break;
				case jsonIntegerType:
					startIndex = nextValue(byteArray, findNext(byteArray, valueStart, endPos, jsonCommaByte) + 1, endPos);
					stringEndPos = findNext(byteArray, startIndex, endPos, jsonValueEndByte);
					d.put(key,fAsciiByteArrayToPrimitiveType.convertToInt(byteArray, startIndex, stringEndPos-startIndex));
					objectStart = stringEndPos + 1;
					break;
				case jsonFloatType:
					startIndex = nextValue(byteArray, findNext(byteArray, valueStart, endPos, jsonCommaByte) + 1, endPos);
					stringEndPos = findNext(byteArray, startIndex, endPos, jsonValueEndByte);
					d.put(key,fAsciiByteArrayToPrimitiveType.convertToFloat(byteArray, startIndex, stringEndPos-startIndex));
					objectStart = stringEndPos + 1;
					break;
				case jsonCharType:
					// The char value begins just after the opening quote; scanning resumes after
					// its closing quote.
					int sStartIndex = findNext(byteArray, valueStart, endPos, jsonQuote[0]) + 1;
					stringEndPos = findNext(byteArray, sStartIndex, endPos, jsonQuote[0]);
					
					d.put(key,fStringByteConverter.convert(byteArray, sStartIndex));
					objectStart = stringEndPos + 1;
					break;
				case jsonByteType:
					startIndex = nextValue(byteArray, findNext(byteArray, valueStart, endPos, jsonCommaByte) + 1, endPos);
					stringEndPos = findNext(byteArray, startIndex, endPos, jsonValueEndByte);
					d.put(key, (byte)fAsciiByteArrayToPrimitiveType.convertToInt(byteArray, startIndex, stringEndPos-startIndex));
					objectStart = stringEndPos + 1;
					break;
				case jsonShortType:
					startIndex = nextValue(byteArray, findNext(byteArray, valueStart, endPos, jsonCommaByte) + 1, endPos);
					stringEndPos = findNext(byteArray, startIndex, endPos, jsonValueEndByte);
					d.put(key,(short)fAsciiByteArrayToPrimitiveType.convertToInt(byteArray, startIndex, stringEndPos-startIndex));
					objectStart = stringEndPos + 1;
					break;
				case jsonDictionaryType:
					// Nested dictionaries are rejected with an IllegalArgumentException rather
					// than parsed.
					throw new IllegalArgumentException("Converting a JSON String containing a nested dictionary is currently not supported");
				case jsonArrayType: {
					//Only byte arrays are supported: [-1,7,[v1,v2,...]]
					int arrayPos = valueStart + 3;
					if (byteArray[arrayPos] == jsonByteType) {
						arrayPos += 2;
						int commaPos = findNextComma(byteArray, arrayPos, endPos);
						fAsciiByteArrayToPrimitiveType.convertToInt(byteArray, arrayPos, commaPos - arrayPos);
						int count = 0;
						int valuesEnd = findNext(byteArray, arrayPos, endPos, jsonValueEndByte);
						int valuesStart = findNext(byteArray, arrayPos, endPos, jsonValueStartByte);
						// The element count comes from the text between the inner brackets split
						// on commas, so 1,2,3 gives 3.
						byte[] values = new byte[new String(Arrays.copyOfRange(byteArray, valuesStart + 1, valuesEnd)).split(",").length];
						while (count < values.length) {
							values[count++] = (byte)fAsciiByteArrayToPrimitiveType.convertToInt(byteArray, arrayPos, commaPos - arrayPos);
							arrayPos = commaPos + 1;
							commaPos = findNextComma(byteArray, arrayPos, endPos);
						}
						// Byte arrays are stored under a String key built from the key bytes.
						d.put(fStringByteConverter.convert(key), values);
						objectStart = valuesEnd + 1;
						break;
					}
					throw new IllegalArgumentException("Converting a JSON String containing a array is currently not supported");
				}
				default:
					// Any other type character stops parsing with an IOException.
					throw new IOException("Failed to parse correctly");
			}
		}
		// Returns the scan position after the last value handled.
		return objectStart;
	}
	
	
	/**
	 * Expects key,type,value, repeated, where keys and string values are URL encoded and decoded
	 * in place in byteArray; returns the position where parsing stopped so nested calls can hand
	 * it back to their caller.
	 */
	private static int toDictionary(fEventDictionary d, byte[] byteArray, int startPos, int endPos, int maxSize) throws IOException {
		while (startPos < endPos) { 
			
			// The search starts one byte in, so a key always takes at least its first byte.
			int commaPos = findNextComma(byteArray, startPos+1, endPos);
			//The key is URL decoded in place, the result gives the decoded length
			int keyEnd = fURLHelper.decodeURLRewrite(byteArray, startPos, commaPos) + startPos;
			byte[] key = new byte[keyEnd-startPos];
			System.arraycopy(byteArray, startPos, key, 0, key.length);
			
			// startPos now sits on the type character that follows the key's comma.
			startPos = commaPos + 1;
			//Each value starts with its type character followed by a separator
			switch (byteArray[startPos]) {
				case jsonStringType:
					// Adding 2 skips the type character and its separator; k,4,12, gives key k,
					// integer type and value 12.
					startPos += 2;
					commaPos = findNextComma(byteArray, startPos, endPos);
					int len = commaPos-startPos;
					// The limit is checked on the encoded length, before decoding, which can only
					// shrink the value.
					if (len > maxSize) {
						throw new IOException("Incoming dictionary too large");
					}
					// The decoded length sizes the copy, so only the decoded bytes are kept.
					byte[] tmp = new byte[fURLHelper.decodeURLRewrite(byteArray, startPos, commaPos)];
					System.arraycopy(byteArray, startPos, tmp, 0, tmp.length);
					d.put(key, tmp);
					startPos = commaPos + 1;
					break;
				case jsonLongType:
					startPos += 2;
					commaPos = findNextComma(byteArray, startPos, endPos);
					d.put(key, fAsciiByteArrayToPrimitiveType.convertToLong(byteArray, startPos, commaPos-startPos));
					startPos = commaPos + 1;
					break;
				case jsonDoubleType:
					startPos += 2;
					commaPos = findNextComma(byteArray, startPos, endPos);
					d.put(key, Double.valueOf(fAsciiByteArrayToPrimitiveType.convertToDouble(byteArray, startPos, commaPos-startPos)));
					startPos = commaPos + 1;
					break;
				case jsonBooleanType:
					startPos += 2;
					commaPos = findNextComma(byteArray, startPos, endPos);
					// As in the JSON parser, only f or F means false.
					if (byteArray[startPos] == 'f' || byteArray[startPos] == 'F') {
						d.put(key, false);
					} else {
						d.put(key, true);
					}
					startPos = commaPos + 1;
					break;
				case jsonIntegerType:
					startPos += 2;
					commaPos = findNextComma(byteArray, startPos, endPos);
					d.put(key, fAsciiByteArrayToPrimitiveType.convertToInt(byteArray, startPos, commaPos-startPos));
					startPos = commaPos + 1;
					break;
				case jsonFloatType:
					startPos += 2;
					commaPos = findNextComma(byteArray, startPos, endPos);
					d.put(key, fAsciiByteArrayToPrimitiveType.convertToFloat(byteArray, startPos, commaPos-startPos));
					startPos = commaPos + 1;
					break;
				case jsonCharType:
					startPos += 2;
					commaPos = findNextComma(byteArray, startPos, endPos);
					// The char value is decoded in place before it is converted from its first
					// position.
					fURLHelper.decodeURLRewrite(byteArray, startPos, commaPos);
					d.put(key, fStringByteConverter.convert(byteArray, startPos));
					startPos = commaPos + 1;
					break;
				case jsonByteType:
					startPos += 2;
					commaPos = findNextComma(byteArray, startPos, endPos);
					d.put(key, (byte)fAsciiByteArrayToPrimitiveType.convertToInt(byteArray, startPos, commaPos-startPos));
					startPos = findNextComma(byteArray, commaPos, endPos) + 1;
					break;
				case jsonShortType:
					startPos += 2;
					commaPos = findNextComma(byteArray, startPos, endPos);
					d.put(key, (short)fAsciiByteArrayToPrimitiveType.convertToInt(byteArray, startPos, commaPos-startPos));
					startPos = commaPos + 1;
					break;
				case jsonDictionaryType:
					startPos += 2;
					fEventDictionary dict = new fEventDictionary();
					// The nested dictionary is parsed by a recursive call and stored once it
					// returns; its return value becomes the outer position.
					startPos = toDictionary(dict, byteArray, startPos, endPos, maxSize);
					d.put(key, dict);
					break;
				case jsonArrayType:
					// Adding 3 skips "-1," so extractArray starts on the element type, as in
					// k,-1,4,3,1,2,3, for an int array of length 3.
					startPos = extractArray(d, key, byteArray, startPos+3, endPos, maxSize);
					break;
				default://We ignore it
					// An unknown type byte is skipped by one position and parsing continues from
					// there.
					startPos++;
			}
			
		}
		return startPos;
	}
	
	private static int extractArray(fEventDictionary d, byte[] key, byte[] byteArray, int startPos, int endPos, int maxSize) throws IOException {
		// The array body is type, separator, element count, then each element followed by a comma.
		byte type = byteArray[startPos];
		startPos += 2;
		int commaPos = findNextComma(byteArray, startPos, endPos);
		int length = fAsciiByteArrayToPrimitiveType.convertToInt(byteArray, startPos, commaPos-startPos);
		startPos = commaPos + 1;
		//Every element takes at least one separator, so the count cannot exceed the remaining input
		if (length < 0 || length > endPos - startPos + 1) {
			throw new IOException("Invalid array length in incoming dictionary");
		}
		switch (type) {
			case jsonStringType:
				String[] s = new String[length];
				for (int i = 0; i < s.length; i++) {
					commaPos = findNextComma(byteArray,startPos,endPos);
					// Each string element is checked against maxSize before decoding, like single
					// string values.
					if (commaPos-startPos > maxSize) {
						throw new IOException("Incoming dictionary too large");
					}
					// escapedPosition is the end of the decoded text, so the String covers only
					// the decoded bytes.
					int escapedPosition = startPos + fURLHelper.decodeURLRewrite(byteArray, startPos, commaPos);
					s[i] = fStringByteConverter.convert(byteArray, startPos, escapedPosition - startPos);
					startPos = commaPos + 1;
				}
				d.put(key, s);
				break;
			case jsonLongType:
				long[] l = new long[length];
				for (int i = 0; i < l.length; i++) {
					commaPos = findNextComma(byteArray, startPos, endPos);
					l[i] = fAsciiByteArrayToPrimitiveType.convertToLong(byteArray, startPos, commaPos-startPos);
					startPos = commaPos + 1;
				}
				d.put(key, l);
				break;
			case jsonDoubleType:
				double[] db = new double[length];
				for (int i = 0; i < db.length; i++) {
					commaPos = findNextComma(byteArray, startPos, endPos);
					db[i] = fAsciiByteArrayToPrimitiveType.convertToDouble(byteArray, startPos, commaPos-startPos);
					startPos = commaPos + 1;
				}
				d.put(key, db);
				break;
			case jsonBooleanType:
				boolean[] b = new boolean[length];
				for (int i = 0; i < b.length; i++) {
					commaPos = findNextComma(byteArray, startPos, endPos);
					// Each element is false only if it starts with f or F.
					b[i] = !(byteArray[startPos] == 'f' || byteArray[startPos] == 'F');
					startPos = commaPos + 1;
				}
				d.put(key, b);
				break;
			case jsonIntegerType:
				int[] in = new int[length];
				startPos = commaPos + 1;
				for (int i = 0; i < in.length; i++) {
					commaPos = findNextComma(byteArray, startPos, endPos);
					in[i] = fAsciiByteArrayToPrimitiveType.convertToInt(byteArray, startPos, commaPos-startPos);
					startPos = commaPos + 1;
				}
				d.put(key, in);
				break;
			case jsonFloatType:
				float[] f= new float[length];
				for (int i = 0; i < f.length; i++) {
					commaPos = findNextComma(byteArray, startPos, endPos);
					f[i] = fAsciiByteArrayToPrimitiveType.convertToFloat(byteArray, startPos, commaPos-startPos);
					startPos = commaPos + 1;
				}
				d.put(key, f);
				break;
			case jsonCharType:
				char[] c = new char[length];
				for (int i = 0; i < c.length; i++) {
					commaPos = findNextComma(byteArray, startPos, endPos);
					fURLHelper.decodeURLRewrite(byteArray, startPos, commaPos);
					c[i] = fStringByteConverter.convert(byteArray, startPos);
					startPos = commaPos + 1;
				}
				d.put(key, c);
				break;
			case jsonByteType:
				byte[] bt = new byte[length];
				for (int i = 0; i < bt.length; i++) {
					commaPos = findNextComma(byteArray, startPos, endPos);
					bt[i] = (byte)fAsciiByteArrayToPrimitiveType.convertToInt(byteArray, startPos, commaPos-startPos);
					startPos = commaPos + 1;
				}
				// Byte arrays are stored under a String key, as in the JSON parser.
				d.put(fStringByteConverter.convert(key), bt);
				startPos = commaPos + 1;
				break;
			case jsonShortType:
				short[] sh = new short[length];
				for (int i = 0; i < sh.length; i++) {
					commaPos = findNextComma(byteArray, startPos, endPos);
					sh[i] = (short)fAsciiByteArrayToPrimitiveType.convertToInt(byteArray, startPos, commaPos-startPos);
					startPos = commaPos + 1;
				}
				d.put(key, sh);
				break;
			case jsonDictionaryType:
				fEventDictionary[] dct = new fEventDictionary[length];
				for (int i = 0; i < dct.length; i++) {
					fEventDictionary dict = new fEventDictionary();
					// Each nested dictionary is parsed in turn, each starting where the previous
					// one stopped.
					startPos = toDictionary(dict, byteArray, startPos, endPos, maxSize);
					dct[i] = dict;
				}
				d.put(key, dct);
				break;
		}
		return startPos;
	}
	
	//Encodes a long as [high,low] 32 bit halves, with the sign flagged in the high half
	private static byte[] convertLongToArray(long l) {
		// The sign is handled separately: the magnitude is split into halves and bit 31 of the
		// high half marks a negative value, so -5 gives [2147483648,5].
		boolean negative=false;
		if (l < 0) {
			negative = true;
			l = Math.abs(l);
		}
		// The high half is the top 32 bits and the low half the bottom 32 bits, so 2^32 + 7 gives
		// [1,7].
		long hiVal = l>>32;
		long loVal=0xFFFFFFFFL&l;
		if (negative) {
			hiVal|=0x80000000L;
		}

		byte[] hi = asciiEncode(hiVal);
		byte[] lo = asciiEncode(loVal);

		// Room for the two brackets, the comma and both digit strings.
		byte[] out = new byte[jsonArrayStart.length + jsonArrayEnd.length + hi.length + lo.length + jsonComma.length];
		int pos = 0;
		out[pos++] = jsonArrayStart[0];
		System.arraycopy(hi, 0, out, pos, hi.length);
		pos += hi.length;
		out[pos++] = jsonCommaByte;
		System.arraycopy(lo, 0, out, pos, lo.length);
		pos += lo.length;
		out[pos] = jsonArrayEnd[0];

		return out;
	}
	
	//Prevents instantiation of the JSONConverter class
	private JSONConverter() {
		
	}
	
	/**
	 * Length of the decimal text of Long.MIN_VALUE, 20 characters, so every long fits in the
	 * buffer.
	 */
	private static final int lSize = String.valueOf(Long.MIN_VALUE).length();

	/**
	 * The encoder fills the buffer from its end and returns the first used index, so the digits
	 * are copied out from there; 42 gives a start of 18 and the two bytes "42".
	 */
	public static byte[] asciiEncode(long val){
		byte[] buffer = new byte[lSize];
		int start = fAsciiEncoder.encodeLong(val, buffer);
		byte[] ret = new byte[buffer.length-start];
		System.arraycopy(buffer, start, ret, 0, buffer.length-start);
		return ret;
	}
	
	/**
	 * Shared arrays returned by asciiEncode(boolean); callers must not modify them, since every
	 * call hands out the same instances.
	 */
	private static final byte[] sTrue = convertString("true");
	private static final byte[] sFalse = convertString("false");
	
	/**
	 * Converts a String to bytes through fStringByteConverter, the same helper used for dictionary
	 * string values.
	 */
	public static byte[] convertString(String d) {
		return fStringByteConverter.convert(d);
	}
	
	  /**
     * Simple Boolean Encoder, nothing to encode or decode, just the value
     * @param aValue the boolean to encode
     * @return a byte[] of the boolean
     */
    public static byte[] asciiEncode(boolean aValue) {
        // Returns one of the two shared arrays, with no new allocation per call.
        if (aValue){
        	return sTrue;
        }
        return sFalse;
    }



}
