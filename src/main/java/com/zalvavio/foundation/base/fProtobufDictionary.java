package com.zalvavio.foundation.base;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.JavaType;
import com.google.protobuf.Descriptors.FieldDescriptor.Type;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Message.Builder;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * An event dictionary backed by a protobuf message
 */
public class fProtobufDictionary extends fEventDictionary {
	
    /**
     * Descriptor that every key lookup goes through; null only when a constructor was given a null
     * descriptor or builder, and then every keyed accessor fails on it.
     */
    private final Descriptor type;
    private final boolean isValidDictionary;
    private Message msg;
	
    /**
     * Constructor, using a protobuf descriptor.
     * @param type the type of dictionary to create
     * @param template the binary data to decode 
     */
	public fProtobufDictionary(Descriptor type, byte[] template) {
		if (type == null) {
            isValidDictionary = false;
            this.type = null;
		} else {
			this.type = type;
			try {
				// A template that does not parse leaves msg null and the dictionary reports itself
				// invalid; any later access to msg then fails.
				msg = DynamicMessage.parseFrom(this.type, template);
			} catch (InvalidProtocolBufferException ipbe) {
			}
			// Validity records that a descriptor was supplied and that the template decoded.
			isValidDictionary = msg != null;
		}
	}

	/**
	 * Wraps an already-built message without copying; used to expose nested message fields as
	 * dictionaries of their own.
	 */
	fProtobufDictionary(Message sourcedMsg) {
        type = sourcedMsg.getDescriptorForType();
        msg = sourcedMsg;
        isValidDictionary = true;
	}
	
	/**
     * Constructor, using protobuf generated object.
     * @param builder the type of dictionary to create
     * @param template the binary data to decode 
     */
	public fProtobufDictionary(Message.Builder builder, byte[] template) {
		if (builder == null) {
            isValidDictionary = false;
            this.type = null;
		} else {
			// The builder is cloned so merging the template never changes the caller's builder.
			Builder clone = builder.clone();
			type = clone.getDescriptorForType();
			try {
				// Merges the template on top of whatever the clone already holds, so fields set on
				// the caller's builder survive unless the template overrides them.
				msg = clone.mergeFrom(template).build();
			} catch (InvalidProtocolBufferException ipbe) {
			}
			isValidDictionary = msg != null;
		}
	}
	
    public final class dummyClass{}
    
    /**
     * Returns true if this dictionary contains the given key
     * @param keyName a String representing the key
     * @return true if this dictionary contains the given key, otherwise false
     */
    public boolean containsKey(String keyName) {
    	// A name that is not a field gives false. A repeated field counts as present when it has
    	// entries; any other field follows protobuf hasField.
    	FieldDescriptor field = type.findFieldByName(keyName);
    	if (field != null) {
    		return field.isRepeated() ? msg.getRepeatedFieldCount(field) > 0 : msg.hasField(field);
    	} else {
    		return false;
    	}
    }
    
    /**
     * Returns a Java object representation of the given field/key
     * @param keyName the name of the field to get
     * @return an object representation of the field
     */
    @Override
	public Object get(byte[] keyName) {
		return super.get(keyName);
	}
   
