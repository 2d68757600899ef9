package app.torritor.onboarding;

import diagnostics.Warnings;

/**
 * Tracks which onboarding steps are complete. Pure logic, no Android.
 * Keeps per-step completion state and decides which step should be
 * surfaced next. Persistence is behind a small interface.
 */
public final class OnboardingManager {

    /**
     * Constant names are part of the storage keys, so renaming one loses its saved state.
     */
    public enum Step {
        WELCOME,
        SET_DEFAULT,
        SIGN_IN,
        PERMISSIONS,
        CALENDAR,
        MODEL,
        INTERVIEW
    }

    /** Hard gates block progression; optional steps can be skipped. */
    public enum Gate {
        HARD,   // WELCOME, SET_DEFAULT, SIGN_IN, PERMISSIONS
        OPTIONAL // everything after PERMISSIONS
    }

    /** Per-step completion state. */
    public enum StepState {
        PENDING,
        DONE,
        SKIPPED
    }

    /** Ordered list of all steps in the onboarding flow. */
    public static final Step[] STEPS = {
            Step.WELCOME,
            Step.SET_DEFAULT,
            Step.SIGN_IN,
            Step.PERMISSIONS,
            Step.CALENDAR,
            Step.MODEL,
            Step.INTERVIEW
    };

    /**
     * Minimal key-value store so the manager doesn't touch Android.
     */
    public interface Store {
        String getString(String key, String defaultValue);
        void putString(String key, String value);
    }

    public final Store store;

    public OnboardingManager(Store store) {
        this.store = store;
    }

    /** Returns the gate type for a given step. HARD gates cannot be skipped. */
    public Gate gateOf(Step step) {
        // The default branch makes any step not listed here skippable.
        switch (step) {
            case WELCOME:
            case SET_DEFAULT:
            case SIGN_IN:
            case PERMISSIONS:
                return Gate.HARD;
            case CALENDAR:
            case MODEL:
            case INTERVIEW:
                return Gate.OPTIONAL;
            default:
                return Gate.OPTIONAL;
        }
    }

    /** Returns the state of a step from the store, or PENDING if never set. */
    public StepState getStepState(Step step) {
        // Key is e.g. "veldetra_onboarding_step_CALENDAR". The stored value must equal a constant
        // name exactly; anything else reads as PENDING.
        String raw = store.getString("veldetra_onboarding_step_" + step.name(), StepState.PENDING.name());
        try {
            return StepState.valueOf(raw);
        } catch (IllegalArgumentException e) {
            return StepState.PENDING;
        }
    }

    /** Sets the state of a step in the store. SKIPPED is only allowed for OPTIONAL gates. */
    public void setStepState(Step step, StepState state) {
        // A refused skip leaves the stored state unchanged.
        if (state == StepState.SKIPPED && gateOf(step) == Gate.HARD) {
            // hard gates cannot be skipped
            Warnings.warn("cannot skip a hard gate: ", step);
            return;
        }
        store.putString("veldetra_onboarding_step_" + step.name(), state.name());
    }

    /** Sets the completion flag. */
    public void setComplete(boolean complete) {
        // Stored as the text "true" or "false".
        store.putString("veldetra_onboarding_complete", complete ? "true" : "false");
    }

    /**
     * Returns true if there are any pending optional steps.
     */
    public boolean hasPendingOptional() {
        for (Step step : STEPS) {
            // DONE and SKIPPED both count as resolved here.
            if (gateOf(step) == Gate.OPTIONAL && getStepState(step) == StepState.PENDING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if all hard gates are DONE.
     */
    public boolean allHardGatesDone() {
        for (Step step : STEPS) {
            // Hard gates cannot be stored as SKIPPED through setStepState, so DONE is the only
            // passing state.
            if (gateOf(step) == Gate.HARD && getStepState(step) != StepState.DONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first step that is PENDING or has no recorded state,
     * respecting the fixed step order. Returns null if every step is
     * DONE or SKIPPED.
     */
    public Step nextIncompleteStep() {
        // Follows STEPS order, so an earlier pending step wins even when later steps are done.
        for (Step step : STEPS) {
            StepState state = getStepState(step);
            if (state == StepState.PENDING || state == StepState.DONE || state == StepState.SKIPPED) {
                // For next incomplete detection: the first PENDING step is the one we want.
                // If a step is DONE or SKIPPED, move to the next step.
                // If PENDING, return it.
                if (state == StepState.PENDING) {
                    return step;
                }
                // DONE or SKIPPED: continue to next
            }
        }
        // All steps are DONE or SKIPPED — nothing incomplete
        return null;
    }
}
