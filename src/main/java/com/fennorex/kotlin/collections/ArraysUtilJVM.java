/*
 * Wraps Arrays.asList, returning a fixed-size list backed by the array.
 */
package com.fennorex.kotlin.collections;

import java.util.Arrays;
import java.util.List;

class ArraysUtilJVM {

	static <T> List<T> asList(T[] array) {
		return Arrays.asList(array);
	}

}