	/**
     * Returns a Java object representation of the given field/key
     * @param keyName the name of the field to get
     * @return an object representation of the field
     */
    @Override
	public Object get(String keyName) {
		FieldDescriptor field = type.findFieldByName(keyName);
		if (field == null) {
			// An unknown field name falls back to a nested message type of that name, so the
			// result can be a Descriptor or null rather than a value.
			return type.findNestedTypeByName(keyName);
		}
		if (field.isRepeated()) {
			final int repeatedFieldCount = msg.getRepeatedFieldCount(field);
			// Both branches are null, so a repeated field with no entries returns null, not an
			// empty array.
			Object ret = repeatedFieldCount > 0 ? null : null;
			if (repeatedFieldCount > 0) {
				// The element class is taken from the first entry, so every entry is expected to
				// share it.
				if (msg.getRepeatedField(field, 0).getClass().equals(EnumValueDescriptor.class)) {
					ret = new String[repeatedFieldCount];
					for (int j=0;j < repeatedFieldCount;j++) {
						List<EnumValueDescriptor> list = field.getEnumType().getValues();
						// Enum entries are returned by name; the lookup in the value list gives
						// back the same descriptor whose name is read.
						Array.set(ret, j, list.get(list.indexOf(msg.getRepeatedField(field, j))).getName());
					}
				} else {
					Class<? extends Object> c = msg.getRepeatedField(field, 0).getClass();
					if (c.equals(Long.class)) {
						// Long elements get a primitive long array, filled by Array.set unwrapping
						// each Long.
						ret = new long[repeatedFieldCount];
					} else if (c.equals(DynamicMessage.class)) {
						fProtobufDictionary[] array = new fProtobufDictionary[repeatedFieldCount];
						for (int j=0;j < repeatedFieldCount;j++) {
							Array.set(array, j, new fProtobufDictionary((DynamicMessage)msg.getRepeatedField(field, j)));
						}
						// Repeated nested messages return early as an array of wrapping
						// dictionaries and skip the generic copy below.
						return array;
					} else {
						// Any other element class gets an array of that boxed class, for example
						// Integer[] rather than int[].
						ret = Array.newInstance(c, repeatedFieldCount);
					}
					for (int j=0;j < repeatedFieldCount;j++) {
						Array.set(ret, j, msg.getRepeatedField(field, j));
					}
				}
			}
			return ret;
		} else {
			Object retObj = msg.getField(field);
			// Singular fields convert by declared type: enums to their name, messages to a
			// wrapping dictionary, bytes to a fresh byte array; the rest come back as protobuf's
			// boxed value.
			if (type.findFieldByName(keyName).getType() == Type.ENUM) {
				List<EnumValueDescriptor> list = field.getEnumType().getValues();
				return list.get(list.indexOf(retObj)).getName();
			} else if (type.findFieldByName(keyName).getType() == Type.MESSAGE) {
				return new fProtobufDictionary((Message)retObj);
			} else if (type.findFieldByName(keyName).getType() == Type.BYTES) {
				return ((ByteString)retObj).toByteArray();
			} else {
				return retObj;
			}
		}
	}

    /**
     * Returns the value of the given key as a boolean
     * @param keyName the name of the field to get
     * @return the value of the field as a boolean
     */
    @Override
	public boolean getBoolean(byte[] keyName) {
		return super.getBoolean(keyName);
	}

    /**
     * Returns the value of the given key as a boolean
     * @param keyName the name of the field to get
     * @return the value of the field as a boolean
     */
    @Override
	public boolean getBoolean(String keyName) {
    	// An unknown key gives a null field and a NullPointerException here; the same holds for
    	// every typed getter below.
    	FieldDescriptor field = type.findFieldByName(keyName);
    	// A field of another type gives false rather than a conversion.
    	if (field.getJavaType().equals(JavaType.BOOLEAN)) {
			return (Boolean) msg.getField(field);
		} else {
			return false;
		}
	}
    
    /**
     * Returns the value of the given key as a boolean array
     * @param keyName the name of the field to get
     * @return the value of the field as a boolean array
     */
    public boolean[] getBooleanArray(String keyName) {
    	FieldDescriptor field = type.findFieldByName(keyName);
    	// Only the Java type is checked; a singular boolean field reaches getRepeatedFieldCount,
    	// which protobuf rejects.
    	if (field.getJavaType().equals(JavaType.BOOLEAN)) {
    		final int repeatedFieldCount = msg.getRepeatedFieldCount(field);
    		boolean[] ret = new boolean[repeatedFieldCount];
    		for (int x=0;x < repeatedFieldCount;x++) {
    			ret[x] = (Boolean) msg.getRepeatedField(field, x);
    		}
    		return ret;
    	} else {
    		return null;
    	}
    }

