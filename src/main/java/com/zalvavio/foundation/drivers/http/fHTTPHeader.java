/*
 * Reads an HTTP request header from an InputStream into one reusable byte array and parses it in
 * place, keeping offsets into that array instead of building strings. readHeader reads until
 * continueSearchingForEndOfHeader finds the blank line, recording where each header line starts.
 * It then runs processBuffer, which calls findRequestType, processHeaderValues,
 * processUrlParameterLocations and processUrlParameter in that order. Results are kept as flags
 * and start/end index pairs that the accessors read back later, and loadRemaining then pulls in a
 * POST body. Parsed fields persist until clear(), and no method is synchronized, so an instance
 * must not be shared between threads.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.http.HttpHeaderDefinitions.ConnectionType;
import com.zalvavio.foundation.drivers.http.HttpHeaderDefinitions.HttpVersion;
import com.zalvavio.foundation.drivers.http.HttpHeaderDefinitions.RequestMethods;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.utils.fAsciiByteArrayToPrimitiveType;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Provides functionality to read the http header off a socket without requiring synchronisation and object creation
 */

public class fHTTPHeader
{
    /**
     * Every pattern is upper-cased here because checkCharacter accepts a lower-case buffer byte
     * against an upper-case pattern letter, which makes all matching case-insensitive.
     */
    private static final byte[] sHTTP = processHeader("HTTP/");
	private static final byte[] sConnectionType = processHeader("Connection-Type");
	private static final byte[] sContentLength = processHeader("Content-Length");
	/**
	 * Prefix that marks a cookie, looked for inside a Connection-Type header value or at the start
	 * of a URL parameter.
	 */
	private static final byte[] sCookie = processHeader("nirvana_");
	private static final byte[] sUserAgent = processHeader("User-Agent");
	private static final byte[] sTransferEncoding = processHeader("Transfer-Encoding");
	private static final byte[] sTransferEncodingChunked = processHeader("chunked");
	private static final byte[] sXForwardedFor = processHeader("X-Forwarded-For");
	private static final byte[] sUpgrade = processHeader("Upgrade");
	private static final byte[] sUpgradeWebsocket = processHeader("websocket");
	private static final byte[] sWSVersion = processHeader("Sec-WebSocket-Version");
	private static final byte[] sWSSecKey = processHeader("Sec-WebSocket-Key");
	private static final byte[] sOrigin = processHeader("Origin");

	private static final byte[] sFirefox = processHeader("Firefox");

	/**
	 * findParameterPosition only matches a whole parameter, so a URL parameter F=30 is not
	 * reported as F=3, and F=3 is not reported as F=30.
	 */
	private static final byte[] sCometCloseRequest = processHeader("F=30");
	private static final byte[] sLongPollFlush = processHeader("F=3");
	private static final byte[] sLongPollFlushAlt = processHeader("F=1");
	private static final byte[] sCometRequestCount = processHeader("R=");
	private static final byte[] sJavacriptProtocolParamater = processHeader("P=");
	private static final byte[] sCometChunkedDetection = processHeader("NCC");
	private static final byte[] sCometSSEDetection = processHeader("NSSE");
	private static final byte[] sLongPollDetectionJsonP = processHeader("NLPJ");
	private static final byte[] sLongPollDetectionCors = processHeader("NLPC");
	private static final byte[] sLongPollDetection = processHeader("NLP");

	/**
	 * Upper bound on the entries in headerLinePositions; when a header needs more,
	 * headerLinesExceeded is set instead of writing past the array.
	 */
	private static final int sHeaderLines = 30;

	private static final int sHeaderBufSize;
	static {
		sHeaderBufSize = init();
	}

