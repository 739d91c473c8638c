/*
 * Orders sequence-number strings by integer value, so "9" sorts before "10"; non-numeric strings
 * throw NumberFormatException.
 */
package com.drameria.android.puzzle;

import java.util.Comparator;

public class ComparatorPicSeqNo implements Comparator {

	@Override
	public int compare(Object arg1, Object arg2) {
		String str1 = (String) arg1;
		String str2 = (String) arg2;

		Integer integer1 = Integer.parseInt(str1);
		Integer integer2 = Integer.parseInt(str2);
		int flag = integer1.compareTo(integer2);

		return flag;
	}

}