    /**
     * Returns the value of the given key as a byte
     * @param keyName the name of the field to get
     * @return the value of the field as a byte
     */
    public byte getByte(String keyName) {
    	FieldDescriptor field = type.findFieldByName(keyName);
    	if (field.getJavaType().equals(JavaType.BYTE_STRING)) {
			// Only the first byte is read; an empty bytes value makes byteAt throw.
			return ((ByteString) msg.getField(field)).byteAt(0);
		} else {
			return 0;
		}
	}
    
    /**
     * Returns the value of the given key as a byte array
     * @param keyName the name of the field to get
     * @return the value of the field as a byte array
     */
    public byte[] getByteArray(String keyName) {
    	FieldDescriptor field = type.findFieldByName(keyName);
    	if (field.getJavaType().equals(JavaType.BYTE_STRING)) {
			return ((ByteString) msg.getField(field)).toByteArray();
		} else {
			return null;
		}
    }

    /**
     * Returns the value of the given key as a chacracter
     * @param keyName the name of the field to get
     * @return the value of the field as a character
     */
    public char getChar(String keyName) {
    	FieldDescriptor field = type.findFieldByName(keyName);
    	if (field.getJavaType().equals(JavaType.STRING)) {
			// Only the first character is returned; an empty string makes charAt throw.
			return ((String) msg.getField(field)).charAt(0);
		} else {
			return (char)0;
		}
    }

    /**
     * Returns the value of the given key as a character array
     * @param keyName the name of the field to get
     * @return the value of the field as a character array
     */
    public char[] getCharArray(String keyName) {
    	FieldDescriptor field = type.findFieldByName(keyName);
    	if (field.getJavaType().equals(JavaType.STRING)) {
    		final int repeatedFieldCount = msg.getRepeatedFieldCount(field);
    		char[] ret = new char[repeatedFieldCount];
    		for (int x=0;x < repeatedFieldCount;x++) {
    			// Each string entry contributes only its first character, so "ab" and "ax" both
    			// yield 'a'.
    			ret[x] = ((String) msg.getRepeatedField(field, x)).charAt(0);
    		}
    		return ret;
    	} else {
    		return null;
    	}
    }
    
    /**
     * Returns the class type of the given key
     * @param keyName the name of the field
     * @return the types class, as a string
     */
    public String getClass(String keyName) {
    	FieldDescriptor field = type.findFieldByName(keyName);
    	// Reports the runtime class of the stored value, for example "class java.lang.Integer",
    	// not the protobuf field type.
    	return msg.getField(field).getClass().toString();
    }

    /**
     * Returns the value of the given key as a fEventDictionary
     * @param keyName the name of the field to get
     * @return the value of the field as a fEventDictionary
     */
    @Override
	public fEventDictionary getDictionary(byte[] keyName) {
		return super.getDictionary(keyName);
	}

	/**
     * Returns the value of the given key as a fEventDictionary
     * @param keyName the name of the field to get
     * @return the value of the field as a fEventDictionary
     */
    public fEventDictionary getDictionary(String keyName) {
    	FieldDescriptor field = type.findFieldByName(keyName);
    	if (field.getType().equals(Type.MESSAGE)) {
			// The nested message is wrapped, not copied, so the result reflects that message as it
			// is now.
			return new fProtobufDictionary((Message)msg.getField(field));
		} else {
			return null;
		}
	}
    
    /**
     * Returns the value of the given key as a fEventDictionary array
     * @param keyName the name of the field to get
     * @return the value of the field as a fEventDictionary array
     */
    public fEventDictionary[] getDictionaryArray(String keyName) {
    	FieldDescriptor field = type.findFieldByName(keyName);
    	if (field.getType().equals(Type.MESSAGE)) {
    		final int repeatedFieldCount = msg.getRepeatedFieldCount(field);
    		fProtobufDictionary[] ret = new fProtobufDictionary[repeatedFieldCount];
    		for (int x=0;x < repeatedFieldCount;x++) {
    			ret[x]= new fProtobufDictionary((Message)msg.getRepeatedField(field, x));
    		}
    		return ret;
    	} else {
    		return null;
    	}
    }

