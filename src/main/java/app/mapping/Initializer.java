/*
 * Function0 that defers DeclarationOwner.load on its captured owner until invoked; each invoke
 * calls load again.
 */
package app.mapping;

import kotlin.jvm.functions.Function0;

public class Initializer implements Function0 {
    public final DeclarationOwner declarationOwner;

    public Initializer(DeclarationOwner declarationOwner) {
        this.declarationOwner = declarationOwner;
    }

    @Override
    public Object invoke() {
        return DeclarationOwner.load(declarationOwner);
    }
}