	/**
	 * Reads the HTTPHeaderSize system property. A missing value gives the default 5120, and a
	 * non-numeric value is ignored so 5120 is kept.
	 */
	private static int init()
	{
		int bufSize = 5120;
		String str = fSystemConfiguration.getProperty("HTTPHeaderSize", "" + bufSize);
		try
		{
			bufSize = Integer.parseInt(str);
		}
		catch (NumberFormatException e)
		{
			// do nothing
		}
		return bufSize;
	}
	private static byte[] processHeader(String aIn)
	{
		return fStringByteConverter.convert(aIn.toUpperCase());
	}
	/**
	 * Entry i is the offset just after the (i+1)th CRLF, so entry 0 is where the first header
	 * after the request line starts. Line i runs up to entry i+1, and unused entries hold -1.
	 */
	private final int[] headerLinePositions = new int[sHeaderLines];
	/**
	 * Starts at sHeaderBufSize. growBuffer may double it once, and loadRemaining may swap in a
	 * larger array to hold the body.
	 */
	private byte[] buffer = new byte[sHeaderBufSize];
	/**
	 * Cursor for the end-of-header scan, kept between calls so scanning can resume after more
	 * bytes arrive. Once the header is complete, it is the offset of the first body byte.
	 */
	private int endOfHeaderPosition;
	/**
	 * Number of valid bytes in buffer, so bytes at or past this offset are not data.
	 */
	private int endOfBuffer;
	/**
	 * Offsets of the URL query: start is the byte after '?', end is the first space after the
	 * verb. Both are -1 until found.
	 */
	private int parametersStartIndex;
	private int parametersEndIndex;
	private ConnectionType connectionType;
	private RequestMethods requestMethod;
	private HttpVersion version;
	/**
	 * -1 means no Content-Length was taken. It is read only for POST requests, and ContentLength()
	 * reports -1 as 0.
	 */
	private int contentLength;
    private int userAgentStartIndex;
    private int userAgentEndIndex;
	private int clientHostNameEndIndex;
	private int clientHostNameStartIndex;
	private int lastLineIndexPosition;
	private int wsVersion;
	private int wsSecKeyEndIndex;
	private boolean isForwarded;
	private boolean isWebBasedClient;
	private boolean isNativeNirvana;
	private boolean chunkedInput;
	private boolean foundTransferEncoding;
	private boolean webSocket;
	private boolean javascript;
	private boolean cometChunked;
	private int cookieStartIndex;
	private int cookieEndIndex;
	private int originStartIndex;
	private int originEndIndex;
	/**
	 * Cookie supplied through setCookie. getLongCookie falls back to it only when no cookie was
	 * found in the request itself.
	 */
	private byte[] cookie;
    private boolean checkedJavascriptProtocol;
    private boolean serverSentEvents;
	private boolean longPoll;
	private boolean longPollJsonP;
	private boolean corsSupport;
	private boolean extended=false; //Has the header been extended?
	private boolean headerLinesExceeded=false; //Did the header contain more lines than can be indexed?

	public fHTTPHeader()
	{
		clear();
	}
	
	fHTTPHeader createNew() {
		return new fHTTPHeader();
	}

	/**
	 * Resets every parsed field so the instance can take a new request. The buffer keeps its
	 * current size and the extended flag is not reset, so a buffer that has already been doubled
	 * cannot grow again.
	 */
	public void clear()
	{
	    for (int i = 0; i < sHeaderLines; i++) {
			headerLinePositions[i] = -1;
		}
        version = HttpVersion.unknown;
		endOfHeaderPosition = 0;
		endOfBuffer = 0;
		connectionType = ConnectionType.unknown;
		contentLength = -1;
		isForwarded = false;
		isWebBasedClient = false;
		isNativeNirvana = false;
		requestMethod = RequestMethods.unknown;
		parametersStartIndex = parametersEndIndex = -1;
		userAgentStartIndex = userAgentEndIndex = -1;
		clientHostNameStartIndex = clientHostNameEndIndex = -1;
		chunkedInput = false;
		foundTransferEncoding = false;
		lastLineIndexPosition = 0;
		webSocket = false;
		wsVersion = -1;
		javascript = false;
		cometChunked = false;
		cookieEndIndex = cookieStartIndex = -1;
		wsSecKeyEndIndex = -1;
		cookie = null;
		originStartIndex = -1;
		originEndIndex = 0;
		corsSupport = false;
        checkedJavascriptProtocol = false;
        serverSentEvents = false;
        longPoll = false;
        longPollJsonP = false;
	}

	/**
	 * Builds a table with the request line under Command, the version, any bytes past the header
	 * under buffer, and each header line split at its first ':'. Any exception stops the work and
	 * returns what has been gathered so far.
	 */
	Hashtable<String,Object> getHashTable()
	{
		Hashtable<String,Object> t = new Hashtable<String,Object>();
		try
		{
			int bufferIndex = headerLinePositions[0];
			t.put("Command",fStringByteConverter.convert(buffer, 0, headerLinePositions[0]));
			t.put("HTTP_Version",""+version);

        	if (endOfBuffer - endOfHeaderPosition > 0) {
        		byte[] content = new byte[endOfBuffer - endOfHeaderPosition];
				System.arraycopy(buffer, endOfHeaderPosition, content, 0, content.length);
				t.put("buffer",content);
			}
			// Header line i runs from the previous line position to headerLinePositions[i]. Lines
			// of two bytes or fewer, such as a bare CRLF, are skipped without moving bufferIndex.
			for (int lineIndex = 1 ; lineIndex < lastLineIndexPosition && headerLinePositions[lineIndex] != -1; lineIndex++)
			{
				if (headerLinePositions[lineIndex] - bufferIndex > 2 ) {
					String x1 = fStringByteConverter.convert(buffer, bufferIndex, headerLinePositions[lineIndex] - bufferIndex).trim();
                    // A line with no ':' makes indexOf return -1, so substring throws. The catch
                    // below then ends the loop, and lines after it are left out.
                    t.put(x1.substring(0,x1.indexOf(":")), x1.substring(x1
                            .indexOf(":") + 1));
					bufferIndex = headerLinePositions[lineIndex];
				}
			}
		}
		catch (Exception e)
		{
			//ignore
		}
        return t;

	}

