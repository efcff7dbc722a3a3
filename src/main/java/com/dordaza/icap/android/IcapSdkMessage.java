package com.dordaza.icap.android;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named message whose fields are kept as small JSON objects holding "key", "type" and "value".
 * getMessage turns it into an Android Message with the whole thing as one JSON string, and the
 * Message constructor reads that string back.
 */
public class IcapSdkMessage {
	public static final String TAG = "IcapSdkMessage";
	/**
	 * Maps each field name to its JSONObject field. Every setter replaces any earlier field under
	 * the same key, whatever its type.
	 */
	private HashMap<String, JSONObject> data;


	private String name;
	private Date time;
	private UUID uuid;
	
	/**
	 * IcapSdkMessage
	 * @param name - Name of the message.
	 */
	public IcapSdkMessage(String name){
		this.name = name;
		time = new Date();
		uuid = UUID.randomUUID();
		data = new HashMap<String, JSONObject>();
	}
	
	/**
	 * IcapSdkMessage
	 * @param message - Message whose "json" bundle string the field data is loaded from.
	 * @throws JSONException - Error during parsing(bad data in message).
	 */
	public IcapSdkMessage(Message message) throws JSONException {
        Bundle msgData = message.getData();
        // With no bundle, or no "json" string, the constructor returns early and name, time, uuid
        // and data all stay null.
        if(msgData == null)return;
        String json = msgData.getString("json");
        if(json == null)return;
        JSONObject itemJson = new JSONObject(json);
        String nameValue = itemJson.getString("name");
    	// The "data" value is read as text and parsed again below, so it may arrive as a JSON
    	// array or as a string holding one. getMessage sends an array.
    	String dataList = itemJson.getString("data");
		this.name = nameValue;
		// Time and UUID are always new here. The "time" and "guid" written by getMessage are never
		// read back, so a received copy gets its own values.
		this.time = new Date();
		this.uuid = UUID.randomUUID();
		try {
			// Only failures while parsing the field list are wrapped in IcapSdkException. Bad
			// JSON, a missing "name" or a missing "data" above throw the plain JSONException.
			JSONArray items = new JSONArray(dataList);
			data = new HashMap<String, JSONObject>();
			for(int i = 0; i < items.length(); i++){
				JSONObject jObject = items.getJSONObject(i);
				// If two entries share a key, the later one wins.
				data.put(jObject.getString("key"), jObject);
			}
		} catch (JSONException ex) {
			throw new IcapSdkException("Error handling message.  String data: " + dataList + " Error Message" + ex.getMessage(), ex);
		}
	}
	
	/**
	 * containsKey
	 * @param key - The case sensitive field name.
	 * @return boolean(has key or not).
	 */
	public boolean containsKey(String key){
		return data.containsKey(key);
	}
	
	/**
	 * getBoolean
	 * @param key - The case sensitive field name.
	 * @return boolean(value of field).
	 * @throws IcapSdkException - Key does not exist or field data is bad.
	 */
	public boolean getBoolean(String key) {
		// The key check gives a clear IcapSdkException for a missing key, because data.get would
		// return null. Keys are case sensitive.
		if(data.containsKey(key) == false)throw new IcapSdkException("Requested key that does not exist.  Key: " + key + " type: Boolean");
		JSONObject jsonData = data.get(key);
		try {
			// JSONObject.getBoolean also accepts the strings "true" and "false", so a value that
			// went through JSON text still reads back.
			return jsonData.getBoolean("value");
		} catch (JSONException ex) {
			throw new IcapSdkException("Error getting boolean: " + key, ex);
		}
	}
	
	/**
	 * getChar
	 * @param key - The case sensitive field name.
	 * @return char(first character of field value).
	 * @throws IcapSdkException - Key does not exist or field data is bad.
	 */
	public char getChar(String key) {
		if(data.containsKey(key) == false)throw new IcapSdkException("Requested key that does not exist.  Key: " + key + " type: char");
		JSONObject jsonData = data.get(key);
		try {
			String charValue = jsonData.getString("value");
			// Rejecting empty text here keeps charAt(0) from throwing an index exception. Any
			// characters after the first are ignored.
			if(charValue.isEmpty())throw new IcapSdkException("Field empty, bad data. Key: " + key + " type: char");

			return charValue.charAt(0);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error getting char: " + key, ex);
		}
	}
	
