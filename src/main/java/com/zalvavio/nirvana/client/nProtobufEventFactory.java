package com.zalvavio.nirvana.client;

/**
 * Creates consume events whose data is a protocol buffer message. The header marks the event as
 * protobuf (message type 6) and carries the message type name, so the receiver can parse it with
 * the store's descriptors.
 */
public class nProtobufEventFactory
{
	/**
	 * Only the static create is meant to be used, so no instances can be made.
	 */
	private nProtobufEventFactory()
	{
	}

	/**
	 * Creates a protobuf consume event.
	 * @param tag the event tag
	 * @param data the serialised protobuf message
	 * @param type the protobuf message type name
	 * @param ttl the time to live in milliseconds
	 * @param persistent whether the event is persistent
	 * @return the event
	 */
	public static nConsumeEvent create(byte[] tag, byte[] data, byte[] type, long ttl, boolean persistent)
	{
		// The base factory builds the event first, and the header is marked afterwards. The order
		// matters, because the event must exist before its header can be set.
		nConsumeEvent event = nConsumeEventFactory.create(tag, data, ttl, persistent);
		// Replaces any message type the base factory set. Type 6 is what marks the event as
		// protobuf.
		event.getAttributes().getHeader().setMessageType((byte) 6);
		event.getAttributes().getHeader().setType(type);
		return event;
	}
}
