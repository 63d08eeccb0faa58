package sampl.codegen;

import static org.objectweb.asm.Opcodes.*;

import java.util.List;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;

import sampl.ast.BinaryExpr;
import sampl.ast.Expr;
import sampl.ast.IndexDef;
import sampl.ast.Indexing;
import sampl.ast.ParenExpr;
import sampl.types.SetType;
import sampl.types.Types;

/**
 * A helper class to generate the code to loop over indexes in a SAMPL array for
 * entities and where clauses of constraints and objectives.
 */
final class IndexingCompiler
{
    private MethodEmitter emitter;

    private List<Expr> parts;
    private Expr condition;
    private int dimension;

    private Label[] bodies;
    /**
     * The loops are nested in the order of the parts, so the last check label continues the
     * innermost loop.
     */
    private Label[] checks; // The last one belongs to the innermost loop.
    private int[] iterators;
    /**
     * Locals are allocated lazily; 0 means not yet allocated, since local 0 is always "this".
     */
    private int keyBuilderVar;
    private int keyVar;

    // -1 for normal operation; otherwise the index of the indexing part that
    // is replaced by SAMPL.SCENARIO_SET.
    private int scenarioPartIndex = -1;

    IndexingCompiler(MethodEmitter emitter, Indexing indexing, boolean skipScenarioSet)
    {
        this.emitter = emitter;
        parts = indexing.getParts();
        condition = indexing.getCondition();
        dimension = indexing.getDimension();
        if (skipScenarioSet)
            scenarioPartIndex = indexing.getScenarioPartIndex();
    }

    IndexingCompiler(MethodEmitter emitter, Indexing indexing)
    {
        this(emitter, indexing, false);
    }
    IndexingCompiler(MethodEmitter emitter, List<Expr> parts)
    {
        this.emitter = emitter;
        this.parts = parts;
        // The key holds one slot per scalar component, so a part over tuples counts each of them.
        for (Expr part : parts)
            this.dimension += part.getDimension();
    }

    int getKeyVar()
    {
        // Wraps the key array in a new Tuple once, at the point of the first request; for a single
        // part keyVar was already set in start().
        if (keyVar == 0)
        {
            MethodVisitor mv = emitter.getMethodVisitor();
            keyVar = emitter.getVarIndex();

            mv.visitTypeInsn(NEW, "sampl/Tuple");
            mv.visitInsn(DUP);
            mv.visitVarInsn(ALOAD, keyBuilderVar);
            mv.visitMethodInsn(INVOKESPECIAL,
                    "sampl/Tuple",
                    "<init>",
                    "([Ljava/lang/Object;)V");

            mv.visitVarInsn(ASTORE, keyVar);
        }

        return keyVar;
    }

    Label getCheckLabel()
    {
        return checks[checks.length - 1];
    }