	/**
	 * getDataType
	 * @param key - The case sensitive field name.
	 * @return String(type name of field).
	 * @throws JSONException - error parsing field.
	 */
	public String getDataType(String key) throws JSONException{
		JSONObject jsonData = data.get(key);
		return jsonData.getString("type");
	}

	
	/**
	 * getDateTime
	 * @param key - The case sensitive field name.
	 * @return Date(value of field).
	 * @throws IcapSdkException - Key does not exist or field data is bad.
	 */
	public Date getDateTime(String key) {
		if(data.containsKey(key) == false)throw new IcapSdkException("Requested key that does not exist.  Key: " + key + " type: Date");
		JSONObject jsonData = data.get(key);
		try {
			String dateValue = jsonData.getString("value");
			if(dateValue.isEmpty())throw new IcapSdkException("Field empty, bad data. Key: " + key + " type: Date");
			// The text is expected in the ISO 8601 form that setDateTime writes through
			// IcapSdkUtils.
			return IcapSdkUtils.iso8601toDate(dateValue);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error getting Date: " + key, ex);
		}
	}
	
	/**
	 * getDecimal
	 * @param key - The case sensitive field name.
	 * @return BigDecimal(value of field).
	 * @throws IcapSdkException - Key does not exist or field data is bad.
	 */
	public BigDecimal getDecimal(String key) {
		if(data.containsKey(key) == false)throw new IcapSdkException("Requested key that does not exist.  Key: " + key + " type: BigDecimal");
		JSONObject jsonData = data.get(key);
		try {
			String decimalValue = jsonData.getString("value");
			if(decimalValue.isEmpty())throw new IcapSdkException("Field empty, bad data. Key: " + key + " type: BigDecimal");
			// Parsing the text keeps the exact digits and scale, so "0.10" comes back with scale
			// 2. Going through double would lose that.
			return new BigDecimal(decimalValue);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error getting BigDecimal: " + key, ex);
		}
	}
	
	/**
	 * getDouble
	 * @param key - The case sensitive field name.
	 * @return double(value of field).
	 * @throws IcapSdkException - Key does not exist or field data is bad.
	 */
	public double getDouble(String key) {
		if(data.containsKey(key) == false)throw new IcapSdkException("Requested key that does not exist.  Key: " + key + " type: double");
		JSONObject jsonData = data.get(key);
		try {
			String doubleValue = jsonData.getString("value");
			if(doubleValue.isEmpty())throw new IcapSdkException("Field empty, bad data. Key: " + key + " type: double");
			// getString turns a stored number into its text, so this reads both local and received
			// values. Only JSONException is caught, so a NumberFormatException from parsing
			// reaches the caller unwrapped, as in the other numeric getters.
			return Double.parseDouble(doubleValue);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error getting double: " + key, ex);
		}
	}
	
	/**
	 * getEmpty
	 * @param key - The case sensitive field name.
	 * @return null - always.
	 */
	public Object getEmpty(String key) {
		return null;
	}
	
	/**
	 * getGuid
	 * @param key - The case sensitive field name.
	 * @return UUID(value of field).
	 * @throws IcapSdkException - Key does not exist or field data is bad.
	 */
	public UUID getGuid(String key) {
		if(data.containsKey(key) == false)throw new IcapSdkException("Requested key that does not exist.  Key: " + key + " type: UUID");
		JSONObject jsonData = data.get(key);
		try {
			String uuidValue = jsonData.getString("value");
			if(uuidValue.isEmpty())throw new IcapSdkException("Field empty, bad data. Key: " + key + " type: UUID");
			return UUID.fromString(uuidValue);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error getting UUID: " + key, ex);
		}
	}
	
