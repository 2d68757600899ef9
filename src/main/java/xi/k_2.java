package xi;

/**
 * Adds no members beyond getType from e_2.
 */
public interface k_2 extends e_2 {
}
