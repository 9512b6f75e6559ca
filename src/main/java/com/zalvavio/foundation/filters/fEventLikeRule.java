package com.zalvavio.foundation.filters;

import java.util.regex.Pattern;

/**
 * LIKE: matches a string against a pattern where % stands for any sequence and _ for any one
 * character; the escape character makes the next character literal.
 */
public class fEventLikeRule extends fEventRule
{
	private final Object mySubject;
	private final String myPattern;
	private final Character myEscape;
	private final boolean myIgnoreCase;
	private final Pattern myCompiled;

	/**
	 * @param aSubject   the property or operation tested
	 * @param aPattern   the pattern (a quoted literal or a property)
	 * @param ignoreCase true to match ignoring case
	 * @param isNOT      true for NOT LIKE
	 */
	public fEventLikeRule(Object aSubject, String aPattern, boolean ignoreCase, boolean isNOT)
	{
		this(aSubject, aPattern, null, ignoreCase, isNOT);
	}

	/**
	 * @param aSubject   the property or operation tested
	 * @param aPattern   the pattern (a quoted literal or a property)
	 * @param anEscape   the escape character as a quoted literal, or null
	 * @param ignoreCase true to match ignoring case
	 * @param isNOT      true for NOT LIKE
	 */
	public fEventLikeRule(Object aSubject, String aPattern, String anEscape, boolean ignoreCase, boolean isNOT)
	{
		super(isNOT);
		mySubject = aSubject;
		myPattern = aPattern;
		// The escape may be quoted or bare. Only its first character counts, and an empty escape
		// means none.
		String esc = (anEscape == null) ? "" : (isLiteral(anEscape) ? unquote(anEscape) : anEscape);
		myEscape = esc.isEmpty() ? null : Character.valueOf(esc.charAt(0));
		myIgnoreCase = ignoreCase;
		// A quoted pattern is compiled once here. A property pattern is compiled again for each
		// event.
		myCompiled = isLiteral(aPattern) ? toPattern(unquote(aPattern)) : null;
	}

	private Pattern toPattern(String aLike)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < aLike.length(); i++)
		{
			char c = aLike.charAt(i);
			// An escape as the very last character has nothing to escape, so it falls through to
			// the other cases.
			if (myEscape != null && c == myEscape.charValue() && i + 1 < aLike.length())
			{
				// ++i consumes the escaped character. Quoting makes regex metacharacters literal.
				sb.append(Pattern.quote(String.valueOf(aLike.charAt(++i))));
			}
			else if (c == '%')
			{
				sb.append(".*");
			}
			else if (c == '_')
			{
				sb.append('.');
			}
			else
			{
				// For example 'a_%' becomes \Qa\E..*, which matches "ab" and "abcd" but not "a".
				sb.append(Pattern.quote(String.valueOf(c)));
			}
		}
		// DOTALL lets % and _ match line breaks too. UNICODE_CASE extends ignore-case beyond
		// ASCII.
		return Pattern.compile(sb.toString(), Pattern.DOTALL | (myIgnoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
	}

	@Override
	protected Boolean evaluate(Object anEvent)
	{
		Object value = resolve(anEvent, mySubject);
		Pattern p = myCompiled;
		if (p == null)
		{
			// Looked up directly as a property name, so no literal or operation applies here.
			Object pattern = getProperty(anEvent, myPattern);
			p = (pattern instanceof String) ? toPattern((String) pattern) : null;
		}
		if (!(value instanceof String) || p == null)
		{
			return null;
		}
		// matches() needs the whole string to fit the pattern. A non-string subject gives null
		// above.
		return p.matcher((String) value).matches();
	}
}