	/**
	 * getInt16
	 * @param key - The case sensitive field name.
	 * @return short(value of field)
	 * @throws IcapSdkException - Key does not exist or field data is bad.
	 */
	public short getInt16(String key) {
		if(data.containsKey(key) == false)throw new IcapSdkException("Requested key that does not exist.  Key: " + key + " type: 16-bit int");
		JSONObject jsonData = data.get(key);
		try {
			String shortValue = jsonData.getString("value");
			if(shortValue.isEmpty())throw new IcapSdkException("Field empty, bad data. Key: " + key + " type: 16-bit int");
			return Short.parseShort(shortValue);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error getting 16-bit int: " + key, ex);
		}
	}

	/**
	 * getInt32
	 * @param key - The case sensitive field name.
	 * @return int(value of field)
	 * @throws IcapSdkException - Key does not exist or field data is bad.
	 */
	public int getInt32(String key){
		if(data.containsKey(key) == false)throw new IcapSdkException("Requested key that does not exist.  Key: " + key + " type: 32-bit int");
		JSONObject jsonData = data.get(key);
		try {
			String numberValue = jsonData.getString("value");
			if(numberValue.isEmpty())throw new IcapSdkException("Field empty, bad data. Key: " + key + " type: 32-bit int");

			return Integer.parseInt(numberValue);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error getting 32-bit int: " + key, ex);
		}
	}

	/**
	 * getInt64
	 * @param key - The case sensitive field name.
	 * @return long(value of field)
	 * @throws IcapSdkException - Key does not exist or field data is bad.
	 */
	public long getInt64(String key) {
		if(data.containsKey(key) == false)throw new IcapSdkException("Requested key that does not exist.  Key: " + key + " type: 64-bit int");
		JSONObject jsonData = data.get(key);
		try {
			String numberValue = jsonData.getString("value");
			if(numberValue.isEmpty())throw new IcapSdkException("Field empty, bad data. Key: " + key + " type: 64-bit int");
			return Long.parseLong(numberValue);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error getting 64-bit int: " + key, ex);
		}
	}

	/**
	 * getInt8
	 * @param key - The case sensitive field name.
	 * @return byte(the number stored by setInt8)
	 * @throws IcapSdkException - Key does not exist or field data is bad.
	 */
	public byte getInt8(String key) {
		if(data.containsKey(key) == false)throw new IcapSdkException("Requested key that does not exist.  Key: " + key + " type: 8-bit int");
		JSONObject jsonData = data.get(key);
		try {
			String numberValue = jsonData.getString("value");
			if(numberValue.isEmpty())throw new IcapSdkException("Field empty, bad data. Key: " + key + " type: 8-bit int");
			return Byte.parseByte(numberValue);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error getting char: " + key, ex);
		}
	}
	
	/**
	 * getMessage
	 * @return Message of this message that can be sent via messenger.
	 */
	public Message getMessage() {
		Log.v(TAG, "getMessage()");
		// The Message comes from the shared pool through obtain, not from a constructor.
		Message msg = Message.obtain();
		JSONObject jsonData;
		try {
			jsonData = new JSONObject();
			jsonData.put("name", this.name);
			jsonData.put("time", IcapSdkUtils.dateToISO8601(this.time));
			// The UUID object is put as is and written out as its standard string form.
			jsonData.put("guid", this.uuid);
			JSONArray messageData = new JSONArray();
			// Fields are written in HashMap order, not in the order they were set, so receivers
			// must look fields up by "key".
			Set<String> keys = data.keySet();
			Iterator<String> i = keys.iterator();
			while(i.hasNext()){
				String key = i.next();
				JSONObject fieldData = data.get(key);
				messageData.put(fieldData);
			}
			jsonData.put("data", messageData);
			Bundle bundle = new Bundle();
			// The whole message travels as one string under "json", which is the bundle key the
			// Message constructor reads.
			bundle.putString("json", jsonData.toString());
			msg.setData(bundle);

		} catch (JSONException ex) {
			throw new IcapSdkException("Error creating message: " + ex.getMessage(), ex);
		}
		
		return msg;
		
	}

