/**
 * Equals null or itself only, and prints "null". Outside code creates it through the AccessMarker
 * constructor.
 */
final class NullSentinel {
	private NullSentinel() {
	}

	@Override
	public boolean equals(Object obj) {
		return obj == null || obj == this;
	}

	@Override
	public String toString() {
		return "null";
	}

	NullSentinel(AccessMarker marker) {
		this();
	}
}
