package app.memory;

import diagnostics.ErrorLog;

public abstract class ConfidenceMath {

    /**
     * Сводная уверенность узла по его уликам: доля поддержки от всех мнений, взвешенная насыщением.
     * conf = min( 0.95, (support/(support+contradiction)) × (1−exp(−support/3)) )
     * Два независимых сомножителя:
     *   (a) соотношение «за/против» — узел спорен или нет;
     *   (b) насыщение от объёма подтверждений.
     */
    public static double confidence(double supportWeightSum, double contradictionWeightSum) {
        if (supportWeightSum < 0 || contradictionWeightSum < 0) {
            ErrorLog.fail("отрицательный вес свидетельств");
            return 0.0;
        }
        // Zero support gives 0 even without contradiction, which also avoids 0/0.
        if (supportWeightSum == 0) return 0.0;
        // Example: support 3 and contradiction 1 give 0.75 × 0.632 ≈ 0.47. The 0.95 cap needs
        // support of about 9 with no contradiction.
        return Math.min(0.95,
                (supportWeightSum / (supportWeightSum + contradictionWeightSum))
                        * (1.0 - Math.exp(-supportWeightSum / 3.0)));
    }

    /** Логарифмическая шкала уверенности: −3·ln(1−c); при c ≤ 0 — 0. */
    public static double logScale(double c) {
        if (c <= 0) return 0.0;
        if (c >= 1.0) {
            ErrorLog.fail("уверенность 1.0 не бывает у выведенного узла");
            return 0.0;
        }
        // Inverts the saturation factor: for c = 1−exp(−s/3) it returns s. Example: c=0.5 gives
        // about 2.08.
        return -3.0 * Math.log(1.0 - c);
    }
}
