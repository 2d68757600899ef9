package memory;

import app.memory.Budget;
import app.memory.Cascade;
import app.memory.Classifier;
import app.memory.Retriever;
import app.memory.TextEmbedder;
import app.memory2.Database;

/** Проход по жизни (обстоятельства, стиль, люди) под именем, которым его зовёт стенд: {@link Cascade#runLife}. */
public final class LifePass {
    private LifePass() {}

    public static final class Options {
        public static Cascade.Config defaults() { return Cascade.Config.defaults(); }
    }

    public static Cascade.Result run(Database db, Classifier classifier, Retriever retriever,
                                     TextEmbedder embedder, Budget budget, Cascade.Config config, long now) {
        return Cascade.runLife(db, classifier, retriever, embedder, budget, config, now);
    }
}
