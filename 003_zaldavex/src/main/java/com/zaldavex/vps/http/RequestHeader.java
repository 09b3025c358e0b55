package com.zaldavex.vps.http;

/**
 * Names and values live in char arrays that may be larger than their content; nameEnd and
 * valueEnd mark the valid part, so comparisons look only up to those lengths.
 */
final class RequestHeader
{
	//~ Static fields/initializers ---------------------------------------------

	public static final int INITIAL_NAME_CAPACITY = 32;
	public static final int INITIAL_VALUE_CAPACITY = 64;
	public static final int MAX_NAME_CAPACITY = 128;
	public static final int MAX_VALUE_CAPACITY = 8192;

	//~ Instance fields --------------------------------------------------------

	protected char[] name;
	protected int nameEnd;
	protected char[] value;
	protected int valueEnd;
	protected int hash = 0;

	//~ Constructors -----------------------------------------------------------

	public RequestHeader()
	{
		this(new char[INITIAL_NAME_CAPACITY], 0, new char[INITIAL_VALUE_CAPACITY], 0);
	}

	public RequestHeader(char[] name, int nameEnd, char[] value, int valueEnd)
	{
		this.name = name;
		this.nameEnd = nameEnd;
		this.value = value;
		this.valueEnd = valueEnd;
	}

	public RequestHeader(String name, String value)
	{
		// Names built from Strings are stored lower-cased.
		this.name = name.toLowerCase().toCharArray();
		this.nameEnd = name.length();
		this.value = value.toCharArray();
		this.valueEnd = value.length();
	}

	//~ Methods ----------------------------------------------------------------

	/**
	 * Resets the name, value and cached hash.
	 */
	public void clear()
	{
		// XXX Is it worthwhile if we are using small char[] to actually
		// erase them ?
		nameEnd = 0;
		valueEnd = 0;
		hash = 0;
	}

	/**
	 * Case-insensitive comparison of the header name.
	 *
	 * @param name   the name to compare with
	 * @return       true if the names are equal ignoring case
	 */
	public boolean nameEquals(String name)
	{
		return (name.equalsIgnoreCase(new String(this.name, 0, this.nameEnd)));
	}

	/**
	 * @param value   the value to compare with
	 * @return        true if the value equals the given chars
	 */
	public boolean valueEquals(char[] value)
	{
		return valueMatches(value, value.length);
	}

	/**
	 * @param value     the chars to compare with
	 * @param len       the number of chars to compare
	 * @return  true if the value is exactly the first len chars of the given array
	 */
	public boolean valueMatches(char[] value, int len)
	{
		// Only an exact length match can be equal, so a longer array with a matching prefix fails.
		if (len != this.valueEnd)
		{
			return false;
		}

		for (int i = 0; i < len; i++)
		{
			if (value[i] != this.value[i])
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * @param value   the value to compare with
	 * @return        true if the value equals the given string
	 */
	public boolean valueEquals(String value)
	{
		return valueMatches(value.toCharArray(), value.length());
	}

	/**
	 * @param value   the chars to search for
	 * @return        true if the value contains the given chars
	 */
	public boolean valueContains(char[] value)
	{
		return valueContains(value, value.length);
	}

	/**
	 * len must be at least 1, because value[0] is read. The search jumps to each occurrence of the
	 * first char and stops once fewer than len chars remain. "text/html; charset=x" contains
	 * "html".
	 */
	public boolean valueContains(char[] value, int len)
	{
		char first = value[0];

		for (int i = 0; i < this.valueEnd; i++)
		{

			if ((i = indexOfValue(first, i)) == -1)
			{
				return false;
			}
			if (this.valueEnd - i < len)
			{
				return false;
			}

			for (int j = 0; j < len; j++)
			{
				if (this.value[j + i] == value[j])
				{
					if (j == len - 1)
					{
						return true;
					}
				}
				else
				{
					break;
				}
			}
		}

		return false;
	}

	/**
	 * @param value   the string to search for
	 * @return        true if the value contains the given string
	 */
	public boolean valueContains(String value)
	{
		return valueContains(value.toCharArray(), value.length());
	}

	public int indexOfValue(char first, int start)
	{
		for (int i = start; i < this.valueEnd; i++)
		{
			if (this.value[i] == first)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * @param other   the entry to compare with
	 * @return        true if both names are equal ignoring case
	 */
	public boolean nameEquals(RequestHeader other)
	{
		return nameEquals(new String(other.name, 0, other.nameEnd));
	}

	/**
	 * @param other   the entry to compare with
	 * @return        true if names (ignoring case) and values are equal
	 */
	public boolean sameNameAndValue(RequestHeader other)
	{
		return (nameEquals(other) && valueMatches(other.value, other.valueEnd));
	}

	public int hashCode()
	{
		int h = hash;
		// 0 means not yet computed, so a name whose hash is 0 is rehashed on every call.
		if (h == 0)
		{
			for (int i = 0; i < nameEnd; i++)
			{
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(name[i]));
			}
			hash = h;
		}
		return h;
	}

	/**
	 * Compares by header name with a String or another RequestHeader.
	 *
	 * @param obj   the object to compare with
	 * @return      true if the names are equal ignoring case
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof String)
		{
			return nameEquals(((String) obj).toLowerCase());
		}
		if (obj instanceof RequestHeader)
		{
			return nameEquals((RequestHeader) obj);
		}
		else
		{
			return false;
		}
	}
}