	/** 
	 * getName
	 * @return String name of the message.
	 */
	public String getName(){
		return name;
	}
	
	/**
	 * getSingle
	 * @param key - The case sensitive field name.
	 * @return float(value of field)
	 * @throws IcapSdkException - Key does not exist or field data is bad.
	 */
	public float getSingle(String key){
		if(data.containsKey(key) == false)throw new IcapSdkException("Requested key that does not exist.  Key: " + key + " type: single(float)");
		JSONObject jsonData = data.get(key);
		try {
			String floatValue = jsonData.getString("value");
			if(floatValue.isEmpty())throw new IcapSdkException("Field empty, bad data. Key: " + key + " type: single(float)");
			return Float.parseFloat(floatValue);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error getting single(float): " + key, ex);
		}
	}
	
	/** 
	 * getString
	 * @param key - The case sensitive field name.
	 * @return String(value of field)
	 * @throws IcapSdkException - Key does not exist or field data is bad.
	 */
	public String getString(String key){
		if(data.containsKey(key) == false)throw new IcapSdkException("Requested key that does not exist.  Key: " + key + " type: String");
		JSONObject jsonData = data.get(key);
		try {
			return jsonData.getString("value");
			
		} catch (JSONException ex) {
			throw new IcapSdkException("Error getting String: " + key, ex);
		}
	}
	/** 
	 * getTime
	 * @return Date the time the message was created.
	 */
	public Date getTime(){
		return time;
	}
	
	/** 
	 * getUInt16
	 * @param key - The case sensitive field name.
	 * @return int(value of field)
	 * @throws IcapSdkException - Key does not exist or field data is bad.
	 */
	public int getUInt16(String key){
		if(data.containsKey(key) == false)throw new IcapSdkException("Requested key that does not exist.  Key: " + key + " type: unsigned 16-bit int");
		JSONObject jsonData = data.get(key);
		try {
			String int16Value = jsonData.getString("value");
			if(int16Value.isEmpty())throw new IcapSdkException("Field empty, bad data. Key: " + key + " type: unsigned 16-bit int");
			// An int is returned so that values up to 65535 fit. The range is not checked, so any
			// text that parses as an int is accepted.
			return Integer.parseInt(int16Value);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error getting unsigned 16-bit int: " + key, ex);
		}
	}

	/** 
	 * getUInt32
	 * @param key - The case sensitive field name.
	 * @return long(value of field)
	 * @throws IcapSdkException - Key does not exist or field data is bad.
	 */
	public long getUInt32(String key) {
		if(data.containsKey(key) == false)throw new IcapSdkException("Requested key that does not exist.  Key: " + key + " type: unsigned 32-bit int");
		JSONObject jsonData = data.get(key);
		try {
			String numberValue = jsonData.getString("value");
			if(numberValue.isEmpty())throw new IcapSdkException("Field empty, bad data. Key: " + key + " type: unsigned 32-bit int");
			// A long holds the unsigned 32-bit range, for example 4294967295. Any long that parses
			// is accepted.
			return Long.parseLong(numberValue);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error getting unsigned 32-bit int: " + key, ex);
		}
	}
	
	/** 
	 * getUInt64
	 * @param key - The case sensitive field name.
	 * @return BigInteger(value of field)
	 * @throws IcapSdkException - Key does not exist or field data is bad.
	 */
	public BigInteger getUInt64(String key) {
		if(data.containsKey(key) == false)throw new IcapSdkException("Requested key that does not exist.  Key: " + key + " type: unsigned 64-bit int");
		JSONObject jsonData = data.get(key);
		try {
			String numberValue = jsonData.getString("value");
			if(numberValue.isEmpty())throw new IcapSdkException("Field empty, bad data. Key: " + key + " type: unsigned 64-bit int");
			// BigInteger holds values above Long.MAX_VALUE, such as 18446744073709551615.
			// setUInt64 stores the BigInteger's text, which is read back here.
			return new BigInteger(numberValue);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error getting unsigned 64-bit int: " + key, ex);
		}
	}
	
	

