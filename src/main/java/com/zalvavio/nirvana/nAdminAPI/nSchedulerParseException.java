package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.scheduler.parser.grammer.Token;
import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * <p>nSchedulerParseException - This exception is thrown when
 * the given Schedule fails the validation process provided by the nSchedulerManager.
 * This will notify the client of the precise error location within his source.
 * </p>
 *
 */

public class nSchedulerParseException extends Exception
{
	/**
	 * True when the exception was built from the parser's token details,
	 * in which case the message is generated from them.
	 */
	protected boolean specialConstructor;

	public Token currentToken;
	public int[][] expectedTokenSequences;
	public String[] tokenImage;

	/**
	 * Builds the exception from the parser's error details.
	 */
	public nSchedulerParseException(Token currentTokenVal,int[][] expectedTokenSequencesVal, String[] tokenImageVal)
	{
		super("");
		specialConstructor = true;
		currentToken = currentTokenVal;
		// The arrays are copied, so later changes to the parser's arrays do not alter this
		// exception's message.
		expectedTokenSequences = new int[expectedTokenSequencesVal.length][];
		for (int i = 0; i < expectedTokenSequencesVal.length; i++)
		{
			expectedTokenSequences[i] = new int[expectedTokenSequencesVal[i].length];
			System.arraycopy(expectedTokenSequencesVal[i], 0, expectedTokenSequences[i], 0,
					expectedTokenSequencesVal[i].length);
		}
		tokenImage = new String[tokenImageVal.length];
		System.arraycopy(tokenImageVal, 0, tokenImage, 0, tokenImageVal.length);
	}

	/**
	 * Constructing the exception in this manner makes the
	 * exception behave in the normal way - i.e., as documented in the class
	 * "Throwable". The fields "currentToken", "expectedTokenSequences", and
	 * "tokenImage" do not contain relevant information.
	 */

	public nSchedulerParseException()
	{
		super();
		specialConstructor = false;
	}

	/**
	 * Constructs a new parse exeption with the specified detail message
	 * 
	 * @param msg
	 *            message associated with the exception
	 */
	public nSchedulerParseException(String msg)
	{
		super(msg);
		specialConstructor = false;
	}

	/**
	 * Constructs a message for this exception.
	 * 
	 * If the token details were not supplied, this method just returns
	 * the superclass's message.
	 * 
	 * @link java.lang.Throwable#getMessage
	 */
	public String getMessage()
	{
		if (!specialConstructor)
		{
			return super.getMessage();
		}
		StringBuilder s = new StringBuilder();
		int maxSize = 0;
		// Builds the expected list, one line per sequence, and tracks the longest sequence so that
		// many encountered tokens are shown. A sequence not ending in kind 0 gets "..." because
		// more input could follow.
		for (int[] expectedTokenSequence : expectedTokenSequences) {
			if (maxSize < expectedTokenSequence.length) {
				maxSize = expectedTokenSequence.length;
			}
			for (int anExpectedTokenSequence : expectedTokenSequence) {
				s.append(tokenImage[anExpectedTokenSequence]).append(" ");
			}
			if (expectedTokenSequence[expectedTokenSequence.length - 1] != 0) {
				s.append("...");
			}
			s.append(eol).append("    ");
		}
		StringBuilder retval = new StringBuilder("Encountered \"");
		// The offending input starts at the token after currentToken; the line and column reported
		// are that token's.
		Token tok = currentToken.next;
		for (int i = 0; i < maxSize; i++)
		{
			if (i != 0)
				retval.append(" ");
			// Kind 0 is the end of input, printed with its image and ending the loop early.
			if (tok.kind == 0)
			{
				retval.append(tokenImage[0]);
				break;
			}
			retval.append(add_escapes(tok.image));
			tok = tok.next;
		}
		retval.append("\" at line ").append(currentToken.next.beginLine).append(", column ").append(currentToken.next.beginColumn);
		retval.append(".").append(eol);
		if (expectedTokenSequences.length == 1)
		{
			retval.append("Was expecting:").append(eol).append("    ");
		} else
		{
			retval.append("Was expecting one of:").append(eol).append("    ");
		}
		retval.append(s);
		return retval.toString();
	}

	/**
	 * The end of line string for this machine.
	 */
	protected String eol = fSystemConfiguration.getProperty("line.separator", "\n");

	/**
	 * Used to convert raw characters to their escaped version when these raw
	 * version cannot be used as part of an ASCII string literal.
	 */
	protected String add_escapes(String str)
	{
		StringBuilder retval = new StringBuilder();
		char ch;
		for (int i = 0; i < str.length(); i++)
		{
			switch (str.charAt(i))
			{
			// NUL characters are dropped rather than escaped.
			case 0:
				continue;
			case '\b':
				retval.append("\\b");
				continue;
			case '\t':
				retval.append("\\t");
				continue;
			case '\n':
				retval.append("\\n");
				continue;
			case '\f':
				retval.append("\\f");
				continue;
			case '\r':
				retval.append("\\r");
				continue;
			case '\"':
				retval.append("\\\"");
				continue;
			case '\'':
				retval.append("\\\'");
				continue;
			case '\\':
				retval.append("\\\\");
				continue;
			default:
				if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e)
				{
					String s = "0000" + Integer.toString(ch, 16);
					retval.append("\\u").append(s.substring(s.length() - 4, s.length()));
				} else
				{
					retval.append(ch);
				}
				continue;
			}
		}
		return retval.toString();
	}

}
