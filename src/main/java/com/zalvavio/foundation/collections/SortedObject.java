package com.zalvavio.foundation.collections;

/**
 * An element of a SortedVector. It compares itself with other elements and with lookup keys
 * (an Object such as a name, or a long such as an id).
 */
public interface SortedObject {

	/** True when this element sorts before the given element or key. */
	boolean lessThan(Object other);

	/** True when this element matches the given element or key. */
	boolean equals(Object other);

	/** True when this element's numeric key is less than the value. */
	boolean lessThan(long value);

	/** True when this element's numeric key equals the value. */
	boolean equals(long value);
}
