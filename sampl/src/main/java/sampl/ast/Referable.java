/*
 * Describes anything an expression can name, which is implemented by Suffix and used as the target
 * of references.
 */
package sampl.ast;

import sampl.types.Type;

public interface Referable {
    String getName();
    Type getType();
    String getClassName();
    Indexing getIndexing();
    int getSuffixTarget();
}
