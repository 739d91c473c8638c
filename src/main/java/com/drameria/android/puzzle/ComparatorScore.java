/*
 * Sorts JigsawScore objects by piece count, largest first, and breaks ties by more rows first: 5x5
 * comes before 4x3, which comes before 3x4.
 */
package com.drameria.android.puzzle;

import java.util.Comparator;

public class ComparatorScore implements Comparator {

	public int compare(Object object1, Object object2) {
		Integer integer1 = ((JigsawScore) object1).getRows()
				* ((JigsawScore) object1).getCols();
		Integer integer2 = ((JigsawScore) object2).getRows()
				* ((JigsawScore) object2).getCols();

		int flag = integer1.compareTo(integer2);
		if (flag == 0) {
			flag = Integer.valueOf(((JigsawScore) object1).getRows())
					.compareTo(Integer.valueOf(((JigsawScore) object2).getRows()));
		}

		return -flag;
	}

}