	/**
	 * Grows the buffer to twice the default size.  Can only be done once.
	 * @throws IOException if the header grows bigger than twice the default size.  
	 */
	void growBuffer() throws IOException{
	    if(!extended){
	        // With the default size of 5120, the new array holds 10240 bytes, and the bytes
	        // already read keep their offsets.
	        byte b[]=new byte[sHeaderBufSize*2];
	        System.arraycopy(buffer, 0, b, 0, buffer.length);
	        buffer=b;
	        extended=true;
	    } else {
	        IOException e=new IOException("HTTP-Accept: Exceeded buffer size of " + (sHeaderBufSize*2));
	        fConstants.logger.log("Header too large: \n"+this.toString());
	        fConstants.logger.log(e);
	        throw e;
	    }
	}
	
	/**
	 * For a request with a positive contentLength, keeps reading until the buffer holds
	 * endOfHeaderPosition + contentLength bytes. It throws on end of stream before that point.
	 */
	void loadRemaining(InputStream inLocal) throws IOException {
		if (contentLength>0){
			// Checked before the sum on the next line so that endOfHeaderPosition + contentLength
			// cannot overflow int.
			if (contentLength > Integer.MAX_VALUE - endOfHeaderPosition){
				throw new IOException("HTTP-Accept: Invalid Content-Length " + contentLength);
			}
			// Example: header ends at 300, Content-Length is 6000, and 1000 bytes are read so far,
			// so rem is 5300. After filling the 5120 array, rem is 1180 and the array is replaced
			// by one of 5120 + 1180 = 6300. That last read ends at exactly 300 + 6000.
			int rem=contentLength + endOfHeaderPosition -endOfBuffer;
			if (rem>0){
				while (rem != 0)	{
					if (endOfBuffer == this.buffer.length){
						byte[] temp = this.buffer;
						// Each replacement grows the array by at most its own length, so it at
						// most doubles per step. The old contents are copied over, so all recorded
						// offsets stay valid.
						this.buffer = fMemoryManager.getInstance().allocateBuffer(endOfBuffer + Math.min(rem, temp.length));
						System.arraycopy(temp,0,buffer,0,temp.length);
					}
					int result = inLocal.read(this.buffer,endOfBuffer,Math.min(rem, this.buffer.length - endOfBuffer));
					if (result == -1)
					{
						throw new IOException("End of stream");
					}
					endOfBuffer += result;
					rem -= result;
				}
			}
		}
	}

	/**
	 * True when the first four bytes are a non-positive byte, two zeros, and 0 or 1. An HTTP
	 * request starts with a positive ASCII letter, so it never passes this test.
	 */
	boolean checkIfNativeProtocol(){
		if (endOfBuffer >= 4){
			if (buffer[0] <= 0 &&  buffer[1] == 0 &&  buffer[2] == 0 &&  ( buffer[3] == 0 || buffer[3] == 1 )){
				return true;
			}
		}
			
		return false;
	}

	/**
	 * Returns false as soon as the bytes read pass checkIfNativeProtocol, leaving them in buffer
	 * with endOfBuffer set. Otherwise it returns true once the header has been parsed, and throws
	 * IOException on EOF, on too many header lines or on an oversized header.
	 */
	boolean readHeader(InputStream inStr) throws IOException
	{
		try {
			// Only the scan counters are reset here. Parsed fields keep their values until
			// clear(), and findRequestType does not scan at all if requestMethod is already set.
			endOfBuffer = 0;
			lastLineIndexPosition = 0;
			endOfHeaderPosition = 0;
			headerLinesExceeded = false;
			do
			{
				// The buffer is full, so it is doubled. The second time this happens, growBuffer
				// throws.
				if (buffer.length <= endOfBuffer){
					growBuffer();
				}
				int result = inStr.read(buffer,endOfBuffer,buffer.length - endOfBuffer);
				// A read that returns no bytes, even though there is free space to read into, is
				// treated as a failure rather than retried.
				if (result == 0)
				{
					throw new IOException("Failed to read HTTP header");
				}
				if (result == -1)
				{
					throw new IOException("EOF Reached on socket");
				}
				endOfBuffer += result;
				// Checked after every read, so a binary stream is recognised from its first four
				// bytes without waiting for a CRLF that may never come.
				if (checkIfNativeProtocol()){
					return false;
				}
			}
			while (continueSearchingForEndOfHeader());
			
			if (headerLinesExceeded){
				throw new IOException("HTTP-Accept: Exceeded maximum of " + sHeaderLines + " header lines");
			}
			processBuffer();
			return true;
		} catch (RuntimeException e) {
			fConstants.logger.fatal("Error during preProcessBuffer lineIDX="+lastLineIndexPosition+"/"+headerLinePositions.length
					+" bufferIndex="+endOfHeaderPosition+"/"+buffer.length+" EndOfBuffer="+endOfBuffer+"/"+buffer.length);
			fConstants.logger.fatal(e);
			throw e;
		}
	}