	/** 
	 * getUInt8
	 * @param key - The case sensitive field name.
	 * @return short(value of field)
	 * @throws IcapSdkException - Key does not exist or field data is bad.
	 */
	public short getUInt8(String key){
		if(data.containsKey(key) == false)throw new IcapSdkException("Requested key that does not exist.  Key: " + key + " type: unsigned 8-bit int");
		JSONObject jsonData = data.get(key);
		try {
			String byteValue = jsonData.getString("value");
			if(byteValue.isEmpty())throw new IcapSdkException("Field empty, bad data. Key: " + key + " type: unsigned 8-bit int");

			// A short holds 0 to 255, so 255 is not stored as the byte -1. The range is not
			// checked.
			return Short.parseShort(byteValue);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error getting unsigned 8-bit int: " + key, ex);
		}
	}

	/**
	 * getUInt8Array
	 * @param key - The case sensitive field name.
	 * @return short[](values parsed from the bracketed, comma separated field)
	 * @throws IcapSdkException - Key does not exist or field data is bad.
	 */
	public short[] getUInt8Array(String key){
		if(data.containsKey(key) == false)throw new IcapSdkException("Requested key that does not exist.  Key: " + key + " type: UUID");
		JSONObject jsonData = data.get(key);
		try {
			String uint8Values = jsonData.getString("value");
			if(uint8Values.isEmpty())throw new IcapSdkException("Field empty, bad data. Key: " + key + " type: UUID");
			// The value is expected in the form Arrays.toString gives, as written by
			// setUInt8Array. The outer brackets are dropped first. For example "[1, 2, 3]" becomes
			// "1, 2, 3", is split on commas, and each part is stripped of whitespace, giving {1,
			// 2, 3}.
			uint8Values = uint8Values.substring(1, (uint8Values.length() - 1));
			// An empty array, "[]", has no parts.
			String[] splitString = uint8Values.isEmpty() ? new String[0] : uint8Values.split(",");
			short[] returnData = new short[splitString.length];
			for(int i = 0; i < returnData.length; i++){
				returnData[i] = Short.parseShort(splitString[i].replaceAll("\\s+",""));
			}
			return returnData;
		} catch (JSONException ex) {
			throw new IcapSdkException("Error getting UUID: " + key, ex);
		}
	}

	/** 
	 * getUUID
	 * @return UUID
	 */
	public UUID getUUID(){
		return uuid;
	}
	
	/**
	 * getValue
	 * @param key - The case sensitive field name.
	 * @return String(value of field).
	 * @throws JSONException - error parsing field
	 */
	public String getValue(String key) throws JSONException{
		// Unlike the typed getters there is no key check, and any stored value is returned as its
		// text.
		JSONObject jsonData = data.get(key);
		return jsonData.getString("value");
	}
	
	
	/**
	 * setBoolean
	 * @param key - the case sensitive field name.
	 * @param value - Value of field.
	 * @throws IcapSdkException - Error building field.
	 */
	public void setBoolean(String key, boolean value){
		// Each setter builds a fresh field object. The "type" string it writes is what getDataType
		// later returns.
		JSONObject message = new JSONObject();
		
		try {
			message.put("key", key);
			message.put("type", "Boolean");
			message.put("value", value);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error setting boolean: " + key, ex);
		}
		data.put(key, message);
	}
	
	
	/**
	 * setChar
	 * @param key - the case sensitive field name.
	 * @param value - Value of field.
	 * @throws IcapSdkException - Error building field.
	 */
	public void setChar(String key, char value){
		JSONObject message = new JSONObject();
		
		try {
			message.put("key", key);
			message.put("type", "Char");
			// The char goes in as a Character. After a round trip through JSON text it becomes a
			// one-character string, which getChar reads with getString.
			message.put("value", Character.valueOf(value));
		} catch (JSONException ex) {
			throw new IcapSdkException("Error setting boolean: " + key, ex);
		}
		data.put(key, message);
	}
	