    void start()
    {
        int numParts = parts.size();
        checks = new Label[numParts];
        bodies = new Label[numParts];
        iterators = new int[numParts];

        MethodVisitor mv = emitter.getMethodVisitor();

        // The partial key is used transiently while building the final key.
        int partialKey = 0;

        if (numParts != 1)
        {
            // Only need a key builder for multiple indexes (where it is merged
            // into a tuple). Otherwise, the element itself is the key.

            keyBuilderVar = emitter.getVarIndex();
            partialKey = emitter.getVarIndex();

            // BIPUSH limits dimension to 127; the array holds one slot per scalar component over
            // all parts.
            mv.visitIntInsn(BIPUSH, dimension);
            mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
            mv.visitVarInsn(ASTORE, keyBuilderVar);
        }
        else
            keyVar = emitter.getVarIndex();

        int partOffset = 0;

        for (int i = 0; i < numParts; i++)
        {
            Expr part = parts.get(i);
            int[] dummyIndices = null;
            int partDimension;

            if (part.getType() instanceof SetType)
            {
                partDimension = part.getDimension();

                // The scenario part still binds its index variables; only the set being iterated
                // is replaced.
                if (i == scenarioPartIndex)
                    mv.visitFieldInsn(GETSTATIC,
                            "sampl/lang/SAMPL",
                            "SCENARIO_SET",
                            "Ljava/util/Set;");
                else emitter.emit(part);
            }
            else
            {
                BinaryExpr binary = (BinaryExpr) part;
                assert (binary.getKind() == BinaryExpr.Kind.IN ||
                        binary.getKind() == BinaryExpr.Kind.TILDE);

                if (i == scenarioPartIndex)
                    mv.visitFieldInsn(GETSTATIC,
                            "sampl/lang/SAMPL",
                            "SCENARIO_SET",
                            "Ljava/util/Set;");
                else emitter.emit(binary.getRHS());

                Expr lhs = binary.getLHS();

                // For a tuple part, partDimension counts its components and decides how many key
                // slots it takes.
                partDimension = binary.getDimension();

                if (lhs instanceof IndexDef)
                {
                    // A single index.
                    dummyIndices = new int[1];
                    dummyIndices[0] = emitter.getVarIndex();
                    ((IndexDef) lhs).setVarIndex(dummyIndices[0]);
                }
                else
                {
                    ParenExpr tuple = (ParenExpr) lhs;
                    int numItems = tuple.getNumItems();
                    dummyIndices = new int[numItems];

                    for (int j = 0; j < numItems; j++)
                    {
                        Expr item = tuple.getItem(j);
                        dummyIndices[j] = emitter.getVarIndex();
                        if (item instanceof IndexDef)
                            ((IndexDef) item).setVarIndex(dummyIndices[j]);
                        else
                        {
                            // A fixed value: evaluate it once and compare each
                            // element of the set against it.

                            // Numeric values are boxed so they can be compared
                            // as objects.
                            emitter.emit(item);
                            // Set elements are objects, so a numeric fixed value is boxed; equals
                            // then compares by value, for example Double 1.0 equals another Double
                            // 1.0.
                            if (item.getType() == Types.NUMERIC)
                                mv.visitMethodInsn(INVOKESTATIC,
                                        "java/lang/Double",
                                        "valueOf",
                                        "(D)Ljava/lang/Double;");

                            mv.visitVarInsn(ASTORE, dummyIndices[j]);

                            // Negative indices mark a check against the value
                            // stored in that local.
                            dummyIndices[j] = -dummyIndices[j];
                        }
                    }
                }
            }

            // Iterate over the entity set.

            mv.visitMethodInsn(INVOKEINTERFACE,
                    "java/util/Set",
                    "iterator",
                    "()Ljava/util/Iterator;");

            // Store the iterator in a local for the check code.
            iterators[i] = emitter.getVarIndex();
            mv.visitVarInsn(ASTORE, iterators[i]);

            // Set up the loop branches: jump to the check code first, which
            // branches back to the body while elements remain.
            checks[i] = new Label();
            // The loop is entered at its check, so an empty set runs the body zero times.
            mv.visitJumpInsn(GOTO, checks[i]);
            bodies[i] = new Label();
            mv.visitLabel(bodies[i]);

            // Get the current value in the set.
            mv.visitVarInsn(ALOAD, iterators[i]);
            mv.visitMethodInsn(INVOKEINTERFACE,
                    "java/util/Iterator",
                    "next",
                    "()Ljava/lang/Object;");

            // Handle assignment and any filters (where the subscript has a
            // range with explicit values, such as (i, 1) to specify all i such
            // that [i,j] is in S).
            boolean cast = false;
            if (dummyIndices != null)
            {
                // A single IndexDef and a tuple of width 1 both take the else path, which binds
                // the whole element.
                if (dummyIndices.length != 1)
                {
                    // Sub-indexing based on a tuple -- assumes value will be a
                    // tuple.
                    mv.visitTypeInsn(CHECKCAST, "sampl/Tuple");
                    cast = true;

                    // Duplicate the tuple for each index and then to check so
                    // we don't have to keep repeating the get code and share
                    // most of the logic.
                    for (int j = 0; j < dummyIndices.length; j++)
                    {
                        // Each pass duplicates the tuple, so after the loop the original tuple is
                        // still on the stack for building the key.
                        mv.visitInsn(DUP);
                        mv.visitIntInsn(BIPUSH, j);
                        mv.visitMethodInsn(INVOKEVIRTUAL,
                                "sampl/Tuple",
                                "get",
                                "(I)Ljava/lang/Object;");

                        if (dummyIndices[j] > 0)
                        {
                            // In index, assign to it.
                            mv.visitVarInsn(ASTORE, dummyIndices[j]);
                        }
                        else
                        {
                            // A check, branch if we are wrong (and fall
                            // through if we are right).
                            mv.visitVarInsn(ALOAD, -dummyIndices[j]);
                            mv.visitMethodInsn(INVOKEVIRTUAL,
                                    "java/lang/Object",
                                    "equals",
                                    "(Ljava/lang/Object;)Z");
                            Label endCheck = new Label();
                            mv.visitJumpInsn(IFNE, endCheck);

                            // Discard the tuple and move on to the next
                            // element.
                            mv.visitInsn(POP);
                            mv.visitJumpInsn(GOTO, checks[i]);

                            mv.visitLabel(endCheck);
                        }
                    }
                }
                else
                {
                    // Keep the value on the stack and assign a copy to the
                    // index.
                    mv.visitInsn(DUP);
                    mv.visitVarInsn(ASTORE, dummyIndices[0]);
                }
            }

            // Build the key tuple (or single value) for this index based on the
            // indices assigned up until this point.

            if (numParts == 1)
            {
                // With only one part the loop is left early, so partOffset and the key builder are
                // never used.
                mv.visitVarInsn(ASTORE, keyVar);
                // This break leaves the for loop; the where clause below still runs.
                break;
            }

            // For example, with parts (i in A, (j,k) in B), i fills slot 0 and the tuple fills
            // slots 1 and 2 through insert.
            if (partDimension == 1)
            {
                // Treat 1D tuples as non-tuples, storing the key in a single
                // value (per entity).

                mv.visitVarInsn(ASTORE, partialKey);
                mv.visitVarInsn(ALOAD, keyBuilderVar);
                mv.visitIntInsn(BIPUSH, partOffset);
                mv.visitVarInsn(ALOAD, partialKey);
                mv.visitInsn(AASTORE);
            }
            else
            {
                // If the tuple code didn't get run, we need to cast it to the
                // proper type.
                if (!cast)
                    mv.visitTypeInsn(CHECKCAST, "sampl/Tuple");

                mv.visitVarInsn(ALOAD, keyBuilderVar);
                mv.visitIntInsn(BIPUSH, partOffset);
                mv.visitMethodInsn(INVOKEVIRTUAL,
                        "sampl/Tuple",
                        "insert",
                        "([Ljava/lang/Object;I)V");
            }

            partOffset += partDimension;
        }

        // Test the where clause inside the innermost loop, skipping to its
        // next element when it is false.
        if (condition != null)
        {
            emitter.emitLogical(condition);
            // A false condition skips to the innermost check, which moves on to the next element.
            mv.visitJumpInsn(IFEQ, getCheckLabel());
        }
    }

    void end()
    {
        MethodVisitor mv = emitter.getMethodVisitor();

        // Check labels are placed from innermost outward, so when an inner loop finishes, control
        // falls through into the next outer loop's check.
        for (int i = parts.size() - 1; i >= 0; i--)
        {
            // First the check condition.
            mv.visitLabel(checks[i]);
            mv.visitVarInsn(ALOAD, iterators[i]);
            mv.visitMethodInsn(INVOKEINTERFACE,
                    "java/util/Iterator",
                    "hasNext",
                    "()Z");
            mv.visitJumpInsn(IFNE, bodies[i]);
        }
    }
}
