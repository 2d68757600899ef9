/*
 * Immutable weather snapshot whose text fields are never null; describe() joins the signed
 * temperature from temperatureText() with the condition and place, using " · " and skipping empty
 * parts.
 */
package app.glance.notify;

/** Текущая погода: температура, краткое описание и место. */
public final class CurrentWeather {

    public final int temperature;
    public final String condition;
    public final String place;

    public CurrentWeather(int temperature, String condition, String place) {
        this.temperature = temperature;
        // Null becomes an empty string, so describe() can test isEmpty() without a null check.
        this.condition = condition != null ? condition : "";
        this.place = place != null ? place : "";
    }

    /** Короткая строка для виджета: "+5° · Дождь · Екатеринбург". */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append(temperatureText());
        if (!condition.isEmpty()) sb.append(" · ").append(condition);
        if (!place.isEmpty()) sb.append(" · ").append(place);
        return sb.toString();
    }

    /** Температура со знаком: "+5°", "−3°" (настоящий минус) или "0°". */
    public String temperatureText() {
        if (temperature > 0) return "+" + temperature + "°";
        // Negating first keeps the number itself unsigned, e.g. -3 gives "−3°" rather than "−-3°".
        if (temperature < 0) return "−" + (-temperature) + "°";
        return "0°";
    }
}
