/*
 * Tests that selectors compiled by MessageFilter accept one event and reject another. The
 * selectors cover comparisons, AND/OR precedence, arithmetic, BETWEEN, IN, LIKE with escapes, null
 * checks, built-in functions and payload accessors. Event supplies a property dictionary plus raw
 * data and tag bytes, and event() fills that dictionary from key/value pairs. check() compiles a
 * selector and asserts one passing and one failing event. Malformed selectors must throw
 * ParseException with an exact message.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Selectors parsed by MessageFilter and evaluated against events that pass and fail them.
 */
public class MessageFilterTest
{
	/** A minimal filterable event: properties, payload and tag. */
	private static class Event implements fFilterable
	{
		/**
		 * Properties that selectors read by name; event() fills it and the payload tests leave it
		 * empty.
		 */
		final fEventDictionary dict = new fEventDictionary();
		byte[] data;
		byte[] tag;

		public fEventDictionary getFilterableDictionary()
		{
			return dict;
		}

		public fEventDictionary getHeaderDictionary()
		{
			return null;
		}

		public byte[] getData()
		{
			return data;
		}

		public byte[] getTag()
		{
			return tag;
		}
	}

	/**
	 * Arguments alternate key then value, so an odd count indexes past the end at keyValues[i +
	 * 1], and a key that is not a String fails the cast.
	 */
	private static Event event(Object... keyValues)
	{
		Event ev = new Event();
		for (int i = 0; i < keyValues.length; i += 2)
		{
			ev.dict.put((String) keyValues[i], keyValues[i + 1]);
		}
		return ev;
	}

	/**
	 * Builds a new filter on every call, so each assertion also exercises parsing.
	 */
	private static boolean matches(String selector, Object event) throws Exception
	{
		return new MessageFilter(selector).createFilter().isMatch(event);
	}

	private static void check(String selector, Object passing, Object failing) throws Exception
	{
		// The selector is the assertion message, so a failure names the rule that went wrong.
		assertTrue(selector, matches(selector, passing));
		assertFalse(selector, matches(selector, failing));
	}

	@Test
	public void comparisonsAndLogic() throws Exception
	{
		check("price > 10 AND symbol = 'ABC'", event("price", 12L, "symbol", "ABC"), event("price", 12L, "symbol", "XYZ"));
		check("price >= 10.5 or symbol <> 'ABC'", event("price", 10.5, "symbol", "ABC"), event("price", 3, "symbol", "ABC"));
		check("(a = 1 OR b = 2) AND c = 3", event("a", 5, "b", 2, "c", 3), event("a", 1, "b", 2, "c", 4));
		// AND binds tighter than OR: a = 1 alone passes, while b = 2 with c = 4 fails both sides.
		check("a = 1 OR b = 2 AND c = 3", event("a", 1), event("b", 2, "c", 4));
		check("flag = TRUE", event("flag", true), event("flag", false));
		// 10.5 * 2 + 1 = 22 is above 21 and passes; 10 * 2 + 1 = 21 is not above 21 and fails.
		check("price * 2 + 1 > 21", event("price", 10.5), event("price", 10L));
		// BETWEEN includes its bounds, so 10 passes and 11 fails, and NOT BETWEEN rejects the
		// bound 5.
		check("qty BETWEEN 5 AND 10", event("qty", 10), event("qty", 11));
		check("qty NOT BETWEEN 5 AND 10", event("qty", 4), event("qty", 5));
		// an unknown value (missing property) fails both a rule and its negation
		assertFalse(matches("qty NOT BETWEEN 5 AND 10", event()));
	}

	@Test
	public void inLikeAndNull() throws Exception
	{
		check("colour IN ('red', 'blue')", event("colour", "blue"), event("colour", "green"));
		check("colour NOT IN ('red', 'blue')", event("colour", "green"), event("colour", "red"));
		// '!' escapes the underscore, so the pattern needs a literal '_' after 'A': "A_12" passes
		// and "AB12" fails.
		check("code LIKE 'A!_%' ESCAPE '!'", event("code", "A_12"), event("code", "AB12"));
		// '_' matches exactly one character: "Jones" has 'n' third and passes, while "Jeans" has
		// 'a' there and fails.
		check("name LIKE 'J_n%'", event("name", "Jones"), event("name", "Jeans"));
		// A doubled quote is one literal quote, so the pattern matches names ending in 's.
		check("name NOT LIKE '%''s'", event("name", "Bob"), event("name", "Bob's"));
		// A property that is absent counts as null.
		check("note IS NULL", event("other", 1), event("note", "x"));
		check("note IS NOT NULL", event("note", "x"), event());
	}

	@Test
	public void functions() throws Exception
	{
		// The event's longitude and latitude properties are measured against the fixed point in
		// the call; the first pair lies under 400 from it and the second well beyond.
		check("DISTANCE(-0.1278, 51.5074, K) < 400.0", event("longitude", 2.3522, "latitude", 48.8566),
				event("longitude", -74.006, "latitude", 40.7128));
		// Long.MAX_VALUE lies after any current time and 0 lies before it.
		check("expiry > NOW()", event("expiry", Long.MAX_VALUE), event("expiry", 0L));
		Event ev = event();
		// A 12-byte payload holds int 99 at offset 0, int 7 at offset 4 and "ab" at offsets 8 and
		// 9. The failing event's 3-byte payload matches neither the length nor the reads.
		ev.data = ByteBuffer.allocate(12).putInt(0, 99).putInt(4, 7).put(8, "ab".getBytes()).array();
		ev.tag = "news".getBytes(StandardCharsets.UTF_8);
		Event other = event();
		other.data = new byte[3];
		other.tag = "sport".getBytes(StandardCharsets.UTF_8);
		check("EVENTDATA.LENGTH = 12 AND EVENTDATA.INT(4) = 7", ev, other);
		check("EVENTDATA.STRING(8, 2) = 'ab'", ev, other);
		check("EVENTDATA.TAG = 'news'", ev, other);
	}

	@Test
	public void malformedSelectors() throws Exception
	{
		// Each case pairs a selector with the exact ParseException message; column 5 is the second
		// '='.
		String[][] cases = {{"price > 10 AND", "Expecting argument to follow"}, {"(a = 1", "Parenthesis not closed"},
				{"a = = 1", "Parse error at line 1, column 5.  Encountered: ="}, {"a = 1 b = 2", "Missing operator"}};
		for (String[] c : cases)
		{
			try
			{
				// Any error raised by the constructor or by createFilter is caught below, so
				// either one may report it.
				new MessageFilter(c[0]).createFilter();
				fail("no error for " + c[0]);
			}
			catch (ParseException e)
			{
				assertEquals(c[0], c[1], e.getMessage());
			}
		}
	}
}
