/*
 * Declares extraction of people, styles, facts and situations from text and the proposal of claims
 * from fragments. All of these return raw Lists whose element type the interface does not fix.
 * Candidate is a four-string record.
 */
package app.memory;

public interface Retriever {

    java.util.List extractPeople(String text);

    java.util.List extractStyles(String text);

    java.util.List extractFacts(String text);

    java.util.List extractSituations(String text);

    java.util.List proposeClaims(java.util.List fragments);

    /**
     * Separate from NodeStore.NodeRecord. Here name is a String, and all fields are final.
     */
    public final static class Candidate {
        public final String role;
        public final String name;
        public final String status;
        public final String attitude;

        public Candidate(String role, String name, String status, String attitude) {
            this.role = role; this.name = name;
            this.status = status; this.attitude = attitude;
        }
    }
}
