/*
 * Assigns a message a stored label by nearest-neighbour matching on feature sets. Model turns each
 * stored mark into a set of TextFeatures and files it under "important" or under its own label.
 * classifyWithModel takes the best Jaccard match among labeled marks and returns that label only
 * when it reaches threshold and beats the best "important" match; every other path returns
 * "important". classify reloads marks from disk on each call, while createModel builds a model
 * once so callers can reuse it across many messages.
 */
package app.marks;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class MarkClassifier {
    /**
     * labeledSets and labels are parallel lists, so index i in one matches index i in the other;
     * marks whose feature set is empty are dropped.
     */
    public static final class Model {
        public final List<Set<String>> labeledSets = new ArrayList<>();
        public final List<String> labels = new ArrayList<>();
        public final List<Set<String>> importantSets = new ArrayList<>();

        public Model(List<Mark> marks) {
            if (marks != null) {
                for (Mark m : marks) {
                    if (m == null) continue;
                    Set<String> fset = new HashSet<>(TextFeatures.extractFeatures(m.source, m.text));
                    if (fset.isEmpty()) continue;
                    if ("important".equals(m.label)) {
                        importantSets.add(fset);
                    } else {
                        labeledSets.add(fset);
                        labels.add(m.label);
                    }
                }
            }
        }

        public boolean isEmpty() {
            return labeledSets.isEmpty() && importantSets.isEmpty();
        }
    }

    /**
     * Mutable static shared by every classification, so changing it affects all callers at once.
     */
    public static double threshold = 0.4;

    /**
     * Intersection over union, counted by scanning a: for {x,y,z} and {y,z,w}, inter is 2 and
     * union is 3+3-2=4, giving 0.5; either set empty gives 0.
     */
    public static double jaccard(Set<String> a, Set<String> b) {
        if (a.isEmpty() || b.isEmpty()) return 0.0;
        int inter = 0;
        for (String x : a) {
            if (b.contains(x)) inter++;
        }
        int union = a.size() + b.size() - inter;
        if (union == 0) return 0.0;
        return (double) inter / (double) union;
    }

    public static String classify(Context ctx, String sender, String text) {
        Model model = new Model(new MarkStore(ctx).load());
        return classifyWithModel(model, sender, text);
    }

    public static String classifyWithModel(Model model, String sender, String text) {
        if (text == null || text.trim().isEmpty()) return "important";
        if (model == null || model.isEmpty()) return "important";
        Set<String> feats = new HashSet<>(TextFeatures.extractFeatures(sender, text));
        if (feats.isEmpty()) return "important";

        double maxImp = 0.0;
        for (Set<String> imf : model.importantSets) {
            double s = jaccard(feats, imf);
            if (s > maxImp) maxImp = s;
        }

        double maxSim = 0.0;
        String bestLabel = null;
        for (int i = 0; i < model.labeledSets.size(); i++) {
            double s = jaccard(feats, model.labeledSets.get(i));
            // Strict comparison keeps the earliest labeled set on ties, and a best score of 0
            // leaves bestLabel null.
            if (s > maxSim) {
                maxSim = s;
                bestLabel = model.labels.get(i);
            }
        }
        // A tie with the best important score goes to "important": maxSim 0.5 against maxImp 0.5
        // fails the strict test.
        if (maxSim >= threshold && maxSim > maxImp && bestLabel != null) {
            return bestLabel;
        }
        return "important";
    }

    public static Model createModel(Context ctx) {
        return new Model(new MarkStore(ctx).load());
    }
}
