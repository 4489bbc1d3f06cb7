package com.taltavia.common;

import java.util.Comparator;

/**
 * Orders strings by their natural, case-sensitive order; Config uses it to sort property keys.
 */
public class StringComparator implements Comparator<String> {

	/**
	 * Either argument null throws NullPointerException; 'Z' sorts before 'a'.
	 */
	public int compare(String s1, String s2) {
		return s1.compareTo(s2);
	}
}