	/**
	 * Parses whatever is already in buffer up to endOfBuffer, without reading. It returns false if
	 * the header is incomplete, has too many lines, or has no supported verb, and true once it has
	 * been processed.
	 */
	boolean processBufferFull(){
		try {
			lastLineIndexPosition = 0;
			endOfHeaderPosition = 0;
			headerLinesExceeded = false;
			if (continueSearchingForEndOfHeader()){
				return false;
			}
			if (headerLinesExceeded){
				return false;
			}
			try {
				processBuffer();
				return true;
			} catch (IOException e){
			}
			return false;
		} catch (RuntimeException e) {
			fConstants.logger.fatal("Error during preProcessBuffer lineIDX="+lastLineIndexPosition+"/"+headerLinePositions.length
					+" bufferIndex="+endOfHeaderPosition+"/"+buffer.length+" EndOfBuffer="+endOfBuffer+"/"+buffer.length);
			fConstants.logger.fatal(e);
			throw e;
		}
	}
	
	/**
	 * Returns true when more bytes are needed and false when the blank line has been found or the
	 * line limit was hit. Each line start it finds is appended to headerLinePositions.
	 */
	private boolean continueSearchingForEndOfHeader()
	{
		// Four bytes must be available before testing, because a CRLF may be followed by a second
		// CRLF. If fewer remain, the method returns true and the same position is tested again
		// after the next read.
		while (endOfHeaderPosition +3 < endOfBuffer)
		{
			if (lastLineIndexPosition >= sHeaderLines)
			{
				headerLinesExceeded = true;
				return false;
			}
			if (buffer[endOfHeaderPosition] != 13 || buffer[endOfHeaderPosition +1] != 10)
			{
				endOfHeaderPosition++;
				continue;
			}
			else 
			{
				// Found \r\n
				//header lines all end with 0d0A also
				endOfHeaderPosition +=2;
				// A second CRLF right after the first means the header has ended, and
				// endOfHeaderPosition then moves past it to the first body byte.
				if (buffer[endOfHeaderPosition] == 13 && buffer[endOfHeaderPosition +1] == 10){
					// got \r\n\r\n
					endOfHeaderPosition +=2;
					// The final entry is one before the body start, the offset of the last LF.
					// Callers treat it as the end of the last header line.
					headerLinePositions[lastLineIndexPosition++] = endOfHeaderPosition-1;
					return false;
				}
			}
			headerLinePositions[lastLineIndexPosition++] = endOfHeaderPosition;
		}
		return true;
	}
	
	/**
	 * processHeaderValues must come before processUrlParameter, because the JavaScript protocol
	 * check there needs connectionType and javascript to be set already. Query parsing is skipped
	 * when the request line has no '?'.
	 */
	private void processBuffer() throws IOException
	{
		int bufferIndex = findRequestType();
		
		processHeaderValues();
		
		processUrlParameterLocations(bufferIndex);
		
		if (parametersStartIndex == -1) {
			return;
		}
		processUrlParameter();
	}
	
	/**
	 * Tries every RequestMethods verb at each offset from 0. The first offset where any verb
	 * matches sets requestMethod, and the scan throws if it reaches endOfBuffer first.
	 */
	private int findRequestType() throws IOException {
		int bufferPosition = 0;
		while (requestMethod == RequestMethods.unknown)
		{
			if (bufferPosition >= endOfBuffer)
			{
				throw new IOException("Unable to find supported request header");
			}
			for (RequestMethods rM : RequestMethods.values())
			{
				if (checkCharacterArray(buffer, bufferPosition, rM.getVerbBytes()))
				{
					requestMethod = rM;
					bufferPosition = findNonWhiteSpaceAfterField(buffer, bufferPosition, rM.getVerbBytes().length);
					break;
				}
			}
			// After a match this also skips one more byte, the first character of the path. For
			// "GET /x?a=1 HTTP/1.1", the match at 0 gives 4 after the whitespace, and 5 is
			// returned.
			bufferPosition++;
		}
		return bufferPosition;
	}

