package sampl.lang;

/**
 * Uncertain term coeff * var of a robust constraint; coeff is the symmetric random coefficient
 * already scaled by the term's weight.
 */
final class UncertainTerm {
    final SymmetricRV coeff;
    final Variable var;

    /**
     * Both fields are final, so a term is fixed once built.
     */
    UncertainTerm(SymmetricRV coeff, Variable var) {
        this.coeff = coeff;
        this.var = var;
    }
}
