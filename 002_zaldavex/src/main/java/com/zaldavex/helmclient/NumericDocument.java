package com.zaldavex.helmclient;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Plain-text document for text fields that accepts an insertion only if the resulting text parses
 * as a long no greater than maxValue, and beeps otherwise.
 */
public class NumericDocument extends PlainDocument {

	private long maxValue;
	private boolean disallowNegative;

	public NumericDocument() {
		this(Integer.MAX_VALUE, false);
	}

	public NumericDocument(long max_value) {
		this(max_value, false);
	}

	public NumericDocument(long max_value, boolean disallow_negative) {
		maxValue = max_value;
		disallowNegative = disallow_negative;
	}

	public void insertString(int offset, String s, AttributeSet attributeset) throws BadLocationException {
		if(s == null || s.length() == 0) {
			super.insertString(offset, s, attributeset);
			return;
		}
		if(disallowNegative && s.charAt(0) == '-') {
			Toolkit.getDefaultToolkit().beep();
			return;
		}

		try {
			// For example, text "0" with "7" typed at offset 1 gives "07", which parses as 7 and
			// is accepted, and then the leading zero is removed to leave "7"; letters make
			// parseLong throw and are refused.
			String value = getText(0, getLength());
			value = value.substring(0, offset) + s + value.substring(offset);
			if(Long.parseLong(value) <= maxValue) {
				super.insertString(offset, s, attributeset);

				// strip leading zeros, keeping at least one digit
				int i = 0;
				value = getText(0, getLength());
				// Stops one character short of the end, so "000" shrinks to "0" rather than to
				// empty text.
				for(; i < getLength() - 1;) {
					if('0' == value.charAt(i))
						i++;
					else
						break;
				}
				remove(0, i);
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
		} catch(Exception exception) {
			Toolkit.getDefaultToolkit().beep();
		}
	}
}