	/**
	 * Walks each header line. Each field is taken only from its first occurrence, and the else-if
	 * chain means a line is checked against the later names only if the earlier tests fail. A
	 * matched Connection-Type value or any of the next four names ends work on that line with
	 * continue.
	 */
	private void processHeaderValues() {
		int lineIndex = 0 ;
		while (lineIndex < lastLineIndexPosition && headerLinePositions[lineIndex] != -1)
		{
			int bufferPosition = headerLinePositions[lineIndex++];
			if (connectionType == ConnectionType.unknown && checkCharacterArray(buffer, bufferPosition,sConnectionType))
			{
				int fieldPosition	= findNonWhiteSpaceAfterField(buffer, bufferPosition,sConnectionType.length);
				if (checkCharacterArray(buffer, fieldPosition, ConnectionType.request.getVerbBytes()))
				{
					isNativeNirvana = true;
					connectionType = ConnectionType.request;
					fieldPosition	= findNonWhiteSpaceAfterField(buffer,fieldPosition,ConnectionType.request.getVerbBytes().length);
					// Within a Connection-Type request line, looks for the cookie prefix anywhere
					// before the next line start. The cookie runs from the prefix to that line
					// start minus the CRLF.
					while ( fieldPosition < headerLinePositions[lineIndex] )
					{
						if (checkCharacterArray(buffer, fieldPosition, sCookie))
						{
							cookieStartIndex = fieldPosition;
							cookieEndIndex = headerLinePositions[lineIndex] - 2;
							break;
						}
						fieldPosition++;
					}
	
					// continue skips the Origin check below, which is safe because this line has
					// already matched Connection-Type.
					continue;
				}
				else if (checkCharacterArray(buffer, fieldPosition, ConnectionType.connect.getVerbBytes()))
				{
				    connectionType = ConnectionType.connect;
					isNativeNirvana = true;
					continue;
				}
				else if (checkCharacterArray(buffer, fieldPosition, ConnectionType.requestJS.getVerbBytes()))
				{
				    connectionType = ConnectionType.requestJS;
					javascript =true;
					continue;
				}
				else if (checkCharacterArray(buffer, fieldPosition, ConnectionType.connectJS.getVerbBytes()))
				{
                    connectionType = ConnectionType.connectJS;
					javascript =true;
					continue;
				}
			}
			else if (requestMethod == RequestMethods.post && contentLength == -1 && checkCharacterArray(buffer, bufferPosition, sContentLength))
			{
				int fieldPosition = findNonWhiteSpaceAfterField(buffer, bufferPosition, sContentLength.length);
				// The length passed runs to the start of the next line, so it includes the line's
				// trailing CRLF.
				contentLength = fAsciiByteArrayToPrimitiveType.convertToInt(buffer, fieldPosition, headerLinePositions[lineIndex] - fieldPosition);
				continue;
			}
			else if (userAgentStartIndex == -1 && checkCharacterArray(buffer, bufferPosition, sUserAgent))
			{
			    userAgentStartIndex = findNonWhiteSpaceAfterField(buffer, bufferPosition, sUserAgent.length);
				userAgentEndIndex = headerLinePositions[lineIndex] - 2;
				continue;
			}
			else if (!foundTransferEncoding && checkCharacterArray(buffer, bufferPosition, sTransferEncoding))
			{
				foundTransferEncoding = true;
				int fieldPosition = findNonWhiteSpaceAfterField(buffer, bufferPosition, sTransferEncoding.length);
				if (checkCharacterArray(buffer, fieldPosition, sTransferEncodingChunked))
				{
					chunkedInput = true;
				}
				continue;
			}
			else if (!isForwarded && checkCharacterArray(buffer, bufferPosition, sXForwardedFor)) 
			{
				isForwarded = true;
				clientHostNameStartIndex = findNonWhiteSpaceAfterField(buffer, bufferPosition, sXForwardedFor.length);
				clientHostNameEndIndex = headerLinePositions[lineIndex] - 2;
				continue;
			}
			else if (!webSocket && checkCharacterArray(buffer, bufferPosition, sUpgrade))
			{
				int fieldPosition = findNonWhiteSpaceAfterField(buffer, bufferPosition, sUpgrade.length);
				webSocket = checkCharacterArray(buffer, fieldPosition, sUpgradeWebsocket);
			}
			// Origin is checked on its own rather than in the chain above, so it is also reached
			// after an Upgrade line or a Connection-Type line whose value matched nothing.
			if ( originStartIndex == -1 && checkCharacterArray(buffer, bufferPosition, sOrigin))
			{
				originStartIndex = findNonWhiteSpaceAfterField(buffer,bufferPosition, sOrigin.length);
				originEndIndex = headerLinePositions[lineIndex] - 2;
			}
		}
	}
	
