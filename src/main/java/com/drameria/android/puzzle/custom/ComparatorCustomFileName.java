package com.drameria.android.puzzle.custom;

import java.io.File;
import java.util.Comparator;

// Define the sort rule, here use file name
public class ComparatorCustomFileName implements Comparator {
	@Override
	public int compare (Object o1, Object o2) // order: from small to big
	{
		File file1 = (File) o1;
		File file2 = (File) o2;

		// Plain string order, so "custom_10.chr" sorts before "custom_9.chr".
		int flag = file1.getName().compareTo(file2.getName());
		return flag;
	}
}
