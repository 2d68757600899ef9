/*
 * Implements Classifier by forwarding every call unchanged to the ClaimAnalyzer passed in, so
 * results and exceptions come straight from it. close() acts only on the separate resource field:
 * an AutoCloseable held there is closed through Resources.close with any exception swallowed, and
 * the field is then cleared. modelFile and cacheDir are only stored and exposed.
 */
package app.memory;

import java.io.File;
import java.util.List;
import util.Resources;

/**
 * Обёртка над {@link ClaimAnalyzer}: все проверки {@link Classifier} делегирует ему.
 */
public final class GuardedStore implements Classifier, AutoCloseable {
    /**
     * The constructor only stores references and opens nothing.
     */
    public GuardedStore(ClaimAnalyzer target, File modelFile, String cacheDir) {
        this.target = target;
        this.modelFile = modelFile;
        this.cacheDir = cacheDir;
    }

    // --- Classifier ------------------------------------------------------------

    @Override
    public Classifier.SecrecyLabel classify(String body) {
        return target.classify(body);
    }

    @Override
    public boolean isBackedBy(String claim, List facts) {
        return target.isBackedBy(claim, facts);
    }

    @Override
    public Classifier.Stance judge(String claim, String evidence) { return target.judge(claim, evidence); }

    @Override
    public boolean isSupersededBy(String oldClaim, String newClaim) { return target.isSupersededBy(oldClaim, newClaim); }

    @Override
    public boolean isWorthKeeping(String text) { return target.isWorthKeeping(text); }

    @Override
    public boolean isFeeling(String role, String attitude) { return target.isFeeling(role, attitude); }

    @Override
    public Classifier.ClassifyResult[] classifyAll(List tasks) { return target.classifyAll(tasks); }

    /**
     * Batch results come back exactly as the delegate produced them; nothing here checks that
     * their length matches items.
     */
    @Override
    public boolean[] areAboutSpeaker(List items, List texts) { return target.areAboutSpeaker(items, texts); }

    @Override
    public boolean[] areBackedBy(List items, List texts) { return target.areBackedBy(items, texts); }

    @Override
    public boolean isAboutSpeaker(String claim, List evidence) { return target.isAboutSpeaker(claim, evidence); }

    @Override
    public boolean isStated(String situation, List contexts) { return target.isStated(situation, contexts); }

    @Override
    public boolean endsItself(String situation, List contexts) { return target.endsItself(situation, contexts); }

    @Override
    public void close() {
        // The field is read into a local and cleared afterwards, so a second close finds null,
        // fails the instanceof test, and does nothing.
        ClaimAnalyzer resource = this.resource;
        if (resource instanceof AutoCloseable) {
            try { Resources.close((AutoCloseable) resource); } catch (Exception ignored) { }
        }
        this.resource = null;
    }

    public final ClaimAnalyzer target;
    /**
     * resource is mutable and starts as null. close never touches target, so the delegate is
     * closed only if it is also assigned here.
     */
    public ClaimAnalyzer resource;
    public final File modelFile;
    public final String cacheDir;
}
