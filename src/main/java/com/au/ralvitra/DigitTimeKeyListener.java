/*
 * Limits typed characters in time fields to digits, the letters a, m and p, and colon, dot, dash
 * and space, and offers helpers that turn any non-digit into a colon so times can be split at ':'.
 */
package com.au.ralvitra;

import android.text.method.TimeKeyListener;
import android.widget.EditText;

/** Customize the key listener */
public class DigitTimeKeyListener extends TimeKeyListener {

    // sequence of accepted characters
    private final char[] acceptedChars = new char[]
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                    'a', 'm', 'p',
                    ':', '.', '-', ' '};

    /**
     * Keeps length and positions: each non-digit becomes ':', e.g. 9.30 gives 9:30 and 7 pm gives
     * 7:::. Null in, null out.
     */
    public static String digitsOnly(CharSequence text) {
        if (text == null) {
            return null;
        }
        final char[] chars = new char[text.length()];
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (!Character.isDigit(c)) {
                chars[i] = ':';
            } else {
                chars[i] = c;
            }
        }
        return new String(chars);
    }

    public static void applyTo(EditText editText) {
        editText.setKeyListener(new DigitTimeKeyListener());
    }

    /**
     * Read the text with every non-digit character replaced by a colon.
     * */
    public static String readDigits(EditText theText) {
        return digitsOnly(theText.getText());
    }

    @Override
    protected char[] getAcceptedChars() {
        return acceptedChars;
    }
}