    /**
     * Returns the value of the given key as a double
     * @param keyName the name of the field to get
     * @return the value of the field as a double
     */
    @Override
	public double getDouble(byte[] keyName) {	
    	// Byte-array keys are converted to a name first; float fields widen to double and other
    	// types give 0.
    	FieldDescriptor field = type.findFieldByName(fStringByteConverter.convert(keyName));
    	if (field.getJavaType().equals(JavaType.DOUBLE)) {
    		return (Double) msg.getField(field);
    	} else if (field.getJavaType().equals(JavaType.FLOAT)) {
    		return (Float) msg.getField(field);
    	} else {
    		return 0;
    	}
	}

    /**
     * Returns the value of the given key as a double
     * @param keyName the name of the field to get
     * @return the value of the field as a double
     */
    @Override
	public double getDouble(String keyName) {	
    	FieldDescriptor field = type.findFieldByName(keyName);
    	if (field.getJavaType().equals(JavaType.DOUBLE)) {
    		return (Double) msg.getField(field);
    	} else if (field.getJavaType().equals(JavaType.FLOAT)) {
    		return (Float) msg.getField(field);
    	} else {
    		return 0;
    	}
	}

    /**
     * Returns the value of the given key as a double array
     * @param keyName the name of the field to get
     * @return the value of the field as a double array
     */
    public double[] getDoubleArray(String keyName) {
    	FieldDescriptor field = type.findFieldByName(keyName);
    	if (field.getJavaType().equals(JavaType.DOUBLE)) {
    		final int repeatedFieldCount = msg.getRepeatedFieldCount(field);
    		double[] ret = new double[repeatedFieldCount];
    		for (int x=0;x < repeatedFieldCount;x++) {
    			ret[x] = (Double) msg.getRepeatedField(field, x);
    		}
    		return ret;
    	} else {
    		return null;
    	}
    }
    
    /**
     * Returns an iterator to this objects entry set
     * @return an iterator
     */
    public Iterator getEntrySet() {
    	// Iterates only fields protobuf reports as set; repeated fields with no entries are left
    	// out.
    	return msg.getAllFields().entrySet().iterator();
	}

    /**
     * Returns the value of the given key as a float
     * @param keyName the name of the field to get
     * @return the value of the field as a float
     */
    @Override
	public float getFloat(byte[] keyName) {
		return super.getFloat(keyName);
	}

	/**
     * Returns the value of the given key as a float
     * @param keyName the name of the field to get
     * @return the value of the field as a float
     */
    @Override
	public float getFloat(String keyName) {
    	FieldDescriptor field = type.findFieldByName(keyName);
    	// A double field is not narrowed here; it gives 0 like any non-float field.
    	if (field.getJavaType().equals(JavaType.FLOAT)) {
			return (Float) msg.getField(field);
		} else {
			return 0;
		}
	}
    
    /**
     * Returns the value of the given key as a float array
     * @param keyName the name of the field to get
     * @return the value of the field as a float array
     */
    public float[] getFloatArray(String keyName) {
    	FieldDescriptor field = type.findFieldByName(keyName);
    	if (field.getJavaType().equals(JavaType.FLOAT)) {
    		final int repeatedFieldCount = msg.getRepeatedFieldCount(field);
    		float[] ret = new float[repeatedFieldCount];
    		for (int x=0;x < repeatedFieldCount;x++) {
    			ret[x] = (Float) msg.getRepeatedField(field, x);
    		}
    		return ret;
    	} else {
    		return null;
    	}
    }

