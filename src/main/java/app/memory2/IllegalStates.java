package app.memory2;

// Бросает IllegalStateException с сообщением, склеенным из частей; никогда не возвращает.
public final class IllegalStates {

	/**
	 * Parts are joined with no separator, so field and explanation must carry their own spacing
	 * and punctuation.
	 */
	public static void fail(String field, int value, Object explanation) {
		throw new IllegalStateException(new StringBuilder(field).append(value).append(explanation).toString());
	}
}
