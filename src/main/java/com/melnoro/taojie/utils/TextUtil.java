/*
 * Normalises punctuation in display text with chained String replacements, returning a new string
 * on each call.
 */
package com.melnoro.taojie.utils;

/**
 * Text clean-up before display.
 */
public class TextUtil {

	/**
	 * Turns full-width brackets, exclamation marks and colons into half-width ones and drops 『』,
	 * so TextView breaks lines evenly.
	 */
	public static String stringFilter(String str) {
		// replaceAll takes a regex, and the character class drops both brackets wherever they
		// occur.
		return str.replace("【", "[").replace("】", "]").replace("！", "!")
				.replace("：", ":").replaceAll("[『』]", "");
	}
}
