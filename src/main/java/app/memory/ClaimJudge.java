package app.memory;

import java.util.List;

/** Проверки утверждения по фрагментам речи, которые ставит модель. */
public interface ClaimJudge {

    /** Утверждение о самом авторе фрагментов, а не о другом человеке? */
    boolean isAboutAuthor(String fact, List fragments);

    /** Подтверждают ли фрагменты утверждение? */
    boolean isSupported(String fact, List fragments);

    /** Делает ли новое обстоятельство прежнее неверным? */
    boolean isSupersededBy(String oldClaim, String newClaim);
}
