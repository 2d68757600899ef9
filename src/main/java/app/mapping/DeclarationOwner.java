package app.mapping;

/** Something whose declarations are loaded on demand (Initializer loads them). */
public interface DeclarationOwner {
    Object loadDeclarations();

    static Object load(DeclarationOwner owner) {
        return owner.loadDeclarations();
    }
}