    /**
     * Returns the value of the given key as an integer
     * @param keyName the name of the field to get
     * @return the value of the field as an integer
     */
    @Override
	public int getInt(byte[] keyName) {
		return super.getInt(keyName);
	}

    /**
     * Returns the value of the given key as an integer
     * @param keyName the name of the field to get
     * @return the value of the field as an integer
     */
    @Override
	public int getInt(String keyName) {
    	FieldDescriptor field = type.findFieldByName(keyName);
    	if (field.getJavaType().equals(JavaType.INT)) {
			return (Integer) msg.getField(field);
		} else {
			return 0;
		}
	}

    /**
     * Returns the value of the given key as an integer array
     * @param keyName the name of the field to get
     * @return the value of the field as an integer array
     */
    public int[] getIntArray(String keyName) {
    	FieldDescriptor field = type.findFieldByName(keyName);
    	if (field.getJavaType().equals(JavaType.INT)) {
    		final int repeatedFieldCount = msg.getRepeatedFieldCount(field);
    		int[] ret = new int[repeatedFieldCount];
    		for (int x=0;x < repeatedFieldCount;x++) {
    			ret[x] = (Integer) msg.getRepeatedField(field, x);
    		}
    		return ret;
    	} else {
    		return null;
    	}
    }
    
    /**
     * Returns an iterator to this dictionaries keys
     * @return an iterator
     */
    public Iterator getKeyIterator() {
		// Iterates every declared field descriptor, set or not, unlike the entry and value
		// iterators, which hold only set fields.
		return type.getFields().iterator(); 
	}
	
    /**
     * Returns an enumeration to this dictionaries keys
     * @return an enumeration
     */
    public Enumeration getKeys() {
		return getKeysAsStrings();
	}
    
    /**
	 * @return the keys as string enumertation
	 */
    public Enumeration getKeysAsStrings() {
		// Names come in declaration order from the descriptor, including fields that are not set.
		List<FieldDescriptor> list = type.getFields();
		List<String> list2 = new ArrayList<String>();
		for(FieldDescriptor value : list) {
			list2.add(value.getName());
		}
		return Collections.enumeration(list2);
	}
    
    /**
     * Returns the value of the given key as a long
     * @param keyName the name of the field to get
     * @return the value of the field as a long
     */
    @Override
	public long getLong(byte[] keyName) {
		return super.getLong(keyName);
	}

    /**
     * Returns the value of the given key as a long
     * @param keyName the name of the field to get
     * @return the value of the field as a long
     */
    @Override
    public long getLong(String keyName) {
    	FieldDescriptor field = type.findFieldByName(keyName);
    	if (field.getJavaType().equals(JavaType.LONG)) {
			return (Long) msg.getField(field);
		} else {
			return 0;
		}
	}
    
    /**
     * Returns the value of the given key as a long array
     * @param keyName the name of the field to get
     * @return the value of the field as a long array
     */
    public long[] getLongArray(String keyName) {
    	FieldDescriptor field = type.findFieldByName(keyName);
    	if (field.getJavaType().equals(JavaType.LONG)) {
    		final int repeatedFieldCount = msg.getRepeatedFieldCount(field);
    		long[] ret = new long[repeatedFieldCount];
    		for (int x=0;x < repeatedFieldCount;x++) {
    			ret[x] = (Long) msg.getRepeatedField(field, x);
    		}
    		return ret;
    	} else {
    		return null;
    	}
    }

    /**
     * Returns the value of the given key as a raw Java object
     * @param keyName the name of the field to get
     * @return the value of the field as a raw Java object
     */
    public Object getRaw(String keyName) {
    	FieldDescriptor field = type.findFieldByName(keyName);
		return msg.getField(field);
	}
    
