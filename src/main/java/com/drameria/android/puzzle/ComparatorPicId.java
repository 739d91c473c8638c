/*
 * Orders Integer picture ids ascending; any non-Integer argument throws ClassCastException.
 */
package com.drameria.android.puzzle;

import java.util.Comparator;

public class ComparatorPicId implements Comparator {

	public int compare(Object object1, Object object2) {
		Integer integer1 = (Integer) object1;
		Integer integer2 = (Integer) object2;

		int flag = integer1.compareTo(integer2);

		return flag;
	}

}