	/**
	 * setDateTime - stores the date as an ISO 8601 string.
	 * @param key - the case sensitive field name.
	 * @param value - Value of field.
	 * @throws IcapSdkException - Error building field.
	 */
	public void setDateTime(String key, Date value){
		JSONObject message = new JSONObject();
		
		try {
			message.put("key", key);
			message.put("type", "DateTime");
			// Stored as ISO 8601 text so getDateTime can parse it back into a Date.
			message.put("value", IcapSdkUtils.dateToISO8601(value));
		} catch (JSONException ex) {
			throw new IcapSdkException("Error setting dateTime: " + key, ex);
		}
		data.put(key, message);
	}

	/**
	 * setDecimal
	 * @param key - the case sensitive field name.
	 * @param value - Value of field.
	 * @throws IcapSdkException - Error building field.
	 */
	public void setDecimal(String key, BigDecimal value){
		JSONObject message = new JSONObject();
		
		try {
			message.put("key", key);
			message.put("type", "Decimal");
			// Stored as text so the exact digits survive JSON. A null value throws
			// NullPointerException before anything is stored.
			message.put("value", value.toString());
		} catch (JSONException ex) {
			throw new IcapSdkException("Error setting decimal: " + key, ex);
		}
		data.put(key, message);
	}
	
	/**
	 * setDouble
	 * @param key - the case sensitive field name.
	 * @param value - Value of field.
	 * @throws IcapSdkException - Error building field.
	 */
	public void setDouble(String key, double value){
		JSONObject message = new JSONObject();
		
		try {
			message.put("key", key);
			message.put("type", "Double");
			// JSONObject.put(double) throws JSONException for NaN or infinite values. That
			// surfaces here as IcapSdkException, and no field is stored.
			message.put("value", value);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error setting double: " + key, ex);
		}
		data.put(key, message);
	}
	
	/**
	 * setGuid
	 * @param key - the case sensitive field name.
	 * @param value - Value of field.
	 * @throws IcapSdkException - Error building field.
	 */
	public void setGuid(String key, UUID value){
		JSONObject message = new JSONObject();
		
		try {
			message.put("key", key);
			message.put("type", "String");
			// The UUID is stored in its standard string form, which getGuid parses back. A null
			// value throws NullPointerException.
			message.put("value", value.toString());
		} catch (JSONException ex) {
			throw new IcapSdkException("Error setting GUID: " + key, ex);
		}
		data.put(key, message);
	}

	/**
	 * setInt16
	 * @param key - the case sensitive field name.
	 * @param value - Value of field.
	 * @throws IcapSdkException - Error building field.
	 */
	public void setInt16(String key, short value) {
		JSONObject message = new JSONObject();
		
		try {
			message.put("key", key);
			message.put("type", "Int16");
			message.put("value", value);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error setting signed 16-bit integer: " + key, ex);
		}
		data.put(key, message);
	}

	/**
	 * setInt32
	 * @param key - the case sensitive field name.
	 * @param value - Value of field.
	 * @throws IcapSdkException - Error building field.
	 */
	public void setInt32(String key, int value) {
		JSONObject message = new JSONObject();
		
		try {
			message.put("key", key);
			message.put("type", "Int32");
			message.put("value", value);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error setting signed 32-bit integer: " + key, ex);
		}
		data.put(key, message);
	}
	
	/**
	 * setInt64
	 * @param key - the case sensitive field name.
	 * @param value - Value of field.
	 * @throws IcapSdkException - Error building field.
	 */
	public void setInt64(String key, long value) {
		JSONObject message = new JSONObject();
		
		try {
			message.put("key", key);
			message.put("type", "Int64");
			message.put("value", value);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error setting signed 64-bit integer: " + key, ex);
		}
		data.put(key, message);
	}
	
	/**
	 * setInt8
	 * @param key - the case sensitive field name.
	 * @param value - Value of field.
	 * @throws IcapSdkException - Error building field.
	 */
	public void setInt8(String key, byte value){
		JSONObject message = new JSONObject();
		
		try {
			message.put("key", key);
			message.put("type", "Int8");
			message.put("value", value);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error setting 8-bit integer: " + key, ex);
		}
		data.put(key, message);
	}
	
