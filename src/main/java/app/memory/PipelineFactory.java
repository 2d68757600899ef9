/*
 * Runs the cascade once and wraps its result in a Pipeline holder whose graph field carries the
 * cascade output.
 */
package app.memory;

import app.memory2.Database;

public abstract class PipelineFactory {

    public static final class Pipeline {
        public Cascade.Result    graph;
        public Reviser.ReviseStats reviseStats;

        @Override public String toString() {
            // The middle line always prints the literal text null.
            return "Pipeline{\n  " + graph + "\n  null\n  " + reviseStats + "\n}";
        }
    }

    /**
     * Runs the cascade once with the default config. Only graph is filled; reviseStats stays null.
     */
    public static Pipeline create(Database db, Classifier classifier, Retriever retriever,
                                  TextEmbedder embedder, Budget budget, long now) {
        Pipeline p = new Pipeline();
        p.graph   = Cascade.run(db, classifier, retriever, embedder, budget,
                Cascade.Config.defaults(), now);
        return p;
    }
}
