/*
 * Static helper functions for random numbers, rounding, string trimming, slicing and parsing, list
 * lookups and console output. Most wrap a single JDK call. Random shares one generator that seeds
 * itself from the clock the first time it is used. Delete builds on Copy, which builds on Length.
 */
package co.ellazo.junkyard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;

public class P {

	/**
	 * Every caller shares this generator. Random seeds it from the clock once, so sequences differ
	 * between runs.
	 */
	public static Random rg = new Random();
	/**
	 * rseed sets this flag. While it is false, the next Random call seeds rg before drawing.
	 */
	public static boolean doneseed = false;
	
	public static void rseed() {
		rg.setSeed(System.currentTimeMillis());
		doneseed = true;
	}
	
	public static int Random(int i) {
		if(!doneseed) {rseed();}
		return rg.nextInt(i);
	}

	public static int Trunc(Double x) {
		// ROUND_DOWN drops the fraction toward zero, so 2.7 gives 2 and -2.7 gives -2. For values
		// outside the int range, intValue keeps only the low 32 bits.
		return new BigDecimal(x.doubleValue()).setScale(0, BigDecimal.ROUND_DOWN).intValue();
	}

	public static int Round(double x) {
		// Math.round adds one half and then floors, so 2.5 gives 3 and -2.5 gives -2. The long
		// result is then cast to int.
		return (int) Math.round(x);
	}

	public static String IntToStr(int i) {
		return Integer.toString(i);
	}

	public static String TrimRight(String string) {
		// Strips only spaces, tabs, CR and LF at the end of the string; any other whitespace
		// stays.
		return string.replaceFirst("[ \t\r\n]*$", "");
	}

	public static String TrimLeft(String string) {
		return string.replaceFirst("^[ \t\r\n]*", "");
	}

	public static String Trim(String string) {
		return TrimLeft(TrimRight(string));
	}

	public static String Copy(String str, int start, int len) {
		// When start + len reaches past the end, the length is cut to what remains, so
		// Copy("hello", 3, 10) gives "lo". A negative start, or one past the end, makes substring
		// throw.
		return str.substring(
				start,
				start
				+ (start + len >= Length(str) ? Length(str) - start
						: len));
	}

	/**
	 * "(null)" and "" read as 0; the text is parsed as a double and truncated, so "3.9" gives 3.
	 */
	public static int StrToInt(String str) {
		return (!str.equals("(null)") && !str.equals("")) ? (int) Double.parseDouble(str)
				: 0;
	}

	public static long StrToLong(String str) {
		// Unlike StrToInt, this parses as a long, so "3.9" throws NumberFormatException.
		return (!str.equals("(null)") && !str.equals("")) ? Long.parseLong(str)
				: 0;
	}

	public static double StrToDouble(String str) {
		return (!str.equals("(null)") && !str.equals("")) ? Double.parseDouble(str)
				: 0;
	}

	public static double StrToFloat(String str) {
		return (!str.equals("(null)") && !str.equals("")) ? Double
				.parseDouble(str) : 0.0;
	}

	public static boolean StrToBoolean(String str) {
		String s = str.toLowerCase();
		// The match ignores case. Any other text, such as "no" or "2", gives false.
		return (s.equals("y") || s.equals("yes") || s.equals("true") || s.equals("1"));
	}

	/**
	 * Builds a regex of one "^" plus one dot per character of the prefix and the removed chunk,
	 * then replaces that many leading characters with the prefix, taken literally. Delete("abcdef",
	 * 1, 2) matches "abc" and returns "adef". Dots do not match line breaks, so a newline in that
	 * span stops the match.
	 */
	public static String Delete(String str, int index, int sz) {
		String chunk = Copy(str, index, sz);
		String part1 = Copy(str, 0, index);
		String chars = "^";
		while (chars.length() < chunk.length()
				+ part1.length() + 1) {
			chars += ".";
		}
		String out = str.replaceFirst(chars, Matcher.quoteReplacement(part1));
		return out;
	}

	public static int Pos(char ss, String str) {
		// Positions are zero-based, and -1 means the character is not present.
		return str.indexOf(ss);
	}

	public static int Pos(String ss, String str) {
		return str.indexOf(ss);
	}

	public static int Length(String str) {
		return str.length();
	}

	public static int Length(ArrayList<?> list) {
		return list.size();
	}

	public static int Pos(Object obj, ArrayList<?> list) {
		return list.indexOf(obj);
	}

	public static String FloatToStr(Double x) {
		return Double.toString(x);
	}

	public static int abs(int x) {
		return Math.abs(x);
	}

	public static double abs(double x) {
		return Math.abs(x);
	}

	public static double Sqrt(double d) {
		return Math.sqrt(d);
	}

	public static void writeln(String string) {
		System.out.println(string);
	}
	public static void Writeln(String string) {
		System.out.println(string);
	}
	
	public static void write(String string) {
		System.out.print(string);
	}
	public static void Write(String string) {
		System.out.print(string);
	}

	public static void writeln(int i) {
	    System.out.println(i);
	}
}