	/**
	 * Scans the rest of the request line. For "GET /x?a=1 HTTP/1.1", scanning from 5 finds '?' at
	 * 6 so the start is 7, then a space at 10 so the end is 10, then HTTP/ at 11. That leaves the
	 * query as bytes 7 to 9, "a=1".
	 */
	private void processUrlParameterLocations(int bufferIndex)
	{
		while (bufferIndex < headerLinePositions[0])
		{
			// 0x3f is '?'. The first space is recorded as the end even when there is no '?', so
			// the version can still be read.
			if (parametersStartIndex == -1 && buffer[bufferIndex] == 0x3f) {
				parametersStartIndex = bufferIndex + 1;
			}
			else if (parametersEndIndex == -1 && buffer[bufferIndex] == 32) 
			{
				parametersEndIndex = bufferIndex;
			}
			else if (parametersEndIndex > -1 && checkCharacterArray(buffer, bufferIndex, sHTTP))
			{
				bufferIndex += sHTTP.length;
				if (checkCharacterArray(buffer, bufferIndex, HttpVersion.version_1_1.getVerbBytes()))
				{
					version = HttpVersion.version_1_1;						
				}
				else if (checkCharacterArray(buffer, bufferIndex, HttpVersion.version_1_0.getVerbBytes()))
				{
					version = HttpVersion.version_1_0;	
				}
				break;
			}
			bufferIndex++;
		}
	}	
	
	/**
	 * Walks the query and inspects each parameter only at its start, just after '?' or '&'. Once a
	 * parameter has been tested, checkURLParam stays false and its remaining bytes are skipped
	 * until the next '&'.
	 */
	private void processUrlParameter()
	{
		boolean checkURLParam = true;
		for (int parametersIndex = parametersStartIndex ; parametersIndex < parametersEndIndex ; )
		{
			if (buffer[parametersIndex] == 38)
			{
				parametersIndex++;
				checkURLParam = true;
				continue;
			}
			else if (!checkURLParam)
			{
				parametersIndex++;
			}
			else if (connectionType == ConnectionType.unknown && checkCharacterArray(buffer, parametersIndex, sConnectionType))
			{
				// The extra 1 skips the '=' between the name and the value.
				parametersIndex	+= sConnectionType.length + 1;
				if (checkCharacterArray(buffer, parametersIndex, ConnectionType.request.getVerbBytes()))
				{
					// Only a Connection-Type given in the URL marks the client as web based; the
					// header path sets only the native flag.
					isWebBasedClient = true;
					isNativeNirvana = true;
					connectionType = ConnectionType.request;
					parametersIndex += ConnectionType.request.getVerbBytes().length;
				}
				else if (checkCharacterArray(buffer, parametersIndex, ConnectionType.connect.getVerbBytes()))
				{
					parametersIndex += ConnectionType.connect.getVerbBytes().length;
					connectionType = ConnectionType.connect;
					isWebBasedClient = true;
					isNativeNirvana = true;
				}
				else if (checkCharacterArray(buffer, parametersIndex, ConnectionType.requestJS.getVerbBytes()))
				{
					parametersIndex += ConnectionType.requestJS.getVerbBytes().length;
					connectionType = ConnectionType.requestJS;
					javascript =true;
				}
				else if (checkCharacterArray(buffer, parametersIndex, ConnectionType.connectJS.getVerbBytes()))
				{
					parametersIndex += ConnectionType.connectJS.getVerbBytes().length;
					connectionType = ConnectionType.connectJS;
					javascript =true;
				}
			}
			else if (cookieEndIndex == -1 && checkCharacterArray(buffer, parametersIndex, sCookie))
			{
				// Taken only if no cookie came from a header. continue keeps checkURLParam true so
				// the '&' that ends the cookie is handled normally.
				cookieStartIndex = parametersIndex;
				parametersIndex = findEndOfParameter(buffer, parametersIndex, parametersEndIndex);	
				cookieEndIndex = parametersIndex;
				continue;
			}
			else if (javascript && !checkedJavascriptProtocol && checkCharacterArray(buffer, parametersIndex, sJavacriptProtocolParamater)){
				parametersIndex += sJavacriptProtocolParamater.length;
				checkedJavascriptProtocol = true;
				// NLPJ and NLPC are tested before NLP because NLP is a prefix of both. The other
				// order would report P=NLPJ as plain long poll.
				if (checkCharacterArray(buffer, parametersIndex, sCometChunkedDetection)){
					cometChunked = true;
					corsSupport = true;
					parametersIndex += sCometChunkedDetection.length;
				} else if (checkCharacterArray(buffer, parametersIndex, sLongPollDetectionJsonP)){
					longPollJsonP = true;
					longPoll = true;
					parametersIndex += sLongPollDetectionJsonP.length;
				} else if (checkCharacterArray(buffer, parametersIndex, sLongPollDetectionCors)){
					corsSupport = true;
					longPoll = true;
					parametersIndex += sLongPollDetectionCors.length;
				} else if (checkCharacterArray(buffer, parametersIndex, sLongPollDetection)){
					longPoll = true;
					parametersIndex += sLongPollDetection.length;
				} else if (checkCharacterArray(buffer, parametersIndex, sCometSSEDetection)){
					serverSentEvents = true;
					parametersIndex += sCometSSEDetection.length;
				}
			}
			checkURLParam = false;				
		}
	}	
	/**
	 * Compares aString against aBuffer starting at aOffset, with no bounds check. An offset that
	 * runs past the array throws ArrayIndexOutOfBoundsException, which readHeader and
	 * processBufferFull log and rethrow.
	 */
	private static boolean checkCharacterArray(byte[] aBuffer, int aOffset,byte[] aString)
	{
		int p = aOffset;
		for (byte element : aString)
		{
			if (!checkCharacter(aBuffer[p++], element))
			{
				return false;
			}
		}
		return true;
	}
	
