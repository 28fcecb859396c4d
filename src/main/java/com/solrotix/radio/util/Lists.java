package com.solrotix.radio.util;

import java.util.ArrayList;

/**
 * Helpers for creating lists.
 */
public class Lists {

	public static <E> ArrayList<E> newArrayList() {
		return new ArrayList<E>();
	}
}