	/**
	 * setSingle
	 * @param key - the case sensitive field name.
	 * @param value - Value of field.
	 * @throws IcapSdkException - Error building field.
	 */
	public void setSingle(String key, float value){
		JSONObject message = new JSONObject();
		
		try {
			message.put("key", key);
			message.put("type", "Single");
			// The float is widened to double, so NaN and infinite values are rejected as in
			// setDouble. For example 0.1f is written as 0.10000000149011612, and getSingle's
			// parseFloat turns that back into 0.1f.
			message.put("value", value);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error setting single: " + key, ex);
		}
		data.put(key, message);
	}
	
	/**
	 * setString
	 * @param key - the case sensitive field name.
	 * @param value - Value of field.
	 * @throws IcapSdkException - Error building field.
	 */
	public void setString(String key, String value){
		JSONObject message = new JSONObject();
		
		try {
			message.put("key", key);
			message.put("type", "String");
			// Putting a null value removes the "value" entry, so getString on this key then fails
			// with IcapSdkException.
			message.put("value", value);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error setting String: " + key, ex);
		}
		data.put(key, message);
	}
	
	/**
	 * setUInt16
	 * @param key - the case sensitive field name.
	 * @param value - Value of field.
	 * @throws IcapSdkException - Error building field.
	 */
	public void setUInt16(String key, int value){
		JSONObject message = new JSONObject();
		
		try {
			message.put("key", key);
			message.put("type", "UInt16");
			message.put("value", value);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error setting unsigned 16-bit integer: " + key, ex);
		}
		data.put(key, message);
	}
	

	/**
	 * setUInt32
	 * @param key - the case sensitive field name.
	 * @param value - Value of field.
	 * @throws IcapSdkException - Error building field.
	 */
	public void setUInt32(String key, long value){
		JSONObject message = new JSONObject();
		
		try {
			message.put("key", key);
			message.put("type", "UInt32");
			message.put("value", value);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error setting unsigned 32-bit integer: " + key, ex);
		}
		data.put(key, message);
	}

	
	/**
	 * setUInt64
	 * @param key - the case sensitive field name.
	 * @param value - Value of field.
	 * @throws IcapSdkException - Error building field.
	 */
	public void setUInt64(String key, BigInteger value){
		JSONObject message = new JSONObject();
		
		try {
			message.put("key", key);
			message.put("type", "UInt64");
			// Stored as text so values above Long.MAX_VALUE survive JSON.
			message.put("value", value.toString());
		} catch (JSONException ex) {
			throw new IcapSdkException("Error setting unsigned 64-bit integer: " + key, ex);
		}
		data.put(key, message);
	}

	/**
	 * setUInt8
	 * @param key - the case sensitive field name.
	 * @param value - Value of field.
	 * @throws IcapSdkException - Error building field.
	 */
	public void setUInt8(String key, short value){
		JSONObject message = new JSONObject();
		
		try {
			message.put("key", key);
			message.put("type", "UInt8");
			message.put("value", value);
		} catch (JSONException ex) {
			throw new IcapSdkException("Error setting unsigned 8-bit integer: " + key, ex);
		}
		data.put(key, message);
	}

	/**
	 * setUInt8Array
	 * @param key - the case sensitive field name.
	 * @param value - Value of field.
	 * @throws IcapSdkException - Error building field.
	 */
	public void setUInt8Array(String key, short[] value){
		JSONObject message = new JSONObject();
		
		try {
			message.put("key", key);
			message.put("type", "String");
			// Arrays.toString writes "[1, 2, 3]", the bracketed, comma-separated form that
			// getUInt8Array expects.
			message.put("value", Arrays.toString(value));
		} catch (JSONException ex) {
			throw new IcapSdkException("Error setting GUID: " + key, ex);
		}
		data.put(key, message);
	}
}
