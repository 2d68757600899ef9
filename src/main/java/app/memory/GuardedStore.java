package app.memory;

import java.io.File;
import java.util.List;
import util.Resources;

/**
 * Обёртка над {@link ClaimAnalyzer}: все проверки {@link Classifier} делегирует ему.
 */
public final class GuardedStore implements Classifier, AutoCloseable {
    /**
     * The constructor only stores references and opens nothing. The passphrase is kept in name.
     */
    public GuardedStore(ClaimAnalyzer target, File dbFile, String passphrase) {
        this.target = target;
        this.file = dbFile;
        this.name = passphrase;
    }

    // --- Classifier ------------------------------------------------------------

    @Override
    public Classifier.SecrecyLabel classify(String body) {
        return target.classify(body);
    }

    @Override
    public boolean contradicts(String a, List b) {
        return target.contradicts(a, b);
    }

    @Override
    public Classifier.Stance judge(String a, String b) { return target.judge(a, b); }

    @Override
    public boolean isDuplicate(String newNode, String existing) { return target.isDuplicate(newNode, existing); }

    @Override
    public boolean isSensitive(String body) { return target.isSensitive(body); }

    @Override
    public boolean areRelated(String a, String b) { return target.areRelated(a, b); }

    @Override
    public Classifier.ClassifyResult[] classifyAll(List tasks) { return target.classifyAll(tasks); }

    @Override
    public boolean[] supportsAll(List items, List texts) { return target.supportsAll(items, texts); }

    @Override
    public boolean[] matchesAll(List items, List texts) { return target.matchesAll(items, texts); }

    @Override
    public boolean supports(String claim, List evidence) { return target.supports(claim, evidence); }

    @Override
    public boolean hasOverlap(String description, List items) { return target.hasOverlap(description, items); }

    @Override
    public boolean mentionsAny(String text, List candidates) { return target.mentionsAny(text, candidates); }

    @Override
    public void close() {
        // Only the resource field is closed, never target; if resource is null, nothing happens.
        ClaimAnalyzer resource = this.resource;
        if (resource instanceof AutoCloseable) {
            // Close errors are swallowed so that close itself never throws.
            try { Resources.close((AutoCloseable) resource); } catch (Exception ignored) { }
        }
        // Clearing the field makes a second close a no-op.
        this.resource = null;
    }

    public final ClaimAnalyzer target;
    public ClaimAnalyzer resource;
    public final File file;
    public final String name;
}
