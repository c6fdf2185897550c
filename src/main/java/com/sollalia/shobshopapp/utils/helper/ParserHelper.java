/*
 * Tokenises SVG path data by moving the public cursor pos forward. Callers read pos to see where
 * parsing stopped, and they step over single characters with advance. Each read skips the
 * separator after its value, so the next read starts on a token.
 */
package com.sollalia.shobshopapp.utils.helper;

import com.sollalia.shobshopapp.utils.ValueParserUtil;

/**
 * Reads numbers and flags from SVG path data, starting at pos.
 */
public class ParserHelper {

    private final String s;
    private final int n;
    /**
     * Public so that callers can read or move it between reads; n bounds every character access.
     */
    public int pos;

    public ParserHelper(String s, int pos) {
        this.s = s;
        this.pos = pos;
        this.n = s.length();
    }

    public void skipWhitespace() {
        while (pos < n && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
    }

    public void advance() {
        pos++;
    }

    /**
     * The next number: sign, digits, decimal point, exponent; then skips the whitespace or comma
     * after it. A second decimal point or a sign starts the next number, as SVG allows ("1.5.5-2").
     */
    public float nextFloat() {
        skipWhitespace();
        int start = pos;
        skipSign();
        skipDigits();
        if (pos < n && s.charAt(pos) == '.') {
            pos++;
            skipDigits();
        }
        if (pos < n && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
            // mark keeps an "e" with no digits after it out of the number: for "4e-L", pos goes
            // back to the "e" and the value read is "4".
            int mark = pos;
            pos++;
            skipSign();
            if (pos < n && Character.isDigit(s.charAt(pos))) {
                skipDigits();
            } else {
                pos = mark;
            }
        }
        // A trace of "1.5.5-2": the first call stops at the second point and reads "1.5", the next
        // call reads ".5" and stops at the sign, and the last call reads "-2".
        float value = ValueParserUtil.parseFloat(s.substring(start, pos));
        skipSeparator();
        return value;
    }

    /**
     * An arc flag, 0 or 1, which needs no separator before the next value.
     */
    public boolean nextFlag() {
        skipWhitespace();
        // Reads exactly one character, so "10" gives true and then false; any character other than
        // '1' counts as false.
        boolean flag = pos < n && s.charAt(pos) == '1';
        if (pos < n) {
            pos++;
        }
        skipSeparator();
        return flag;
    }

    private void skipSign() {
        if (pos < n && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
            pos++;
        }
    }

    private void skipDigits() {
        while (pos < n && Character.isDigit(s.charAt(pos))) {
            pos++;
        }
    }

    private void skipSeparator() {
        skipWhitespace();
        if (pos < n && s.charAt(pos) == ',') {
            pos++;
        }
        skipWhitespace();
    }
}
