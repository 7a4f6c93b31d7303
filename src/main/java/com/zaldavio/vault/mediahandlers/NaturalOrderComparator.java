package com.zaldavio.vault.mediahandlers;

/**
 * NaturalOrderComparator struct should be used in lieu of String#compareTo
 *
 */
public class NaturalOrderComparator {
	
	/**
	 * Stepping through matching numbers
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	static int compareRight(String a, String b) {
		// The first differing digit decides only when both digit runs have the same length. A
		// longer run always wins, so "123" beats "45" and "45" beats "44".
		int bias = 0, ia = 0, ib = 0;

		for (;; ia++, ib++) {
			// charAt gives 0 past the end, which is not a digit, so a run ends there like at any
			// other non-digit.
			char ca = charAt(a, ia);
			char cb = charAt(b, ib);

			if (!Character.isDigit(ca) && !Character.isDigit(cb)) {
				return bias;
			} else if (!Character.isDigit(ca)) {
				return -1;
			} else if (!Character.isDigit(cb)) {
				return +1;
			} else if (ca < cb) {
				if (bias == 0) {
					bias = -1;
				}
			} else if (ca > cb) {
				if (bias == 0)
					bias = +1;
			} else if (ca == 0 && cb == 0) {
				return bias;
			}
		}
	}

	/**
	 * Natural order comparison
	 * 
	 * @param a
	 *            string
	 * @param b
	 *            string
	 * @return An int less than 0 if a < b; An int greater than 0 if
	 *         a > b; 0 if a is identical to b
	 */
	public static int compare(String a, String b) {		
		int ia = 0, ib = 0;
		int nza, nzb = nza = 0;
		char ca, cb;
		int result;

		while (true) {
			// The zero counts are reset on every pass, so the tie-break at the end only sees the
			// last run skipped.
			nza = nzb = 0;

			ca = charAt(a, ia);
			cb = charAt(b, ib);

			// skip over leading spaces or zeros
			while (Character.isSpaceChar(ca) || ca == '0') {
				if (ca == '0') {
					nza++;
				} else {
					// only count consecutive zeroes
					nza = 0;
				}

				ca = charAt(a, ++ia);
			}

			while (Character.isSpaceChar(cb) || cb == '0') {
				if (cb == '0') {
					nzb++;
				} else {
					// only count consecutive zeroes
					nzb = 0;
				}

				cb = charAt(b, ++ib);
			}

			// process run of digits
			if (Character.isDigit(ca) && Character.isDigit(cb)) {
				// Equal numbers return 0 here, and the loop then walks their digits one by one as
				// ordinary characters.
				if ((result = compareRight(a.substring(ia), b.substring(ib))) != 0) {
					return result;
				}
			}

			if (ca == 0 && cb == 0) {
				// The strings compare the same; break the tie by leading
				// zero count, or by plain string comparison.
				if (nza == nzb) {
					// The strings are equal in natural order. Falling back to String.compareTo
					// means 0 is returned only for identical strings.
					return a.compareTo(b);
				}
				return nza - nzb;
			}

			// Non-digit characters compare without regard to case, so "b" and "B" tie here.
			ca = Character.toLowerCase(ca);
			cb = Character.toLowerCase(cb);

			if (ca < cb) {
				return -1;
			} else if (ca > cb) {
				return +1;
			}

			++ia;
			++ib;
		}

	}
	
	/**
	 * Make replacement for charAt to simulate null-terminated strings
	 * 
	 * @param s
	 * @param i
	 * @return
	 */
	static char charAt(String s, int i) {
		// A '\0' inside the string is treated the same as the end of the string.
		return i >= s.length() ? 0 : s.charAt(i);
	}
}