    /**
     * Returns the value of the given key as a short
     * @param keyName the name of the field to get
     * @return the value of the field as a short
     */
    public short getShort(String keyName) {
    	FieldDescriptor field = type.findFieldByName(keyName);
    	if (field.getJavaType().equals(JavaType.INT)) {
			// The int is narrowed, so values outside -32768..32767 wrap; 70000 becomes 4464.
			return ((Integer) msg.getField(field)).shortValue();
		} else {
			return 0;
		}
	}
    
    /**
     * Returns the value of the given key as a short array
     * @param keyName the name of the field to get
     * @return the value of the field as a short array
     */
    public short[] getShortArray(String keyName) {
    	FieldDescriptor field = type.findFieldByName(keyName);
    	if (field.getJavaType().equals(JavaType.INT)) {
    		final int repeatedFieldCount = msg.getRepeatedFieldCount(field);
    		short[] ret = new short[repeatedFieldCount];
    		for (int x=0;x < repeatedFieldCount;x++) {
    			ret[x] = ((Integer) msg.getRepeatedField(field, x)).shortValue();
    		}
    		return ret;
    	} else {
    		return null;
    	}
    }
    
    /**
     * Returns the serialized size of this dictionary in bytes
     * @return the serialized size
     */
    public int getSize() {
    	return msg.getSerializedSize();
	}
    
    /**
     * Returns the value of the given key as a String
     * @param keyName the name of the field to get
     * @return the value of the field as a String
     */
    @Override
	public String getString(byte[] keyName) {
		return super.getString(keyName);
	}

    /**
     * Returns the value of the given key as a String
     * @param keyName the name of the field to get
     * @return the value of the field as a String
     */
    @Override
	public String getString(String keyName) {
    	FieldDescriptor field = type.findFieldByName(keyName);
    	if (field.getJavaType().equals(JavaType.STRING)) {
			return (String) msg.getField(field);
		} else {
			if (field.getType() == Type.ENUM) {
				List<EnumValueDescriptor> list = field.getEnumType().getValues();
				// Enum fields give the value's name; any other non-string type uses toString of
				// the boxed value.
				return list.get(list.indexOf(msg.getField(field))).getName();
			} else {
				return msg.getField(field).toString();
			}
		}
	}
    
    /**
     * Returns the value of the given key as a String array
     * @param keyName the name of the field to get
     * @return the value of the field as a String array
     */
    public String[] getStringArray(String keyName) {
    	FieldDescriptor field = type.findFieldByName(keyName);
    	if (field.getJavaType().equals(JavaType.STRING)) {
    		final int repeatedFieldCount = msg.getRepeatedFieldCount(field);
    		String[] ret = new String[repeatedFieldCount];
    		for (int x=0;x < repeatedFieldCount;x++) {
    			ret[x] = (String) msg.getRepeatedField(field, x);
    		}
    		return ret;
    	} else {
    		return null;
    	}
    }
    
    /**
     * Returns an iterator to this dictionaries values
     * @return an iterator
     */
    public Iterator getValueIterator() {
		return msg.getAllFields().values().iterator();
	}
    
    /**
     * Returns an enumeration to this dictionaries values
     * @return an enumeration
     */
    public Enumeration getValues() {
		return Collections.enumeration(msg.getAllFields().values());
	}

    /**
     * Returns true if this is a valid dictionary object.
     * @return true if valid, otherwise false
     */
    public boolean isValid() {
    	return isValidDictionary;
    }
    
    /**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
    @Override
	public void put(byte[] keyName, boolean keyValue) {
		super.put(keyName, keyValue);
	}
    
    /**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
    @Override
	public void put(byte[] keyName, byte[] keyValue) {
		super.put(keyName, keyValue);
	}
    
    /**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
    @Override
	public void put(byte[] keyName, float keyValue) {
		super.put(keyName, keyValue);
	}
    
    /**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
    @Override
	public void put(byte[] keyName, int keyValue) {
		super.put(keyName, keyValue);
	}
    
    /**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
    @Override
	public void put(byte[] keyName, long keyValue) {
		super.put(keyName, keyValue);
	}
    
    /**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param someObj the keys value
     */
    @Override
	public void put(byte[] keyName, Object someObj) {
		super.put(keyName, someObj);
	}
    
