package app.memory2;

public abstract class Decay {

	/**
	 * Период полураспада (в днях) по типу узла. Для типов с значением по умолчанию положительная подсказка
	 * ингестера имеет приоритет; 0 — без спада.
	 */
	public static int halfLifeDays(String kind, int ingesterHintDays) {
		// A null or unknown kind passes the hint through unchanged, including 0 or negative
		// values.
		if (kind == null)
			return ingesterHintDays;
		switch (kind) {
		case "episode":
			return ingesterHintDays > 0 ? ingesterHintDays : 180;
		case "preference":
			return ingesterHintDays > 0 ? ingesterHintDays : 540;
		case "belief":
			return ingesterHintDays > 0 ? ingesterHintDays : 540;
		case "entity":
		case "value":
			// без спада
			return 0;
		case "intent":
		case "commitment":
			return ingesterHintDays > 0 ? ingesterHintDays : 365;
		case "pattern":
			return ingesterHintDays > 0 ? ingesterHintDays : 730;
		// situation and style ignore the hint entirely.
		case "situation":
			return 45;
		case "style":
			return 365;
		default:
			return ingesterHintDays;
		}
	}

	/**
	 * Как {@link #halfLifeDays}, но situation получает 45 дней только при наличии горизонта, иначе — без спада.
	 */
	public static int halfLifeFor(String kind, int ingesterHintDays, boolean situationHasHorizon) {
		// This overrides the fixed 45 days that halfLifeDays gives situation.
		if ("situation".equals(kind)) {
			return situationHasHorizon ? 45 : 0;
		}
		return halfLifeDays(kind, ingesterHintDays);
	}

	/**
	 * Экспоненциальный спад уверенности от created_at до now с периодом полураспада halfLifeDays.
	 * При halfLifeDays <= 0 или неположительном возрасте уверенность не меняется.
	 */
	public static double decayConfidence(double confidence, long createdAt, int halfLifeDays, long now) {
		// A createdAt in the future also returns confidence unchanged, so the result never exceeds
		// the input.
		if (halfLifeDays <= 0 || now - createdAt <= 0)
			return confidence; // без спада
		// Example: confidence 0.8 with a 180-day half-life at age 360 days gives 0.8 * 0.25 = 0.2.
		double hl = (double) halfLifeDays * 86_400_000.0;
		return confidence * Math.pow(0.5, (now - createdAt) / hl);
	}
}
