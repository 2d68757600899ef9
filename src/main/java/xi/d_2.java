package xi;

/**
 * An extension node of one more metadata element kind; adds no members beyond getType from KmExtension.
 */
public interface d_2 extends KmExtension {
}
