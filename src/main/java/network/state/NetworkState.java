/*
 * Immutable value holding four connectivity flags. equals, hashCode and toString compare field by
 * field, so two states with the same flags are equal.
 */
package network.state;

public final class NetworkState {
    public final boolean isConnected;
    public final boolean isMetered;
    public final boolean isNotRoaming;
    public final boolean isValidated;

    /**
     * Argument order differs from field order: connected, validated, metered, then not-roaming.
     */
    public NetworkState(boolean isConnected, boolean isValidated, boolean isMetered, boolean isNotRoaming) {
        this.isConnected = isConnected;
        this.isValidated = isValidated;
        this.isMetered = isMetered;
        this.isNotRoaming = isNotRoaming;
    }

    public final boolean isConnected() {
        return this.isConnected;
    }

    public final boolean isMetered() {
        return this.isMetered;
    }

    public final boolean isNotRoaming() {
        return this.isNotRoaming;
    }

    public final boolean isValidated() {
        return this.isValidated;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NetworkState)) {
            return false;
        }
        NetworkState networkState = (NetworkState) obj;
        return this.isConnected == networkState.isConnected &&
               this.isValidated == networkState.isValidated &&
               this.isMetered == networkState.isMetered &&
               this.isNotRoaming == networkState.isNotRoaming;
    }

    public int hashCode() {
        // Each flag counts as 1 or 0 and is folded in with factor 31 in constructor order. All
        // four true gives ((32*31+1)*31)+1 = 30784, and all false gives 0.
        int result = ((this.isConnected ? 1 : 0) * 31) + (this.isValidated ? 1 : 0);
        return (((result * 31) + (this.isMetered ? 1 : 0)) * 31) + (this.isNotRoaming ? 1 : 0);
    }

    /**
     * Fields appear in constructor order, e.g. "NetworkState(isConnected=true, isValidated=false,
     * isMetered=true, isNotRoaming=true)".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("NetworkState(isConnected=");
        sb.append(this.isConnected);
        sb.append(", isValidated=");
        sb.append(this.isValidated);
        sb.append(", isMetered=");
        sb.append(this.isMetered);
        sb.append(", isNotRoaming=");
        sb.append(this.isNotRoaming);
        sb.append(")");
        return sb.toString();
    }
}
