/*
 * Holds the header of a messaging event: JMS-style properties, publisher and subscriber details,
 * join and dead-event origins, and a set of boolean flags, most kept as raw byte arrays. A static
 * table maps dictionary key names to nHeaderItem objects, each tied to one field. That lets the
 * header be copied into or pulled out of an fEventDictionary and queried by key name.
 * writeExternal and readExternal move the header through a binary form: a packed byte, two longs,
 * a flag long, a short, and then the fields whose flag bits are set, in a fixed order both sides
 * share. After setReadOnly(true), most setters log a refusal, throwing only when the runtime flag
 * asks for it.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fMissingKeyHandler;
import com.zalvavio.foundation.base.fRuntime;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Cloneable lets getClone use Object.clone. The fMissingKeyHandler role lets the dictionary built
 * by getDictionary register this header as its handler for keys it does not hold.
 */
public class nHeader implements fExternalable, fMissingKeyHandler, Cloneable
{
  /**
   * Message type codes for protobuf and AMQP. They equal the indexes of "Protobuf" and "AMQP" in
   * sMessageTypes; 7 is above 6, so setMessageType stores it as 1 plus the extended-types bit.
   */
  public static final byte GoogleProtocolBufferType = 6;
  public static final byte AMQPMessageType = 7;
  /**
   * Binds one dictionary key to one header field. Each anonymous subclass in setupMapping treats a
   * null array or a sentinel number as absent, so absent fields are neither exported nor reported
   * by getValue.
   */
  protected static abstract class nHeaderItem
  {
    protected String myDictionaryName;

    /**
     * Appends the key to the static myKeys list as a side effect, so myKeys must already exist.
     * That is why setupMapping assigns it before building the first item, and why each item built
     * adds one more key.
     */
    public nHeaderItem(String a_key)
    {
      myDictionaryName = a_key;
      nHeader.myKeys.add(a_key);
    }

    public String getName()
    {
      return myDictionaryName;
    }

    /**
     * Returns the field as callers see it: byte arrays come back as Strings and numbers boxed, or
     * null when the field holds its absent value.
     */
    public abstract Object getValue(nHeader a_header);