    /**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
    @Override
	public void put(byte[] keyName, String keyValue) {
		super.put(keyName, keyValue);
	}
    
    /**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
    public void put(String keyName, boolean keyValue) {
    	// Every put rebuilds msg through a new builder, so earlier references to msg keep the old
    	// contents.
    	msg = msg.toBuilder().setField(type.findFieldByName(keyName), keyValue).build();
	}
    
    /**
	 * Adds a new key to this dictionary
	 * @param keyName the name of the key
	 * @param keyValue the keys value
	 */
    public void put(String keyName, boolean[] keyValue) {
    	// Array puts append to whatever the repeated field already holds; calling twice with
    	// {true} leaves two entries.
    	Builder builder = msg.toBuilder();
    	for (boolean value : keyValue) {
    		builder.addRepeatedField(type.findFieldByName(keyName), value);
    	}
    	msg = builder.build();
	}
    
    /**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
    public void put(String keyName, byte keyValue) {
    	// A bytes field stores the value as a single byte; any other field gets it as an int.
    	FieldDescriptor field = type.findFieldByName(keyName);
    	if (field.getJavaType().equals(JavaType.BYTE_STRING)) {
    		msg = msg.toBuilder().setField(field, ByteString.copyFrom(new byte[] {keyValue})).build();
    	} else {
    		msg = msg.toBuilder().setField(field, (int) keyValue).build();
    	}
	}
    
    /**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
    public void put(String keyName, byte[] keyValue) {
    	msg = msg.toBuilder().setField(type.findFieldByName(keyName), ByteString.copyFrom(keyValue)).build();
	}

    /**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
    public void put(String keyName, char keyValue) {
    	msg = msg.toBuilder().setField(type.findFieldByName(keyName), String.valueOf(keyValue)).build();
	}
    
    /**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
	public void put(String keyName, char[] keyValue) {
		Builder builder = msg.toBuilder();
    	for (char value : keyValue) {
    		builder.addRepeatedField(type.findFieldByName(keyName), String.valueOf(value));
    	}
    	msg = builder.build();
	}

	/**
	 * Adds a new key to this dictionary
	 * @param keyName the name of the key
	 * @param keyValue the keys value
	 */
    public void put(String keyName, double keyValue) {
    	msg = msg.toBuilder().setField(type.findFieldByName(keyName), keyValue).build();
	}
    
    /**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
	public void put(String keyName, double[] keyValue) {
		Builder builder = msg.toBuilder();
    	for (Double value : keyValue) {
    		builder.addRepeatedField(type.findFieldByName(keyName), value);
    	}
    	msg = builder.build();
	}

	/**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
    public void put(String keyName, fEventDictionary keyValue) {
    	// The wrapped protobuf message of the dictionary is passed to setField.
    	msg = msg.toBuilder().setField(type.findFieldByName(keyName), ((fProtobufDictionary) keyValue).msg).build();
	}
    
    /**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
    public void put(String keyName, fEventDictionary[] keyValue) {
    		Builder builder = msg.toBuilder();
	    	for (fEventDictionary value : keyValue) {
	    		builder.addRepeatedField(type.findFieldByName(keyName), ((fProtobufDictionary) value).msg);
	    	}
	    	msg = builder.build();    	
	}

	/**
	 * Adds a new key to this dictionary
	 * @param keyName the name of the key
	 * @param keyValue the keys value
	 */
    public void put(String keyName, float keyValue) {
    	msg = msg.toBuilder().setField(type.findFieldByName(keyName), keyValue).build();
	}
    
