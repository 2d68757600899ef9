package app.memory;

public interface Retriever {

    java.util.List tokenize(String text);

    java.util.List splitSentences(String text);

    java.util.List extractFacts(String text);

    java.util.List extractTopics(String text);

    java.util.List rerank(java.util.List findings);

    /**
     * Separate from NodeStore.NodeRecord. Here id is a String, and all fields are final.
     */
    public final static class NodeRecord {
        public final String id;
        public final String type;
        public final String content;
        public final String label;

        public NodeRecord(String id, String type, String content, String label) {
            this.id = id; this.type = type;
            this.content = content; this.label = label;
        }
    }
}
