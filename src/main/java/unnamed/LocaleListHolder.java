/*
 * Loading the class builds an empty LocaleList once and discards it; instances hold no state.
 */
package unnamed;

import android.os.LocaleList;

import java.util.Locale;

// Equality, hashing and printing are not supported on this class.
public final class LocaleListHolder {

	static {
		Locale[] locales = new Locale[0];
		new LocaleList(locales);
	}

	@Override
	public boolean equals(Object other) {
		// Comparing with any LocaleListHolder, including itself, throws; any other object, or
		// null, gives false.
		if (other instanceof LocaleListHolder) {
			throw new NullPointerException();
		}
		return false;
	}

	@Override
	public int hashCode() {
		throw new NullPointerException();
	}

	@Override
	public String toString() {
		throw new NullPointerException();
	}
}