    /**
     * Writes the field under this item's key only when it is not absent, leaving the dictionary
     * untouched otherwise.
     */
    public abstract void addToDictionary(nHeader a_header, fEventDictionary a_dict);

    
    /**
     * Reads the key from the dictionary into the field and returns true when the key was present,
     * which lets convertFromDictionary remove consumed keys.
     */
    public abstract boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict);
  }

  /**
   * Builds the key-to-item table. LinkedHashMap keeps insertion order, so convertToDictionary and
   * convertFromDictionary visit keys in the order listed here, and myKeys receives them in the
   * same order.
   */
  private static LinkedHashMap<String, nHeaderItem> setupMapping()
  {
    LinkedHashMap<String, nHeaderItem> list = new LinkedHashMap<String, nHeaderItem>();
    // Must run before the first nHeaderItem is created, because the item constructor appends to
    // myKeys.
    myKeys = new Vector<Object>();
    // Timestamp
    nHeaderItem item = new nHeaderItem("nrvpub.time")
    {
      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        // A zero timestamp counts as unset and is not exported; getValue also reports it as null.
        if (a_header.myTimestamp != 0)
        {
          a_dict.put(myDictionaryName, a_header.myTimestamp);
        }
      }


      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);

        if (value != null)
        {
          // The stored value must be a Long; any other type fails the cast with a
          // ClassCastException.
          a_header.myTimestamp = (Long) value;
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myTimestamp != 0)
        {
          return a_header.myTimestamp;
        }
        return null;
      }
    };
    // Keys are unique in the map, so a second item with an existing name would replace the first
    // there while its key would still be appended to myKeys again.
    list.put(item.getName(), item);

    item = new nHeaderItem("nrvpub.host")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        if (a_header.myPubHost != null)
        {
          a_dict.put(myDictionaryName, a_header.myPubHost);
        }
      }

      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          a_header.myPubHost = (byte[]) value;
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myPubHost != null)
        {
          // Byte-array fields are turned into Strings for lookups through getObjectFromString.
          return fStringByteConverter.convert(a_header.myPubHost);
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("nrvpub.name")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        if (a_header.myPubName != null)
        {
          a_dict.put(myDictionaryName, a_header.myPubName);
        }
      }


      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          a_header.myPubName = (byte[]) value;
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myPubName != null)
        {
          return fStringByteConverter.convert(a_header.myPubName);
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("nrvpub.redelivery")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        // A count of zero means no redelivery and is skipped.
        if (a_header.redeliveredCount != 0)
        {
          a_dict.put(myDictionaryName, a_header.redeliveredCount);
        }
      }


      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          // Expects an Integer in the dictionary; other boxed types fail the cast.
          a_header.redeliveredCount = (Integer) value;
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.redeliveredCount != 0)
        {
          // Widened to long, so a lookup of this key returns a Long (count 3 gives 3L), while the
          // subscriber id item returns an Integer.
          return (long) a_header.redeliveredCount;
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("nrvsub.host")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        if (a_header.mySubHost != null)
        {
          a_dict.put(myDictionaryName, a_header.mySubHost);
        }
      }


      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          a_header.mySubHost = (byte[]) value;
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.mySubHost != null)
        {
          return fStringByteConverter.convert(a_header.mySubHost);
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("nrvsub.name")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        if (a_header.mySubName != null)
        {
          a_dict.put(myDictionaryName, a_header.mySubName);
        }
      }


      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          a_header.mySubName = (byte[]) value;
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.mySubName != null)
        {
          return fStringByteConverter.convert(a_header.mySubName);
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("nrvsub.id")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        // Subscription id 0 is treated as unset, matching writeExternal, which packs the id into
        // the flag long only when it is non-zero.
        if (a_header.mySubId != 0)
        {
          a_dict.put(myDictionaryName, a_header.mySubId);
        }
      }

      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          a_header.mySubId = (Integer) value;
          return true;
        }
        return false;
      }


      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.mySubId != 0)
        {
          return a_header.mySubId;
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("nrvdead.orig.chan")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        if (a_header.myDeadEventChannel != null)
        {
          a_dict.put(myDictionaryName, a_header.myDeadEventChannel);
        }
      }

      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          a_header.myDeadEventChannel = (byte[]) value;
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myDeadEventChannel != null)
        {
          return fStringByteConverter.convert(a_header.myDeadEventChannel);
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("nrvdead.orig.eid")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        // myDeadEID also backs getOriginalTransactionEID, so a value set through
        // setOriginalTransactionEID is exported under this key too.
        if (a_header.myDeadEID != 0)
        {
          a_dict.put(myDictionaryName, a_header.myDeadEID);
        }
      }


      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          a_header.myDeadEID = (Long) value;
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myDeadEID != 0)
        {
          return a_header.myDeadEID;
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    // JOIN values
    item = new nHeaderItem("nrvjoin.orig.chan")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        if (a_header.myJoinChannel != null)
        {
          a_dict.put(myDictionaryName, a_header.myJoinChannel);
        }
      }


      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          a_header.myJoinChannel = (byte[]) value;
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myJoinChannel != null)
        {
          return fStringByteConverter.convert(a_header.myJoinChannel);
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("nrvjoin.orig.realm")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        if (a_header.myJoinRealm != null)
        {
          a_dict.put(myDictionaryName, a_header.myJoinRealm);
        }
      }

      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          a_header.myJoinRealm = (byte[]) value;
          return true;
        }
        return false;
      }


      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myJoinRealm != null)
        {
          return fStringByteConverter.convert(a_header.myJoinRealm);
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("nrvjoin.path")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        if (a_header.myJoinPath != null)
        {
          a_dict.put(myDictionaryName, a_header.myJoinPath);
        }
      }


      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          a_header.myJoinPath = (byte[]) value;
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myJoinPath != null)
        {
          return fStringByteConverter.convert(a_header.myJoinPath);
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("nrvjoin.orig.eid")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        // The join EID uses -1, not 0, as its absent value, matching its field initializer and the
        // flag test in writeExternal.
        if (a_header.myJoinEID != -1)
        {
          a_dict.put(myDictionaryName, a_header.myJoinEID);
        }
      }


      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          a_header.myJoinEID = (Long) value;
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myJoinEID != -1)
        {
          return a_header.myJoinEID;
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    // JMS specific
    item = new nHeaderItem("JMSMessageID")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        if (a_header.myMessageId != null)
        {
          // JMS text properties go into the dictionary as Strings, while the nrv-prefixed entries
          // above are stored as raw byte arrays.
          a_dict.put(myDictionaryName, fStringByteConverter.convert(a_header.myMessageId));
        }
      }

      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          // Accepts either form: a String is converted back to bytes, anything else must be a byte
          // array.
          a_header.myMessageId = (value instanceof String) ? fStringByteConverter.convert((String) value) : (byte[]) value;
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myMessageId != null)
        {
          return fStringByteConverter.convert(a_header.myMessageId);
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("JMSCorrelationID")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        if (a_header.myCorrelationId != null)
        {
          a_dict.put(myDictionaryName, fStringByteConverter.convert(a_header.myCorrelationId));
        }
      }


      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          a_header.myCorrelationId = (value instanceof String) ? fStringByteConverter.convert((String) value) : (byte[]) value;
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myCorrelationId != null)
        {
          return fStringByteConverter.convert(a_header.myCorrelationId);
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("JMSReplyTo")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        if (a_header.myReplyToName != null)
        {
          a_dict.put(myDictionaryName, fStringByteConverter.convert(a_header.myReplyToName));
        }
      }

      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          a_header.myReplyToName = (byte[]) value;
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myReplyToName != null)
        {
          return fStringByteConverter.convert(a_header.myReplyToName);
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("JMSType")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        if (a_header.myType != null)
        {
          a_dict.put(myDictionaryName, fStringByteConverter.convert(a_header.myType));
        }
      }


      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          a_header.myType = (byte[]) value;
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myType != null)
        {
          return fStringByteConverter.convert(a_header.myType);
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("JMSXUserID")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        if (a_header.myUserId != null)
        {
          a_dict.put(myDictionaryName, fStringByteConverter.convert(a_header.myUserId));
        }
      }


      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          a_header.myUserId = (byte[]) value;
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myUserId != null)
        {
          return fStringByteConverter.convert(a_header.myUserId);
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("JMSXAppID")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        if (a_header.myApplicationId != null)
        {
          a_dict.put(myDictionaryName, fStringByteConverter.convert(a_header.myApplicationId));
        }
      }


      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          a_header.myApplicationId = (byte[]) value;
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myApplicationId != null)
        {
          return fStringByteConverter.convert(a_header.myApplicationId);
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("JMSExpiration")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        if (a_header.myExpiration != 0)
        {
          a_dict.put(myDictionaryName, a_header.myExpiration);
        }
      }

      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          a_header.myExpiration = (Long) value;
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myExpiration != 0)
        {
          return a_header.myExpiration;
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("JMSDeliveryMode")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        if (a_header.myDeliveryMode != 0)
        {
          a_dict.put(myDictionaryName, a_header.myDeliveryMode);
        }
      }


      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);

        if (value != null)
        {

          // A String value is mapped to the codes setDeliveryMode accepts: "PERSISTENT" in any
          // letter case gives 2, any other text gives 1.
          if (value instanceof String)
          {
            if (((String) value).equalsIgnoreCase("PERSISTENT"))
            {
              a_header.myDeliveryMode = 2;
            }
            else
            {
              a_header.myDeliveryMode = 1;
            }
          }
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myDeliveryMode != 0)
        {
          // Mode 2 reads as PERSISTENT; any other non-zero value reads as NON_PERSISTENT.
          if (a_header.myDeliveryMode == 2)
          {
            return "PERSISTENT";
          }
          return "NON_PERSISTENT";
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("JMSDestination")
    {
      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        if (a_header.myDestination != null)
        {
          a_dict.put(myDictionaryName, fStringByteConverter.convert(a_header.myDestination));
        }
      }

      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);

        if (value != null)
        {
          // Accepts a String or a byte array; the key counts as found either way.
          if (value instanceof String)
          {
            a_header.myDestination = fStringByteConverter.convert((String) value);
          }
          else if (value instanceof byte[])
          {
            a_header.myDestination = (byte[]) value;
          }
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myDestination != null)
        {
          return fStringByteConverter.convert(a_header.myDestination);
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("JMSPriority")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        // Priority 0 is not exported. The field starts at 15, so a header built with the
        // no-argument constructor exports 15 until setPriority or readExternal changes it.
        if (a_header.myPriority != 0)
        {
          a_dict.put(myDictionaryName, a_header.myPriority);
        }
      }

      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          // getByteValueForHeader accepts an Integer or a Byte, so Integer 7 becomes byte 7.
          // Unlike setPriority, no 0 to 9 range check is applied here.
          a_header.myPriority = getByteValueForHeader(value);
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myPriority != 0)
        {
          return a_header.myPriority;
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("JMSReplyToType")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        if (a_header.myReplyType != 0)
        {
          a_dict.put(myDictionaryName, a_header.myReplyType);
        }
      }

      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          a_header.myReplyType = getByteValueForHeader(value);
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myReplyType != 0)
        {
          return (int) a_header.myReplyType;
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    item = new nHeaderItem("JMSMsgType")
    {

      @Override
      public void addToDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        // Uses > 0, so both Base (0) and unset (-1) are left out of the dictionary.
        if (a_header.myMessageType > 0)
        {
          a_dict.put(myDictionaryName, a_header.myMessageType);
        }
      }

      public boolean getFromDictionary(nHeader a_header, fEventDictionary a_dict)
      {
        Object value = a_dict.getRaw(myDictionaryName);
        if (value != null)
        {
          a_header.myMessageType = getByteValueForHeader(value);
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(nHeader a_header)
      {
        if (a_header.myMessageType > 0)
        {
          // Returns the stored field, not getMessageType(), so with the extended-types bit set a
          // type 7 header reports 1 here.
          return (int) a_header.myMessageType;
        }
        return null;
      }
    };
    list.put(item.getName(), item);

    return list;
  }

  /**
   * Narrows a dictionary value to a byte. An Integer is cut to its low 8 bits, so 300 becomes 44.
   * Anything else is cast to Byte, which throws ClassCastException for other types.
   */
  private static byte getByteValueForHeader(Object value)
  {
    if(value instanceof Integer)
    {
      return (byte)((Integer)value).intValue();
    }
    else
    {
      return ((Byte)value).byteValue();
    }
  }

  public static final int SIZE_ESTIMATE = 144;

  /**
   * Names indexed by the value getMessageType returns, from 0 for Base up to 7 for AMQP.
   */
  public static String[] sMessageTypes = new String[] { "Base", "Map", "Bytes", "Object", "Stream", "Text", "Protobuf", "AMQP"};
  /**
   * Static initializers run in source order, and setupMapping assigns myKeys while this line runs.
   */
  private static LinkedHashMap<String, nHeaderItem> myTranslationMap = setupMapping();
  /**
   * Has no initializer. One here would run after setupMapping and replace the filled key list with
   * a new empty one.
   */
  private static Vector myKeys;
  /**
   * Reply type code, kept in 0 to 4 by setReplyType so it fits the low three bits of the packed
   * first byte.
   */
  protected byte myReplyType;
  /**
   * 1 for non-persistent, 2 for persistent; 0 until set.
   */
  protected byte myDeliveryMode;
  /**
   * Starts at 15, outside the 0 to 9 range setPriority allows, but still within the four bits
   * written to the packed first byte.
   */
  protected byte myPriority = 15;
  /**
   * Not written by writeExternal and, being transient, skipped by Java serialization; getClone
   * clears it on the copy.
   */
  private transient boolean isReadOnly;
  /**
   * -1 means unset. Values above 6 are stored reduced by 6 with isExtendedTypes set, so 7 is kept
   * as 1 and fits the three bits packed into the flag long.
   */
  protected byte myMessageType;
  public long myTimestamp;
  public long myExpiration;
  public byte[] myCorrelationId;
  public byte[] myMessageId;
  public byte[] myType;
  public byte[] myDestination;
  public byte[] myApplicationId;
  public byte[] myUserId;
  public byte[] myReplyToName;
  public byte[] myPubName;
  public byte[] myPubHost;
  /**
   * Either a plain name or, with isSubNameArray set, the packed list built by setSubNames.
   */
  public byte[] mySubName;
  public byte[] mySubHost;
  /**
   * Packed into the upper 32 bits of the flag long.
   */
  public int mySubId;
  public byte[] myJoinChannel;
  public byte[] myJoinRealm;
  public byte[] myJoinPath;
  /**
   * -1 marks no join EID; writeExternal writes the long only when it differs from -1.
   */
  public long myJoinEID = -1;
  public byte[] myDeadEventChannel;
  /**
   * Shared by the dead-event EID and the original transaction EID; 0 means absent on the wire.
   */
  public long myDeadEID;
  public boolean redelivered;
  /**
   * Travels as a short, so only counts within the short range survive a write and read.
   */
  public int redeliveredCount;
  /**
   * Not part of writeExternal or the dictionary items, so it does not cross the binary form.
   */
  public long myTTL;
  /**
   * Marks myDeadEID as holding an original transaction EID; sent as flag 0x800000.
   */
  private boolean hasOriginalTransactionEID;
  /**
   * Created lazily by getDictionary; reset drops it so the next call creates a new one.
   */
  private fEventDictionary myDefaultDictionary;
  private boolean allowMerge;
  private boolean isRegistered = false;
  /**
   * Set by setMessageType for types above 6 and carried in flag bit 25.
   */
  private boolean isExtendedTypes = false;
  private boolean isImmediate;
  /**
   * isSubNameArray marks mySubName as holding the count and length-prefixed layout of setSubNames.
   * writeSubNameArray decides whether writeExternal sends mySubName at all.
   */
  private boolean isSubNameArray = false;
  private boolean writeSubNameArray = true;
  private boolean isDelta = false;
  private boolean isCompressed = false;

  /**
   * Starts with no message type (-1) and no original transaction EID; other fields keep their
   * declared defaults.
   */
  public nHeader()
  {
    myMessageType = -1;
    hasOriginalTransactionEID = false;
  }

  /**
   * Returns a writable copy, or null if cloning fails. Object.clone copies fields shallowly, so
   * only the message id and reply-to arrays are duplicated here. The other arrays and the default
   * dictionary are shared with the original, and writing into one of those arrays shows in both
   * headers.
   */
  public nHeader getClone()
  {
    try
    {
      nHeader copy = (nHeader) clone();
      copy.isReadOnly = false;
      copy.myMessageType = myMessageType;
      if (myMessageId != null)
      {
        // Array clone copies the bytes, so changing the copy's message id bytes leaves the
        // original untouched.
        copy.myMessageId = myMessageId.clone();
      }
      if(myReplyToName != null)
      {
        copy.myReplyToName = myReplyToName.clone();
      }
      copy.isCompressed = isCompressed;
      // The copy will send its subscriber name when written.
      copy.writeSubNameArray = true;
      return copy;
    }
    catch (Exception e)
    {
      // Cloning failures are only printed; callers must handle the null returned below.
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public String toString()
  {
    // Lists only the byte-array fields that are set, each as a label and its String form followed
    // by a space. Numeric fields and flags are not shown.
    StringBuilder sb = new StringBuilder();
    if (myCorrelationId != null)
    {
      sb.append("CorrelationID: ").append(fStringByteConverter.convert(myCorrelationId)).append(' ');
    }
    if (myMessageId != null)
    {
      sb.append("myMessageId: ").append(fStringByteConverter.convert(myMessageId)).append(' ');
    }
    if (myType != null)
    {
      sb.append("myType: ").append(fStringByteConverter.convert(myType)).append(' ');
    }
    if (myDestination != null)
    {
      sb.append("myDestination: ").append(fStringByteConverter.convert(myDestination)).append(' ');
    }
    if (myApplicationId != null)
    {
      sb.append("myApplicationId: ").append(fStringByteConverter.convert(myApplicationId)).append(' ');
    }
    if (myUserId != null)
    {
      sb.append("myUserId: ").append(fStringByteConverter.convert(myUserId)).append(' ');
    }
    if (myReplyToName != null)
    {
      sb.append("myReplyToName: ").append(fStringByteConverter.convert(myReplyToName)).append(' ');
    }
    if (myPubName != null)
    {
      sb.append("myPubName: ").append(fStringByteConverter.convert(myPubName)).append(' ');
    }
    if (myPubHost != null)
    {
      sb.append("myPubHost: ").append(fStringByteConverter.convert(myPubHost)).append(' ');
    }
    if (mySubName != null)
    {
      sb.append("mySubName: ").append(fStringByteConverter.convert(mySubName)).append(' ');
    }
    if (mySubHost != null)
    {
      sb.append("mySubHost: ").append(fStringByteConverter.convert(mySubHost)).append(' ');
    }
    if (myJoinChannel != null)
    {
      sb.append("myJoinChannel: ").append(fStringByteConverter.convert(myJoinChannel)).append(' ');
    }
    if (myJoinRealm != null)
    {
      sb.append("myJoinRealm: ").append(fStringByteConverter.convert(myJoinRealm)).append(' ');
    }
    if (myJoinPath != null)
    {
      sb.append("myJoinPath: ").append(fStringByteConverter.convert(myJoinPath)).append(' ');
    }
    if (myDeadEventChannel != null)
    {
      sb.append("myDeadEventChannel: ").append(fStringByteConverter.convert(myDeadEventChannel));
    }
    return sb.toString();
  }

  /**
   * Returns myDeadEID only when setOriginalTransactionEID was called or readExternal saw flag
   * 0x800000; otherwise -1.
   */
  public long getOriginalTransactionEID()
  {
    if (hasOriginalTransactionEID)
    {
      return myDeadEID;
    }
    return -1;
  }

  /**
   * Writes into myDeadEID, so it replaces any dead-event EID, and the flag makes writeExternal
   * send bit 0x800000 alongside it.
   */
  public void setOriginalTransactionEID(long eid)
  {
    hasOriginalTransactionEID = true;
    myDeadEID = eid;
  }

  /**
   * Flag to indicate that the message should be delivered using the fastest path possible.
   * 
   */
  public boolean isImmediate()
  {
    return isImmediate;
  }
  /**
   * Flag to indicate that the message should be delivered using the fastest path possible.
   * 
   */
  public void setImmediate(boolean flag)
  {
    // The read-only check used by most setters logs and throws an Error only when
    // fRuntime.sThrowErrorOnReadOnly is set. Otherwise it falls through and still applies the
    // change.
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }
    isImmediate = flag;
  }
  /**
   * Get a list of keys that can be used for header retrieval
   * 
   */
  public static Vector getKeys()
  {
    // Returns the shared static list itself, filled once by setupMapping in table order, so every
    // header returns the same object.
    return myKeys;
  }
  /**
   * Returns whether this header allows merging
   * 
   */
  public boolean isAllowedMerge()
  {
    return allowMerge;
  }
  /**
   * Sets whether this header allows merging
   * 
   */
  public void setAllowMerge(boolean m)
  {
    // Unlike most setters, skips the read-only check.
    allowMerge = m;
  }
  /**
   * This field is a single bit indicating if the header is registered.
   * 
   */
  public boolean isRegistered()
  {
    return isRegistered;
  }

  /**
   * This field is a single bit indicating if the header is registered.
   * 
   */
  public void setRegistered(boolean registered)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    isRegistered = registered;
  }
  /**
   * Returns a byte describing the message type of the event. 0=base 1=map 2=bytes 3=object 4=stream 5=text 6=protobuf 7=AMQP
   * 
   */
  public byte getMessageType()
  {
    // Undoes the reduction done by setMessageType: a stored 1 with isExtendedTypes set reads as 7
    // (AMQP).
    if(isExtendedTypes)
    {
      return (byte)(myMessageType + 6);
    }
    else
    {
      return myMessageType;
    }
  }

  /**
   * Sets a byte to describe the message type of the event. 0=base 1=map 2=bytes 3=object 4=stream 5=text 6=protobuf 7=AMQP
   * 
   */
  public void setMessageType(byte type)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    // Trace for type 7: the field first takes 7, the test below sees 7 > 6, sets isExtendedTypes
    // and stores 1. Type 6 (protobuf) stays 6 without the bit, since the test is strictly greater
    // than 6.
    myMessageType = type;
    if(type > 6 )
    {
      isExtendedTypes = true;
      myMessageType = (byte) (myMessageType - 6);
    }
  }
  /**
   * Returns an integer describing subscription ID on the server
   * 
   */
  public int getSubId()
  {
    return mySubId;
  }

  /**
   * Sets the integer describing subscription ID on the server
   * 
   */
  public void setSubId(int subId)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    mySubId = subId;
  }
  /**
   * Returns the hostname of the subscription endpoint
   * 
   */
  public byte[] getSubHost()
  {
    return mySubHost;
  }

  /**
   * Sets the hostname of the subscription endpoint
   * 
   */
  public void setSubHost(byte[] subHost)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    mySubHost = subHost;
  }
  /**
   * Returns the message subscriber name
   * 
   */
  public byte[] getSubName()
  {
    return mySubName;
  }
  
  
  /**
   * True after setSubNames or after readExternal sees flag 0x100000; getSubNames relies on that
   * layout.
   */
  public boolean isSubNameArray()
  {
    return isSubNameArray;
  }
  /**
   * Decodes the list of subscriber name views stored in the subscriber name.
   * 
   */
  public byte[][] getSubNames()
  {
    //Get number of views
    int offset=0;
    // Parses the layout written by setSubNames: a little-endian short count, then per view a
    // little-endian short length and that many bytes. With views "a" and "bc", the bytes 2,0,
    // 1,0,'a', 2,0,'b','c' yield two arrays.
    byte tbyte[] = new byte[2];
    tbyte[0] = mySubName[offset];
    tbyte[1] = mySubName[offset+1];
    short len = ToShort(tbyte);
    byte[][] views = new byte[len][];
    // Skips the count prefix; each loop pass then reads one length prefix and its bytes.
    offset=offset+2;
    for (int i=0;i<len;i++)
    {
      tbyte = new byte[2];
      tbyte[0]=mySubName[offset];
      tbyte[1]=mySubName[offset+1];
      // The view length is decoded the same way as the count.
      short viewlen=ToShort(tbyte);
      offset=offset+2;
      views[i] = new byte[viewlen];
      // Copies viewlen bytes starting just past the length prefix, then offset moves past them to
      // the next prefix.
      System.arraycopy(mySubName,offset, views[i], 0, viewlen);
      offset=offset+views[i].length;
    }
    return views;
  }

  /**
   * Sets the message subscriber name
   * 
   */
  public void setSubName(byte[] subName)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    mySubName = subName;
    writeSubNameArray = true;
  }
  
  
  /**
   * Reads two bytes as a little-endian short, low byte first, and returns 0 for null or a length
   * other than 2. For example, {0x2C, 0x01} gives 0x012C = 300.
   */
  private short ToShort(byte[] value)
  {        
    if ((value == null) || (value.length!=2)) return 0;          
    return (short)(((short) value[0]) & 0xFF | (((short) value[1])& 0xFF) << 8);
  }
    
  /**
   * Inverse of ToShort: 300 becomes {0x2C, 0x01}.
   */
  private byte[] ToByte(short s)
  {
    byte ts[] = new byte[2];
    ts[0] = (byte)(s & 0xFF);
    ts[1] = (byte)((s >> 8) & 0xFF);
    return ts;
  }
  
  /**
   * Set a list of subscriber name views, encoded as a count followed by length-prefixed lower-case names
   * 
   */
  public void setSubNames(String[] views)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }
    
    //Convert viewnames to byte[][]
    isSubNameArray=true;
    byte[][] arrName = new byte[views.length][];
    short[] arrLen = new short[views.length];
    // Header + content
    int totalLength=0;
    // Each name is prefixed with its two-byte length, and totalLength sums the prefixed entries.
    for (int i=0;i<views.length;i++)
    {
      // Names are lower-cased before encoding, so getSubNames returns lower-case views whatever
      // case the caller passed.
      byte[] vname = fStringByteConverter.convert(views[i].toLowerCase());
      arrLen[i] = (short)vname.length;
      byte[] vlen= ToByte(arrLen[i]);
      arrName[i] = new byte[vname.length+2];
      System.arraycopy(vlen,0,arrName[i],0,2);
      System.arraycopy(vname, 0, arrName[i], 2, vname.length);
      totalLength+=arrName[i].length; 
    }
    
    // Two extra bytes hold the view count. For views "A" and "bc" the entries are 3 and 4 bytes,
    // so totalLength is 7 and mySubName is 9 bytes, assuming one byte per character.
    mySubName = new byte[totalLength+2];
    byte[] nrCollections =ToByte((short)views.length); 
    int offset=2;
    
    //First the big pieces of byte ...
    for(int i=0;i<views.length;i++)
    {
      // Entries are laid end to end from offset 2, leaving the first two bytes for the count.
      System.arraycopy(arrName[i],0,mySubName,offset,arrName[i].length);
      offset+=arrName[i].length;
    }
    
    //then the len of the collections
    System.arraycopy(nrCollections, 0, mySubName,0,2);
    writeSubNameArray = true;
  }
  
  /**
   * Returns the timestamp of the event
   * 
   */
  public long getTimestamp()
  {
    return myTimestamp;
  }

  /**
   * Sets the timestamp of the event
   * 
   */
  public void setTimestamp(long timestamp)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    myTimestamp = timestamp;
  }

  /**
   * This is the remaining time for the message to live.
   * 
   */
  public long getTTL()
  {
    return myTTL;
  }

  /**
   * This is the remaining time for the message to live.
   * 
   */
  public void setTTL(long timetolive)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    myTTL = timetolive;
  }

  /**
   * This is the end time of the message.
   * 
   */
  public long getExpiration()
  {
    return myExpiration;
  }

  /**
   * This is the end time of the message.
   * 
   */
  public void setExpiration(long expiration)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    myExpiration = expiration;
  }
  /**
   * Returns a JMS reply-to encoded byte
   * 
   */
  public byte getReplyType()
  {
    return myReplyType;
  }

  /**
   * Sets a JMS reply-to encoded byte
   * 
   */
  public void setReplyType(byte replyType)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    // Values outside 0 to 4 become 0, keeping the code within the three bits read back by
    // readExternal; for example, 6 becomes 0.
    if (replyType > 4 || replyType < 0)
    {
      replyType = 0;
    }
    myReplyType = replyType;
  }

  /**
   * Returns the JMS delivery mode (1= non-persistent, 2= persistent)
   * 
   */
  public byte getDeliveryMode()
  {
    return myDeliveryMode;
  }

  /**
   * Sets the JMS delivery mode (1= non-persistent, 2= persistent)
   * 
   */
  public void setDeliveryMode(byte deliveryMode)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    // Anything other than 1 or 2 becomes 1, so an invalid mode reads as non-persistent; for
    // example, 0 becomes 1.
    if (deliveryMode != 1 && deliveryMode != 2)
    {
      deliveryMode = 1;
    }
    myDeliveryMode = deliveryMode;
  }

  /**
   * Returns the JMS delivery priority
   * 
   */
  public byte getPriority()
  {
    return myPriority;
  }

  /**
   * Sets the JMS delivery priority (0-9), out of range values become 4
   * 
   */
  public void setPriority(byte priority)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    // Out-of-range values become 4: 12 becomes 4 and -1 becomes 4.
    if (priority < 0 || priority > 9)
    {
      priority = 4;
    }
    myPriority = priority;
  }

  /**
   * Returns the user identifier
   * 
   */
  public byte[] getUserId()
  {
    return myUserId;
  }

  /**
   * Sets the user identifier
   * 
   */
  public void setUserId(byte[] userId)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    myUserId = userId;
  }

  /**
   * Returns the application identifier
   * 
   */
  public byte[] getApplicationId()
  {
    return myApplicationId;
  }

  /**
   * Sets the application identifier
   * 
   */
  public void setApplicationId(byte[] applicationId)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    myApplicationId = applicationId;
  }

  /**
   * Returns the event destination
   * 
   */
  public byte[] getDestination()
  {
    return myDestination;
  }

  /**
   * Sets the event destination
   * 
   */
  public void setDestination(byte[] destination)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    myDestination = destination;
  }

  /**
   * Returns the message type stored as a byte[]
   * 
   */
  public byte[] getType()
  {
    return myType;
  }

  /**
   * Sets the message type stored as a byte[]
   * 
   */
  public void setType(byte[] type)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    myType = type;
  }

  /**
   * Returns the message identifier
   * 
   */
  public byte[] getMessageId()
  {
    return myMessageId;
  }

  /**
   * Sets the message identifier
   * 
   */
  public void setMessageId(byte[] messageId)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    myMessageId = messageId;
  }

  /**
   * Returns the correlation identifier
   * 
   */
  public byte[] getCorrelationId()
  {
    return myCorrelationId;
  }

  /**
   * Set the correlation identifier on the event
   * 
   */
  public void setCorrelationId(byte[] correlationId)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    myCorrelationId = correlationId;
  }

  /**
   * Returns the reply-to name
   * 
   */
  public byte[] getReplyToName()
  {
    return myReplyToName;
  }

  /**
   * Set the reply-to name on the event
   * 
   */
  public void setReplyToName(byte[] replyToName)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    myReplyToName = replyToName;
  }

  /**
   * This field returns the publisher's host name
   * 
   */
  public byte[] getPubHost()
  {
    return myPubHost;
  }

  /**
   * Sets the publisher's host name
   * 
   */
  public void setPubHost(byte[] pubHost)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    myPubHost = pubHost;
  }

  /**
   * Returns the publisher's name service name
   * 
   */
  public byte[] getPubName()
  {
    return myPubName;
  }

  /**
   * Sets the publisher's name service name
   * 
   */
  public void setPubName(byte[] pubName)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    myPubName = pubName;
  }

  /**
   * Returns the redelivery count for this event
   * 
   */
  public int getRedeliveredCount()
  {
    return redeliveredCount;
  }

  /**
   * Sets the redelivery count for this event
   * 
   */
  public void setRedeliveredCount(int redeleveryCount)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    redeliveredCount = redeleveryCount;
  }

  /**
   * Returns true if this event has been previously delivered
   * 
   */
  public boolean isRedelivered()
  {
    return redelivered;
  }

  /**
   * Sets the redelivery flag for this event
   * 
   */
  public void setRedelivered(boolean redelivered)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    this.redelivered = redelivered;
  }

  /**
   * This flag indicates that the message is a delta update.
   * 
   */
  public void setDelta(boolean delta)
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    isDelta = delta;
  }

  /**
   * This flag indicates that the message is a delta update.
   * 
   */
  public boolean isDelta()
  {
    return isDelta;
  }

  /**
   * Creates the dictionary on first use and registers this header as its missing-key handler.
   * Later calls return the same instance until reset clears it.
   */
  public fEventDictionary getDictionary()
  {
    if (myDefaultDictionary == null)
    {
      myDefaultDictionary = new fEventDictionary();
      myDefaultDictionary.setMissingKeyHandler(this);
    }
    return myDefaultDictionary;
  }

  /**
   * Resets the timestamp, identifiers, type, destination, publisher details and dictionary
   */
  public void reset()
  {
    if (isReadOnly)
    {
      nConstants.logger.log("Error: Header Read Only flag set");
      if(fRuntime.sThrowErrorOnReadOnly)
      {
        throw new Error("Read Only flag set");
      }
    }

    // Clears only the fields below. The reply-to name, subscriber, join and dead-event fields,
    // numeric properties other than the timestamp, and the flags keep their values.
    myTimestamp = 0;
    myCorrelationId = null;
    myMessageId = null;
    myType = null;
    myDestination = null;
    myApplicationId = null;
    myUserId = null;
    myPubName = null;
    myPubHost = null;
    // Dropping the dictionary discards any entries added through getDictionary.
    myDefaultDictionary = null;
  }

  /**
   * Writes one packed byte, the timestamp and expiration longs, the flag long, and the redelivery
   * count as a short. Then come each set byte array and finally the join and dead-event EIDs.
   * readExternal reads the same order, so a field added here must be added there at the same
   * position and under a new flag bit.
   */
  public void writeExternal(fEventOutputStream out) throws IOException
  {
    // Packs reply type into bits 0-2, delivery mode minus one into bit 3 and priority into bits
    // 4-7. For reply type 2, mode 2 and priority 4: 2 + (1 << 3) + (4 << 4) = 74. A priority of 8
    // or more makes the byte negative, which readExternal still decodes by masking after the
    // shift.
    byte mergedTypePriority = (byte) ((myReplyType + (((myDeliveryMode - 1) & (1)) << 3)) + ((myPriority & 0xF) << 4));
    out.writeByte(mergedTypePriority);
    out.writeLong(myTimestamp);
    out.writeLong(myExpiration);

    // Bits 0 to 23 hold presence bits and booleans, bit 25 the extended-types mark, bits 26-28 the
    // message type, bit 30 allowMerge and bits 32-63 the subscription id.
    long flags = 0;
    
    if (myCorrelationId != null)
    {
      flags |= 0x1;
    }
    if (myMessageId != null)
    {
      flags |= 0x2;
    }
    if (myType != null)
    {
      flags |= 0x4;
    }
    if (myDestination != null)
    {
      flags |= 0x8;
    }
    if (myApplicationId != null)
    {
      flags |= 0x10;
    }
    if (myUserId != null)
    {
      flags |= 0x20;
    }
    if (myReplyToName != null)
    {
      flags |= 0x40;
    }
    if (myPubHost != null)
    {
      flags |= 0x80;
    }
    if (myPubName != null)
    {
      flags |= 0x100;
    }
    if (redelivered)
    {
      flags |= 0x200;
    }
    if (mySubHost != null)
    {
      flags |= 0x400;
    }
    if (mySubName != null)
    {
      // The subscriber name is flagged, and written below, only while writeSubNameArray is true,
      // so the bit and the bytes stay in step.
      if (writeSubNameArray)
      {
        flags |= 0x800;
      }
    }
    if (myJoinChannel != null)
    {
      flags |= 0x1000;
    }
    if (myJoinRealm != null)
    {
      flags |= 0x2000;
    }
    if (myJoinPath != null)
    {
      flags |= 0x4000;
    }
    if (myDeadEventChannel != null)
    {
      flags |= 0x8000;
    }
    if (myJoinEID != -1)
    {
      flags |= 0x10000;
    }
    if (myDeadEID != 0)
    {
      flags |= 0x20000;
    }
    if (isRegistered)
    {
      flags |= 0x40000;
    }
    if( isImmediate )
    {
      flags |= 0x80000;
    }
    if( isSubNameArray )
    {
      flags |= 0x100000;      
    }
    if( isDelta )
    {
      flags |= 0x200000;      
    }
    if( isCompressed )
    {
      flags |= 0x400000;      
    }
    if( hasOriginalTransactionEID )
    {
      flags |= 0x800000;      
    }
    int pos = 25;
    // Bit 25 lets readExternal restore isExtendedTypes, so getMessageType adds 6 back.
    if(isExtendedTypes)
    {
      flags |= (long) 0x1 << pos;  
    }
    // Masking to three bits turns the unset value -1 into 7, which readExternal maps back to -1. A
    // stored 1 for AMQP adds 1 << 26.
    flags += ((long) (myMessageType & 0x07) << 26);
    if (allowMerge)
    {
      // Bit 30 carries allowMerge, above the three type bits.
      flags |= 0x40000000;
    }
    if (mySubId != 0)
    {
      // Shifting the widened id left 32 places puts it wholly in the upper half, clear of the flag
      // bits. Id 5 adds 0x500000000, and readExternal recovers it with flags >> 32. A negative id
      // also survives, since its sign bits land in the upper half.
      flags += ((long) mySubId << 32);
    }
    out.writeLong(flags);
    // Cast to short; readExternal reads it back with readShort.
    out.writeShort((short) redeliveredCount);
    // Arrays follow the flag-bit order from 0x1 upward, and readExternal depends on exactly this
    // sequence.
    if (myCorrelationId != null)
    {
      out.writeByteArray(myCorrelationId);
    }
    if (myMessageId != null)
    {
      out.writeByteArray(myMessageId);
    }
    if (myType != null)
    {
      out.writeByteArray(myType);
    }
    if (myDestination != null)
    {
      out.writeByteArray(myDestination);
    }
    if (myApplicationId != null)
    {
      out.writeByteArray(myApplicationId);
    }
    if (myUserId != null)
    {
      out.writeByteArray(myUserId);
    }
    if (myReplyToName != null)
    {
      out.writeByteArray(myReplyToName);
    }
    if (myPubHost != null)
    {
      out.writeByteArray(myPubHost);
    }
    if (myPubName != null)
    {
      out.writeByteArray(myPubName);
    }
    if (mySubHost != null)
    {
      out.writeByteArray(mySubHost);
    }
    if (mySubName != null)
    {
      if(writeSubNameArray)
      {
        out.writeByteArray(mySubName);
      }
    }
    if (myJoinChannel != null)
    {
      out.writeByteArray(myJoinChannel);
    }
    if (myJoinRealm != null)
    {
      out.writeByteArray(myJoinRealm);
    }
    if (myJoinPath != null)
    {
      out.writeByteArray(myJoinPath);
    }
    if (myDeadEventChannel != null)
    {
      out.writeByteArray(myDeadEventChannel);
    }
    // The two EIDs go last, as plain longs, after all arrays.
    if (myJoinEID != -1)
    {
      out.writeLong(myJoinEID);
    }
    if (myDeadEID != 0)
    {
      out.writeLong(myDeadEID);
    }
  }
  
  /**
   * Same layout as writeExternal except the subscriber name: flag 0x800 is never set and mySubName
   * is never written, while the isSubNameArray bit 0x100000 may still be.
   */
  public void writeToClient(fEventOutputStream out) throws IOException
  {
    byte mergedTypePriority = (byte) ((myReplyType + (((myDeliveryMode - 1) & (1)) << 3)) + ((myPriority & 0xF) << 4));
    out.writeByte((byte) mergedTypePriority);
    out.writeLong(myTimestamp);
    out.writeLong(myExpiration);

    long flags = 0;
    
    if (myCorrelationId != null)
    {
      flags |= 0x1;
    }
    if (myMessageId != null)
    {
      flags |= 0x2;
    }
    if (myType != null)
    {
      flags |= 0x4;
    }
    if (myDestination != null)
    {
      flags |= 0x8;
    }
    if (myApplicationId != null)
    {
      flags |= 0x10;
    }
    if (myUserId != null)
    {
      flags |= 0x20;
    }
    if (myReplyToName != null)
    {
      flags |= 0x40;
    }
    if (myPubHost != null)
    {
      flags |= 0x80;
    }
    if (myPubName != null)
    {
      flags |= 0x100;
    }
    if (redelivered)
    {
      flags |= 0x200;
    }
    if (mySubHost != null)
    {
      flags |= 0x400;
    }
    if (myJoinChannel != null)
    {
      flags |= 0x1000;
    }
    if (myJoinRealm != null)
    {
      flags |= 0x2000;
    }
    if (myJoinPath != null)
    {
      flags |= 0x4000;
    }
    if (myDeadEventChannel != null)
    {
      flags |= 0x8000;
    }
    if (myJoinEID != -1)
    {
      flags |= 0x10000;
    }
    if (myDeadEID != 0)
    {
      flags |= 0x20000;
    }
    if (isRegistered)
    {
      flags |= 0x40000;
    }
    if( isImmediate )
    {
      flags |= 0x80000;
    }
    if( isSubNameArray )
    {
      flags |= 0x100000;      
    }
    if( isDelta )
    {
      flags |= 0x200000;      
    }
    if( isCompressed )
    {
      flags |= 0x400000;      
    }
    if( hasOriginalTransactionEID )
    {
      flags |= 0x800000;      
    }
    int pos = 25;
    if(isExtendedTypes)
    {
      flags |= (long) 0x1 << pos;  
    }
    flags += ((long) (myMessageType & 0x07) << 26);
    if (allowMerge)
    {
      flags |= 0x40000000;
    }
    if (mySubId != 0)
    {
      flags += ((long) mySubId << 32);
    }
    out.writeLong(flags);
    out.writeShort((short) redeliveredCount);
    if (myCorrelationId != null)
    {
      out.writeByteArray(myCorrelationId);
    }
    if (myMessageId != null)
    {
      out.writeByteArray(myMessageId);
    }
    if (myType != null)
    {
      out.writeByteArray(myType);
    }
    if (myDestination != null)
    {
      out.writeByteArray(myDestination);
    }
    if (myApplicationId != null)
    {
      out.writeByteArray(myApplicationId);
    }
    if (myUserId != null)
    {
      out.writeByteArray(myUserId);
    }
    if (myReplyToName != null)
    {
      out.writeByteArray(myReplyToName);
    }
    if (myPubHost != null)
    {
      out.writeByteArray(myPubHost);
    }
    if (myPubName != null)
    {
      out.writeByteArray(myPubName);
    }
    if (mySubHost != null)
    {
      out.writeByteArray(mySubHost);
    }
    if (myJoinChannel != null)
    {
      out.writeByteArray(myJoinChannel);
    }
    if (myJoinRealm != null)
    {
      out.writeByteArray(myJoinRealm);
    }
    if (myJoinPath != null)
    {
      out.writeByteArray(myJoinPath);
    }
    if (myDeadEventChannel != null)
    {
      out.writeByteArray(myDeadEventChannel);
    }
    if (myJoinEID != -1)
    {
      out.writeLong(myJoinEID);
    }
    if (myDeadEID != 0)
    {
      out.writeLong(myDeadEID);
    }
  }
  

  /**
   * Decodes the form written by writeExternal or writeToClient, in the same order. Fields whose
   * bit is clear keep their current values, and no read-only check is made.
   */
  public void readExternal(fEventInputStream in) throws IOException
  {
    byte mergedTypePriority = in.readByte();
    // A first byte of 74 gives reply type 74 & 7 = 2, mode ((74 >> 3) & 1) + 1 = 2 and priority
    // (74 >> 4) & 0xF = 4. The shift sign-extends a negative byte, but the mask keeps only the
    // four priority bits.
    myReplyType = (byte) (mergedTypePriority & 0x07);
    myDeliveryMode = (byte) (((mergedTypePriority >> 3) & 1) + 1);
    myPriority = (byte) ((mergedTypePriority >> 4) & (0xF));
    myTimestamp = in.readLong();
    myExpiration = in.readLong();
    long flags = in.readLong();
    redeliveredCount = in.readShort();
    if ((flags & 0x1) != 0)
    {
      myCorrelationId = in.readByteArray();
    }
    if ((flags & 0x2) != 0)
    {
      myMessageId = in.readByteArray();
    }
    if ((flags & 0x4) != 0)
    {
      myType = in.readByteArray();
    }
    if ((flags & 0x8) != 0)
    {
      myDestination = in.readByteArray();
    }
    if ((flags & 0x10) != 0)
    {
      myApplicationId = in.readByteArray();
    }
    if ((flags & 0x20) != 0)
    {
      myUserId = in.readByteArray();
    }
    if ((flags & 0x40) != 0)
    {
      myReplyToName = in.readByteArray();
    }
    if ((flags & 0x80) != 0)
    {
      myPubHost = in.readByteArray();
    }
    if ((flags & 0x100) != 0)
    {
      myPubName = in.readByteArray();
    }
    // Booleans are read straight from their bits and carry no payload.
    redelivered = (flags & 0x200) != 0;
    if ((flags & 0x400) != 0)
    {
      mySubHost = in.readByteArray();
    }
    // Sent only in the writeExternal form. The raw bytes are kept as they are, and getSubNames
    // parses them when isSubNameArray is set.
    if ((flags & 0x800) != 0)
    {
      mySubName = in.readByteArray();
    }
    if ((flags & 0x1000) != 0)
    {
      myJoinChannel = in.readByteArray();
    }
    if ((flags & 0x2000) != 0)
    {
      myJoinRealm = in.readByteArray();
    }
    if ((flags & 0x4000) != 0)
    {
      myJoinPath = in.readByteArray();
    }
    if ((flags & 0x8000) != 0)
    {
      myDeadEventChannel = in.readByteArray();
    }
    if ((flags & 0x10000) != 0)
    {
      myJoinEID = in.readLong();
    }
    if ((flags & 0x20000) != 0)
    {
      myDeadEID = in.readLong();
    }
    // The remaining booleans come from bits 0x40000 to 0x800000, matching the bits writeExternal
    // set.
    isRegistered = (flags & 0x40000) != 0;
    isImmediate = (flags & 0x80000) != 0;
    isSubNameArray = (flags & 0x100000) != 0;
    isDelta = (flags & 0x200000) != 0;
    isCompressed = (flags & 0x400000) != 0;
    hasOriginalTransactionEID = (flags & 0x800000) != 0;

    // Mirrors the packing in writeExternal: bit 25 restores isExtendedTypes and bits 26-28 the
    // stored type.
    int fixedPos = 25;
    isExtendedTypes = (flags & (0x1L << fixedPos)) != 0;
    myMessageType = (byte) ((flags >> 26) & 0x07);
    // 7 is what -1 became when written, so it is turned back into the unset value.
    if( myMessageType == 0x07 )
    {
      myMessageType = -1;
    }
    allowMerge = (flags & 0x40000000) != 0;
    // The arithmetic shift brings the upper half down, restoring negative ids as well.
    mySubId = (int) (flags >> 32);
  }

  /**
   * Looks up the item for a dictionary key name and returns its value in the form getValue gives.
   * Unknown keys and absent fields both yield null.
   */
  public Object getObjectFromString(String s)
  {
    nHeaderItem item = myTranslationMap.get(s);
    if (item != null)
    {
      return item.getValue(this);
    }
    return null;
  }

  /**
   * Copies every set field into the dictionary under its key, in table order; absent fields add
   * nothing.
   */
  public void convertToDictionary(fEventDictionary dictionary)
  {
    for (Iterator<nHeaderItem> i = myTranslationMap.values().iterator(); i.hasNext();)
    {
      nHeaderItem item = i.next();
      if (item != null)
      {
        item.addToDictionary(this, dictionary);
      }
    }
  }

  /**
   * Pulls each known key out of the dictionary into its field and removes it, leaving only keys
   * the header does not map. Returns true if any key was consumed; fields whose key is missing
   * keep their values.
   */
  public boolean convertFromDictionary(fEventDictionary dictionary)
  {
    boolean usedTranslation = false;
    nHeaderItem item = null;
    for (Iterator<nHeaderItem> i = myTranslationMap.values().iterator(); i.hasNext();)
    {
      item = i.next();
      if (item != null)
      {
        if (item.getFromDictionary(this, dictionary))
        {
          dictionary.remove(item.getName());
          usedTranslation = true;
        }
      }
    }
    return usedTranslation;
  }
  /**
   * Converts the key bytes to a String and defers to getObjectFromString.
   */
  public Object getObjectFromBytes(byte[] key)
  {
    return getObjectFromString(fStringByteConverter.convert(key));
  }

  /**
   * Same shared static list as getKeys.
   */
  public Vector getObjectKeys()
  {
    return myKeys;
  }

  /**
   * Sets the transient flag checked by the setters; getClone hands back copies with it cleared.
   */
  public void setReadOnly(boolean b)
  {
    isReadOnly = b;
  }
  
  /**
   * Sets the state carried in flag bit 0x400000; like setAllowMerge, it skips the read-only check.
   */
  public void setCompressed(boolean c)
  {
    isCompressed = c;
  }
  
  public boolean isCompressed()
  {
    return isCompressed;
  }
}
