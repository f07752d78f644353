/*
 * Checks that DataStatus.compareTo puts a path after a path it extends and gives 0 for equal
 * paths, so Collections.sort puts the parent folder first.
 */
package com.galratec.arithmetic;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DataStatusTest {

	/**
	 * Builds a status from the path alone: the name is the text after the last slash, and every
	 * other field is zero or empty.
	 */
	private static DataStatus status(String path) {
		return new DataStatus(path, path.substring(path.lastIndexOf('/') + 1), 0, 0, 0, 0, "");
	}

	@Test
	public void aPathSortsAfterThePathsItContains() {
		DataStatus parent = status("/tmp/ftp/SDdisk");
		DataStatus child = status("/tmp/ftp/SDdisk/Photo");
		assertEquals(1, child.compareTo(parent));
		assertEquals(-1, parent.compareTo(child));
		assertEquals(0, parent.compareTo(status("/tmp/ftp/SDdisk")));

		List<DataStatus> list = new ArrayList<DataStatus>();
		list.add(child);
		list.add(parent);
		Collections.sort(list);
		assertEquals("/tmp/ftp/SDdisk", list.get(0).getPath());
		assertEquals("/tmp/ftp/SDdisk/Photo", list.get(1).getPath());
	}
}
