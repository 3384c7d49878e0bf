/*
 * Tests one input string against a fixed criterion set at construction: numeric comparisons after
 * parsing the string as a double or an int, or string tests (exact, substring, single occurrence,
 * absence, whole-word sets, regex). A matcher is built once with its target and operation and can
 * then be asked about many inputs, since matches changes no field. Numeric matchers answer false
 * for text that does not parse, rather than throwing. Case folding for string tests is split
 * between the constructor, which folds the target, and matches, which folds each input; regex uses
 * a pattern flag instead.
 */
package com.lanvezo.pas.content.commons.util;

import java.util.regex.Pattern;

public abstract class SimpleMatcher {
	public abstract boolean matches(String s);

	public static class DoubleMatcher extends SimpleMatcher {
		mathOperation op;
		double matchTo;

		public DoubleMatcher(double matchTo, mathOperation op) {
			this.matchTo = matchTo;
			this.op = op;
		}

		public boolean matches(String toMatch) {
			try {
				// parseDouble trims surrounding whitespace and accepts forms such as "1e3" or
				// "NaN"; a NaN input makes every comparison false except not_equal, which is true.
				double target = Double.parseDouble(toMatch);
				switch (op) {
				case greater_than:
					return target > matchTo;
				case greater_than_equal:
					return target >= matchTo;
				case less_than:
					return target < matchTo;
				case less_than_equal:
					return target <= matchTo;
				case not_equal:
					return target != matchTo;
				// Covers equal and any constant not listed above; a null op makes the switch throw
				// NullPointerException, which is not caught.
				default:
					return target == matchTo;
				}
			} catch (NumberFormatException nfe) {
				return false;
			}
		}

	}

	public static class StringMatcher extends SimpleMatcher {
		stringOperation op;
		String matchTo;
		boolean ignoreCase;
		Pattern p;

		public StringMatcher(String matchTo, boolean ignoreCase,
				stringOperation op) {
			// For regex only the compiled pattern is kept and matchTo stays null, so a bad pattern
			// throws PatternSyntaxException here rather than in matches.
			if (op == stringOperation.regex) {
				if (ignoreCase) {
					p = Pattern.compile(matchTo, Pattern.CASE_INSENSITIVE);
				} else {
					p = Pattern.compile(matchTo);
				}
			} else {
				if (ignoreCase) {
					this.matchTo = matchTo.toLowerCase();
				} else {
					this.matchTo = matchTo;
				}
			}
			this.op = op;
			this.ignoreCase = ignoreCase;
		}

		/**
		 * Whole-token, case-sensitive linear search; case was already handled by lowercasing both
		 * target and input.
		 */
		public boolean contains(String required, String[] list) {
			for (int count = 0; count < list.length; count++) {
				if (required.equals(list[count])) {
					return true;
				}
			}
			return false;
		}

		public boolean matches(String toMatch) {
			// Regex input is left as is because the CASE_INSENSITIVE flag already covers case.
			if (ignoreCase && op != stringOperation.regex) {
				toMatch = toMatch.toLowerCase();
			}
			switch (op) {
			case contains:
				return toMatch.contains(matchTo);
			// Example: target "ab" in "abab" leaves "ab" after the first hit, so false; in "abc"
			// it leaves "c", so true.
			case contains_once:
				if (!toMatch.contains(matchTo)) {
					return false;
				}
				// the rest after the first occurrence must not contain it again
				toMatch = toMatch.substring(toMatch.indexOf(matchTo)
						+ matchTo.length(), toMatch.length());
				return !toMatch.contains(matchTo);
			case does_not_contain:
				return !toMatch.contains(matchTo);
			case match_all_words:
				// Splitting is on single whitespace characters, so "red car" against "a red car"
				// is true in any order, while "car" against "cars" is false; double spaces yield
				// empty tokens that must also be found.
				String[] required = matchTo.split("\\s");
				String[] provided = toMatch.split("\\s");
				for (int count = 0; count < required.length; count++) {
					if (!contains(required[count], provided)) {
						return false;
					}
				}
				return true;
			case match_no_words:
				// Reuses the arrays declared in the previous case; true only when no target word
				// appears as a whole token.
				required = matchTo.split("\\s");
				provided = toMatch.split("\\s");
				for (int count = 0; count < required.length; count++) {
					if (contains(required[count], provided)) {
						return false;
					}
				}
				return true;
			case regex:
				// matches() needs the whole input to fit the pattern, so pattern "a" against "ab"
				// is false.
				return p.matcher(toMatch).matches();

			default:
				return toMatch.equals(matchTo);
			}
		}

	}

	public static class IntegerMatcher extends SimpleMatcher {
		mathOperation op;
		int matchTo;

		public IntegerMatcher(int matchTo, mathOperation op) {
			this.matchTo = matchTo;
			this.op = op;
		}

		public boolean matches(String toMatch) {
			try {
				// parseInt accepts "+5" but rejects surrounding spaces and values beyond int
				// range, such as "3000000000", which all give false.
				int target = Integer.parseInt(toMatch);
				switch (op) {
				case greater_than:
					return target > matchTo;
				case greater_than_equal:
					return target >= matchTo;
				case less_than:
					return target < matchTo;
				case less_than_equal:
					return target <= matchTo;
				case not_equal:
					return target != matchTo;
				default:
					return target == matchTo;
				}
			} catch (NumberFormatException nfe) {
				return false;
			}
		}

	}

	public enum stringOperation {
		exact_match,
		contains,
		contains_once,
		does_not_contain,
		match_all_words,
		match_no_words,
		regex
		
	}

	public enum mathOperation {
		greater_than,
		greater_than_equal,
		equal,
		not_equal,
		less_than,
		less_than_equal,
	}

}
