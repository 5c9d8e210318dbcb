package com.fenletec.engine;

import java.util.Comparator;

//Sort the list strictly in order according to compareTo
final class NaturalOrder implements Comparator {

	public final int compare(Object o1, Object o2) {

		// Both arguments must be Comparable, or the cast throws.
		return ((Comparable)o1).compareTo(o2);

	}

}
