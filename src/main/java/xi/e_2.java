package xi;

/**
 * Every sub-interface in this package inherits this single accessor.
 */
public interface e_2 {
    f_2 getType();
}
