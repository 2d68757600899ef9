package xi;

/**
 * An extension node of one more metadata element kind; adds no members beyond getType from e_2.
 */
public interface i_2 extends e_2 {
}