    /**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
	public void put(String keyName, float[] keyValue) {
		Builder builder = msg.toBuilder();
    	for (float value : keyValue) {
    		// Each value is boxed to Float so it matches a float field's Java type.
    		builder.addRepeatedField(type.findFieldByName(keyName), (Float) value);
    	}
    	msg = builder.build();
	}

	/**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
    public void put(String keyName, int keyValue) {
    	msg = msg.toBuilder().setField(type.findFieldByName(keyName), keyValue).build();
	}
    
    /**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
	public void put(String keyName, int[] keyValue) {
		Builder builder = msg.toBuilder();
    	for (int value : keyValue) {
    		// Boxed to Integer to match an int field's Java type.
    		builder.addRepeatedField(type.findFieldByName(keyName), (Integer) value);
    	}
    	msg = builder.build();
	}

	/**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
    public void put(String keyName, long keyValue) {
    	msg = msg.toBuilder().setField(type.findFieldByName(keyName), keyValue).build();
	}
    
    /**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
	public void put(String keyName, long[] keyValue) {
		Builder builder = msg.toBuilder();
    	for (long value : keyValue) {
    		builder.addRepeatedField(type.findFieldByName(keyName), value);
    	}
    	msg = builder.build();
	}

	/**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param someObj the keys value
     */
    public void put(String keyName, Object someObj) {
    	msg = msg.toBuilder().setField(type.findFieldByName(keyName), someObj).build();
	}
    
    /**
	 * Adds a new key to this dictionary
	 * @param keyName the name of the key
	 * @param keyValue the keys value
	 */
   public void put(String keyName, short keyValue) {
   		msg = msg.toBuilder().setField(type.findFieldByName(keyName), (int) keyValue).build();
	}
   
   /**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
	public void put(String keyName, short[] keyValue) {
		Builder builder = msg.toBuilder();
    	for (short value : keyValue) {
    		// Values are widened and boxed as Integer before being added.
    		builder.addRepeatedField(type.findFieldByName(keyName), (int) value);
    	}
    	msg = builder.build();
	}

	/**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
    public void put(String keyName, String keyValue) {
    	FieldDescriptor field = type.findFieldByName(keyName);
    	// Enum fields take the value's name; an unknown name resolves to null before setField.
    	if (field.getType() == Type.ENUM) {
			msg = msg.toBuilder().setField(type.findFieldByName(keyName), field.getEnumType().findValueByName(keyValue)).build();
		} else {
			msg = msg.toBuilder().setField(type.findFieldByName(keyName), keyValue).build();
		}   	
	}
    
    /**
     * Adds a new key to this dictionary
     * @param keyName the name of the key
     * @param keyValue the keys value
     */
	public void put(String keyName, String[] keyValue) {
		Builder builder = msg.toBuilder();
    	for (String value : keyValue) {
    		builder.addRepeatedField(type.findFieldByName(keyName), value);
    	}
    	msg = builder.build();
	}

	/**
     * Removes a key from this dictionary
     * @param keyName the name of the field to remove
     */
    public void remove(String keyName) {
    	// Clears the field; a set scalar reads back as its default afterwards and a repeated field
    	// becomes empty.
    	msg = msg.toBuilder().clearField(type.findFieldByName(keyName)).build();
	}
    
    /**
     * A textual representation of this object
     */
    @Override
	public String toString() {
    	return msg.getAllFields().toString();
	}
    
    /**
     * Writes this object to an fEventOutputStream
     * @param oos an fEventOutputStream
     */
    public void writeExternal(final fEventOutputStream oos) throws IOException{
    	// Writes only a zero int and none of the message; reserialize gives the protobuf bytes
    	// instead.
    	oos.writeInt(0);
    }
    
    /**
     * Returns the protobuf encoding of the underlying message.
     */
   public byte[] reserialize() {
	   // Standard protobuf wire encoding of the current message.
	   return msg.toByteArray();
   }
   
   /**
    * If this dictionary is transient in its serialization.
    */
   public boolean isTransient() {
	   // Always true for this type.
	   return true;
   }
}