	private static boolean checkCharacter(byte aByte, byte aChar)
	{
		// Example: pattern 'C' (67) accepts buffer 'C' or 'c', since 67|0x20 is 99. Non-letter
		// pattern bytes such as '-' or '=' must match exactly.
		if ( aByte == aChar || ( aByte == (aChar|0x20)  && aChar>=65 && aChar <= 90 ) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the first offset after the field name that is not a space, tab or ':'. That is where
	 * the header's value starts.
	 */
	private static int findNonWhiteSpaceAfterField(byte[] aBuffer, int aOffset, int aWSOffset)
	{
		// name:  blah
		// i.e. scan for non white space, white space being : or spc or tab etc
		int pos = aOffset + aWSOffset;
		while ( aBuffer[pos] == 32 || aBuffer[pos] == 9 || aBuffer[pos] == ':'){
			pos++;
		}
		return pos;
	}

	/**
	 * Stops at a space, at '&', or at aParamEndOffset, whichever comes first, and returns that
	 * offset as an exclusive end.
	 */
	private static int findEndOfParameter(byte[] aBuffer, int aBufferIndex, int aParamEndOffset)
	{
		// scan for end 32 or &
		int pos = aBufferIndex;
		while (pos < aParamEndOffset)
		{
			if ( aBuffer[pos] == 32 || aBuffer[pos] == 38){
				break;
			}
			pos++;
		}
		return pos;
	}

	
	boolean isLongPollFlush(){
	    return (checkForParameter(sLongPollFlush) || checkForParameter(sLongPollFlushAlt));
	}
	
	public boolean isCometCloseRequest()
	{
		return checkForParameter(sCometCloseRequest);
	}

	private boolean checkForParameter(byte[] aParameter)
	{
		return (findParameterPosition(aParameter)>-1);
	}
	
	/**
	 * Returns the offset of a parameter that starts right after '?' or '&' and ends exactly where
	 * aParameter ends, at '&' or at the query end. Returns -1 when there is no query or no such
	 * parameter.
	 */
	private int findParameterPosition(byte[] aParameter)
	{
		if (parametersStartIndex > -1)
		{
			boolean checkURLParam = true;
			for (int p = parametersStartIndex ; p < parametersEndIndex ; p++)
			{
				if (buffer[p] == 38)
				{
					checkURLParam = true;
					continue;
				}
				else if (!checkURLParam)
				{
					continue;
				}
				if ((checkCharacterArray(buffer, p, aParameter)) && (p + aParameter.length == parametersEndIndex || buffer[p+aParameter.length] == 38))
				{
					return p;
				}
				checkURLParam = false;
			}
		}
		return -1;
	}

	/**
	 * Returns -1 when findParameterPosition reports no match. Otherwise it converts the bytes
	 * after the R= prefix, up to the next space, '&' or end of query.
	 */
	int cometRequestNumber()
	{
		int p = findParameterPosition(sCometRequestCount);
		if (p > -1)
		{
			p+= sCometRequestCount.length;
			int parameterEnd = findEndOfParameter(buffer, p, parametersEndIndex);
			return fAsciiByteArrayToPrimitiveType.convertToInt(buffer, p, parameterEnd - p);
		}
		return -1;
	}
	/**
	 * Returns 0 when no Content-Length was read, including for every non-POST request.
	 */
	public int ContentLength()
	{
		if (contentLength == -1)
			return 0;
		return contentLength;
	}

	public boolean isGet()
	{
		return ( requestMethod == RequestMethods.get);
	}

	int getParametersStartIndex()
	{
		return parametersStartIndex;
	}

	int getParametersEndIndex()
	{
		return parametersEndIndex;
	}

	public boolean hasCookie()
	{
		return cookieEndIndex > -1;
	}

	/**
	 * Prefers the cookie range found in the request, then a cookie set through setCookie, and
	 * returns 0 when there is neither.
	 */
	public long getLongCookie()
	{
		if (cookieEndIndex != -1)
		{
			return ByteArrayHash.hash(buffer, cookieStartIndex, cookieEndIndex - cookieStartIndex);
		}
		else if (cookie != null)
		{
			return ByteArrayHash.hash(cookie);
		}
		return 0;
	}

	public byte[] getCookie()
	{
		return cookie;
	}

	/**
	 * Returns the X-Forwarded-For value with its CRLF removed, or null when that header was
	 * absent.
	 */
	public String ClientHostName()
	{
		if (isForwarded)
		{
			return fStringByteConverter.convert(buffer, clientHostNameStartIndex, clientHostNameEndIndex - clientHostNameStartIndex);
		}
		return null;
	}

	String UserAgent()
	{
		return fStringByteConverter.convert(buffer,userAgentStartIndex,userAgentEndIndex - userAgentStartIndex);
	}

	public boolean isCometChunking()
	{
		return cometChunked;
	}
	boolean isCometSSE()
    {
        return serverSentEvents;
    }
	boolean isLongPollJsonP()
    {
        return longPollJsonP;
    }
	public boolean isLongPoll()
    {
        return longPoll;
    }

	boolean isCORSSupport()
	{
		return corsSupport;
	}

	public void setCorsSupport(boolean corsFallback) 
	{
		this.corsSupport = corsFallback;
	}

	public void setCometChunking(boolean cometChunking)
	{
		cometChunked = cometChunking;
	}


	int getOriginStartIndex()
	{
		return originStartIndex;
	}


	int getOriginEndIndex()
	{
		return originEndIndex;
	}


	public ConnectionType getConnectionType()
	{
		return connectionType;
	}


	/**
	 * Returns the live array, not a copy. growBuffer and loadRemaining may replace it, so a
	 * reference taken earlier can go stale.
	 */
	public byte[] getBuffer()
	{
		return buffer;
	}


	/**
	 * Offset of the first byte after the blank line, which is where the body starts.
	 */
	public int getEndoOfHeaderLocation()
	{
		return endOfHeaderPosition;
	}

	public int getEndOfBuffer()
	{
		return endOfBuffer;
	}


	public HttpVersion getVersion()
	{
		return version;
	}

	public void setVersion(HttpVersion aVersion)
	{
		version = aVersion;
	}


	/**
	 * processBufferFull parses only bytes below this mark, so it must be set before that call.
	 */
	void setEndOfBuffer(int aEndOfBuffer)
	{
		endOfBuffer = aEndOfBuffer;
	}


    public void setCookie(byte[] aCookie)
    {
    	cookie = aCookie;
    }

    boolean isForwarded()
    {
        return isForwarded;
    }

	boolean isWebBasedClient()
	{
		return isWebBasedClient;
	}
	public boolean isChunkedInput()
	{
		return chunkedInput;
	}
	boolean isWebSocket()
	{
		return webSocket;
	}
	/**
	 * Looked up lazily and cached. If the header is absent, it stays -1 and the lines are scanned
	 * again on every call.
	 */
	int getWSVersion()
	{
		if (wsVersion == -1)
		{
			int pos = 0;
			while (pos < lastLineIndexPosition && headerLinePositions[pos] != -1)
			{
				int bufferPosition = headerLinePositions[pos++];

				if (checkCharacterArray(buffer, bufferPosition, sWSVersion))
				{
					bufferPosition = findNonWhiteSpaceAfterField(buffer, bufferPosition, sWSVersion.length);
					wsVersion = fAsciiByteArrayToPrimitiveType.convertToInt(buffer, bufferPosition, headerLinePositions[pos] - 2 - bufferPosition);
					break;
				}
			}
		}
		return wsVersion;
	}


	/**
	 * Also stores the key's end offset as a side effect, so getWsSecKeyEnd is meaningful only
	 * after this has found the header.
	 */
	int getWSSecKeyStart()
	{
		int pos = 0;
		while (pos < lastLineIndexPosition && headerLinePositions[pos] != -1)
		{
			int bufferPosition = headerLinePositions[pos++];

			if (checkCharacterArray(buffer, bufferPosition, sWSSecKey))
			{
				wsSecKeyEndIndex = headerLinePositions[pos] - 2;
				return findNonWhiteSpaceAfterField(buffer, bufferPosition, sWSSecKey.length);
			}
		}
		return -1;
	}


	/**
	 * Stays -1 until getWSSecKeyStart has been called and has found the key header.
	 */
	int getWsSecKeyEnd()
	{
		return wsSecKeyEndIndex;
	}


	public boolean isJavascript()
	{
		return javascript;
	}


	boolean isNativeNirvana()
	{
		return isNativeNirvana;
	}
	
	/**
	 * Searches the User-Agent range for the pattern. With no User-Agent header both bounds are -1,
	 * the loop does not run, and the result is false.
	 */
	boolean isFirefox(){
		for (int pos = userAgentStartIndex; pos < userAgentEndIndex; pos++){
			if (checkCharacterArray(buffer, pos,sFirefox)){
				return true;
			}
		}
		return false;
	}



	/**
	 * Converts the entire array, including bytes past endOfBuffer that may be left over from
	 * earlier requests.
	 */
	public String toString()
	{
		return fStringByteConverter.convert(buffer)+"\n";
	}
}
