/*
 * Writes every event id the factory knows below MAX_EVENT_ID and reads it back. The event read
 * back must have the same class and id and must write identical bytes again. Failures are
 * collected rather than thrown, so one run lists every broken id. Where an empty event would hide
 * a field, samples() supplies one with its fields set. The other tests check chosen field values,
 * nested results and null entries, and how the JSON converter handles empty and boxed arrays.
 */
package com.zalvavio.nirvana.base.events;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nJoinInformation;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.base.nSubscriptionAttributes;
import com.zalvavio.nirvana.base.json.JSONConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Every event id nEventFactory builds survives a write and a read through the project's streams:
 * the event read back has the same class and id and writes the same bytes again, so every field
 * came back. Events with fields are filled with sample values first.
 */
public class EventWireTest
{
	/**
	 * The writer and reader streams share one factory, so ids map to the same classes on both
	 * sides.
	 */
	private static final nEventFactory FACTORY = nEventFactory.getDefault();

	private static byte[] write(nEvent evt) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		fEventOutputStream out = new fEventOutputStream(bytes, FACTORY);
		FACTORY.write(evt, out);
		out.flush();
		return bytes.toByteArray();
	}

	private static nEvent read(byte[] bytes) throws IOException
	{
		fEventInputStream in = new fEventInputStream(new ByteArrayInputStream(bytes), FACTORY);
		nEvent evt = FACTORY.read(in);
		// Leftover bytes mean the reader consumed less than the writer produced.
		assertEquals("trailing bytes", 0, in.available());
		return evt;
	}

	private static nChannelAttributes channel(String name) throws Exception
	{
		nChannelAttributes attr = new nChannelAttributes(name, 100, 5000, 2);
		// Deriving the id from the name gives each sample channel a distinct, repeatable id.
		attr.setUniqueId(name.hashCode());
		return attr;
	}

	/** Sample events with their fields set, by id; the other ids are written as built empty. */
	private static Map<Integer, nEvent> samples() throws Exception
	{
		Map<Integer, nEvent> m = new HashMap<Integer, nEvent>();
		nChannelAttributes a = channel("/wire/a");
		nChannelAttributes b = channel("/wire/b");
		fEventDictionary dict = new fEventDictionary();
		dict.put("k", "v");
		// This one published event is reused inside several batch and transaction samples.
		nPublished pub = new nPublished(a.getUniqueId(), "tag".getBytes(), new byte[] { 4, 5 }, (byte) 0, dict, 0, true, null);
		Vector<nPublished> pubs = new Vector<nPublished>();
		pubs.add(pub);
		nRealm realm = new nRealm("realm2", new String[] { "nsp://localhost:9000" });
		m.put(1, new nMakeChannel(a, 7));
		m.put(6, new nChangeAttributes(a, b));
		m.put(9, pub);
		m.put(13, new nTXPublishRequest(a.getUniqueId(), 11, pubs, 0));
		m.put(20, new nTXPublishCommit(a.getUniqueId(), pubs, 12, 0, 1000));
		m.put(30, new nAddRealm(realm));
		m.put(42, new nRedirection(realm, 5, "/wire/a"));
		// Wraps the shared published event with one id and three flags.
		m.put(91, new nDataStreamPublish(pub, new long[] { 7 }, false, true, false));
		m.put(99, new nBatchPublish(new nPublished[] { pub }, new long[] { a.getUniqueId() }));
		m.put(2, new nDeleteChannel(a));
		nGetLastEID lastEID = new nGetLastEID(a);
		lastEID.setEID(41);
		lastEID.setEventCount(12);
		m.put(3, lastEID);
		m.put(4, new nPurge(a, 1, 9, "x > 1", true));
		m.put(5, new nUserFind(a));
		nGetLastStoredEID stored = new nGetLastStoredEID(a);
		stored.setEID(40);
		m.put(7, stored);
		m.put(21, new nConnectionSubscribe(a, true));
		m.put(22, new nFlowControl(77, nFlowControl.FLOW_ON));
		List<nChannelAttributes> list = new ArrayList<nChannelAttributes>();
		list.add(a);
		list.add(b);
		m.put(23, new nGetChannelList(list));
		m.put(25, new nAddJoin(a, b, 3, true, "x > 1", false, true));
		m.put(26, new nDelJoin(b, a));
		nGetJoin join = new nGetJoin(a);
		join.setInfo(new nJoinInformation[] { new nJoinInformation(a, b, 2, "y = 1", true, false) });
		m.put(29, join);
		m.put(31, new nDelRealm("realm2"));
		nGetDetails details = new nGetDetails(a);
		details.setDetails(10, 2048, 3);
		m.put(34, details);
		nPeekQueue peek = new nPeekQueue(a, 3, 10, true, "z < 2", 5);
		// The window entry copies the shared event under the PUBLISHED id.
		peek.setWindow(new nPublished[] { new nPublished(nEventFactory.PUBLISHED, pub) });
		m.put(35, peek);
		nMakeChannels makes = new nMakeChannels(new nMakeChannel[] { new nMakeChannel(a), new nMakeChannel(b) });
		// Responses mix a success event and an exception, so the results array holds different
		// types.
		makes.setResponseAttributes(new fExternalable[] { new nMakeChannel(a), new nExceptionEvent(0, "exists", 2) });
		m.put(37, makes);
		nDeleteChannels deletes = new nDeleteChannels(new nDeleteChannel[] { new nDeleteChannel(a) });
		deletes.setResponseAttributes(new fExternalable[] { new nSecurity(0, "denied") });
		m.put(38, deletes);
		m.put(40, new nSecurity(9, "no access"));
		m.put(47, new nServerRedirect("nsp://a:9000,nsp://b:9000"));
		m.put(65, new nHeartBeat(5, 1, 20));
		m.put(67, new nClientHeartBeat(4, 123456789L));
		nFindAndSubscribe find = new nFindAndSubscribe(new nSubscriptionAttributes[] { new nSubscriptionAttributes("/wire/a", "s = 1", 4) });
		find.setAttributes(new fExternalable[] { a });
		m.put(72, find);
		m.put(75, new nExceptionEvent(6, "failed", 22));
		m.put(88, new nServerExtensionEvent(3, new byte[] { 1, 2 }, dict));
		// A null selector checks that a missing string survives the round trip.
		m.put(95, new nPurgeRequest(a, 2, 8, null, false));
		m.put(98, new nMulticastDetails(nMulticastDetails.OPEN, 55, (short) 3, new fMulticastConfig()));
		m.put(114, new nChannelNotFoundExceptionEvent(99, "no channel", 0));
		return m;
	}

	@Test
	public void everyEventIdSurvivesWriteAndRead() throws Exception
	{
		Map<Integer, nEvent> samples = samples();
		List<String> failures = new ArrayList<String>();
		int tested = 0;
		// Id 0 is never tried, and MAX_EVENT_ID itself is excluded.
		for (int id = 1; id < nEventFactory.MAX_EVENT_ID; id++)
		{
			// A sample overrides the factory's empty event for the same id.
			nEvent evt = samples.containsKey(id) ? samples.get(id) : FACTORY.getEvent(id);
			// Ids with no class or only a placeholder event are skipped and not counted.
			if (evt == null || evt instanceof nEmptyEvent)
			{
				continue;
			}
			tested++;
			try
			{
				byte[] first = write(evt);
				nEvent back = read(first);
				assertNotNull(back);
				assertEquals(evt.getClass(), back.getClass());
				assertEquals(evt.getId(FACTORY.getVersion()), back.getId());
				// Identical bytes on rewrite show that no field was lost or changed, including
				// fields with no getter.
				assertArrayEquals(first, write(back));
			}
			catch (Throwable t)
			{
				failures.add(id + " " + evt.getClass().getSimpleName() + ": " + t);
			}
		}
		// Stops the test from passing if the factory returns almost nothing and the loop checks
		// nothing.
		assertTrue("ids tested: " + tested, tested > 50);
		if (!failures.isEmpty())
		{
			fail(failures.toString());
		}
	}

	@Test
	public void fieldsAndBatchEntriesComeBack() throws Exception
	{
		Map<Integer, nEvent> samples = samples();
		nExceptionEvent ex = (nExceptionEvent) read(write(samples.get(75)));
		assertEquals(6, ex.getRequestId());
		assertEquals(22, ex.getExceptionId());
		assertEquals("failed", ex.getMessage());

		nChannelNotFoundExceptionEvent nf = (nChannelNotFoundExceptionEvent) read(write(samples.get(114)));
		assertEquals(99, nf.getRequestedChannelAttributesId());

		fExternalable[] results = ((nMakeChannels) read(write(samples.get(37)))).getResults();
		assertEquals(2, results.length);
		assertEquals("/wire/a", ((nMakeChannel) results[0]).getChannelAttributes().getName());
		assertEquals(2, ((nExceptionEvent) results[1]).getExceptionId());
		nChannelAttributes[] attrs = ((nMakeChannels) read(write(samples.get(37)))).getAttributes();
		assertEquals("/wire/a", attrs[0].getName());
		// The slot whose result is an exception has no channel attributes.
		assertNull(attrs[1]);

		nFindAndSubscribe find = (nFindAndSubscribe) read(write(samples.get(72)));
		assertEquals("s = 1", find.getSubscriptionAttributes()[0].getSelector());
		assertEquals("/wire/a", find.getAttributes()[0].getName());

		nGetChannelList list = (nGetChannelList) read(write(new nGetChannelList("/wire/*")));
		assertEquals("/wire/*", list.getMatch());
		assertTrue(list.getChannelList().isEmpty());
		// A null match reads back as null, not as an empty string.
		assertNull(((nGetChannelList) read(write(new nGetChannelList((String) null)))).getMatch());

		nPeekQueue peek = (nPeekQueue) read(write(new nPeekQueue(channel("/wire/q"), 1, 2, false, null, 3)));
		// A peek request sent without a window reads back with a null window.
		assertNull(peek.getWindow());
		assertEquals(3, peek.getReaderID());
	}

	@Test
	public void emptyAndBoxedArraysConvertToJSON() throws Exception
	{
		fEventDictionary empty = new fEventDictionary();
		empty.put("k", new int[0]);
		// An empty int array still produces its typed entry with an empty list, and a boxed
		// Integer array gives the same typed form holding its values.
		assertEquals("{\"k\":[-1,4,[]]}", new String(JSONConverter.toJSON(empty, true)));
		fEventDictionary boxed = new fEventDictionary();
		boxed.put("k", (Object) new Integer[] { 1, 2 });
		assertEquals("{\"k\":[-1,4,[1,2]]}", new String(JSONConverter.toJSON(boxed, true)));
	}
}
