package sampl.codegen;

import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import sampl.ast.BinaryExpr;
import sampl.ast.ColGroup;
import sampl.ast.Decl;
import sampl.ast.Direction;
import sampl.ast.Expr;
import sampl.ast.IndexDef;
import sampl.ast.ParameterDecl;
import sampl.ast.Referable;
import sampl.ast.Reference;
import sampl.ast.TableDecl;
import sampl.ast.VariableDecl;
import sampl.types.MapType;
import sampl.types.Types;

/**
 * Compiles a table declaration into a subclass of sampl/lang/TableMap with getColumns, addRow and,
 * for tables with set names, collectData.
 */
final class TableDeclCompiler
    extends DeclCompiler {

    private TableDecl decl;

    public TableDeclCompiler(AbstractASTCompiler compiler, TableDecl decl) {
	super(compiler);
	this.decl = decl;
    }

    Decl getDecl() {
	return decl;
    }

    String getParentName() {
	return "sampl/lang/TableMap";
    }

    void emitItem(MethodEmitter initEmitter) {
	MethodVisitor mv = initEmitter.getMethodVisitor();

	// Create an array to hold the strings which identify the table
	List<Expr> strings = decl.getStrings();
	// BIPUSH holds only -128 to 127, so more than 127 strings, key columns or data columns would
	// give a wrong array size.
	mv.visitIntInsn(Opcodes.BIPUSH, strings.size());
	mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/String");
	for (int i = 0; i < strings.size(); i++) {
	    mv.visitInsn(Opcodes.DUP);
	    mv.visitIntInsn(Opcodes.BIPUSH, i);
	    initEmitter.emitString(strings.get(i));
	    mv.visitInsn(Opcodes.AASTORE);
	}

	// Create an array to hold key column names
	List<Expr> keys = decl.getKeyCols();
	int numKeyCols = keys != null ? keys.size() : 0;
	mv.visitIntInsn(Opcodes.BIPUSH, numKeyCols);
	mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/String");
	for (int i = 0; i < numKeyCols; i++) {
	    mv.visitInsn(Opcodes.DUP);
	    mv.visitIntInsn(Opcodes.BIPUSH, i);
	    Expr key = keys.get(i);

	    // Use the index values from a key column assignment
	    if (key instanceof BinaryExpr)
		key = ((BinaryExpr)key).getRHS();

	    // Add a string representation of the key
	    mv.visitLdcInsn(((Reference)key).getIdentifier().toString());
	    mv.visitInsn(Opcodes.AASTORE);
	}

	// Push the optional IN domain
	Expr inExpr = decl.getInExpr();
	if (inExpr != null)
	    inExpr.accept(initEmitter);
	else
	    mv.visitInsn(Opcodes.ACONST_NULL);

	// Construct an array to hold columns data
	List<ColGroup> dataCols = decl.getDataCols();
	mv.visitIntInsn(Opcodes.BIPUSH, dataCols.size());
	mv.visitTypeInsn(Opcodes.ANEWARRAY, "sampl/lang/Parameter");
	for (int i = 0; i < dataCols.size(); i++) {
	    mv.visitInsn(Opcodes.DUP);
	    mv.visitIntInsn(Opcodes.BIPUSH, i);
	    Referable colDecl = dataCols.get(i).getDecl();
	    if (colDecl instanceof ParameterDecl)
		initEmitter.emitEntityReference(colDecl);
	    else
		mv.visitInsn(Opcodes.ACONST_NULL);
	    mv.visitInsn(Opcodes.AASTORE);
	}

	// Call "addTable" method on parent
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "sampl/lang/TableMap", "addTable",
	    "(Ljava/lang/Object;" +
	    "[Ljava/lang/String;[Ljava/lang/String;Ljava/util/Set;" +
	    "[Lsampl/lang/Parameter;)Lsampl/lang/Table;");

	// Remove useless return value
	mv.visitInsn(Opcodes.POP);
    }

    /**
     * Emits collectData, which runs the key indexing loops and appends each key followed by every
     * data column value to the list in local slot 2.
     */
    private void emitCollectData() {
	MethodEmitter emitter = classEmitter.beginMethod(
	    Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, "collectData",
	    "(Lsampl/lang/SAMPL;Ljava/util/List;)V");
	MethodVisitor mv = emitter.getMethodVisitor();

	// Local variable slots
	final int listVar = 2;

	// Initialize any Indexing
	Expr keySet = decl.getKeySet();
	List<Expr> keyCols = decl.getKeyCols();
	IndexingCompiler indexingEmitter = null;
	if (keySet != null) {
	    // Use set as indexing expression
	    indexingEmitter = new IndexingCompiler(
		emitter, Arrays.asList(keySet));
	}
	else {
	    // Use a list of columns as indexing expressions
	    indexingEmitter = new IndexingCompiler(emitter, keyCols);
	}

	// Initialize indexing variables
	indexingEmitter.start();

	// Add a new list entry
	mv.visitVarInsn(Opcodes.ALOAD, listVar);
	int keyVar = indexingEmitter.getKeyVar();
	mv.visitVarInsn(Opcodes.ALOAD, keyVar);
	// A single key column is added as is; several form a Tuple that is cloned, because the
	// indexing loop reuses the same key object.
	if (keyCols.size() != 1) {
	    if (keySet != null)
		mv.visitTypeInsn(Opcodes.CHECKCAST, "sampl/Tuple");
	    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "sampl/Tuple",
		"clone", "()Lsampl/Tuple;");
	}
	mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/List",
	    "add", "(Ljava/lang/Object;)Z");
	mv.visitInsn(Opcodes.POP);

	// Copy data rows into the list
	for (ColGroup col : decl.getDataCols()) {
	    Expr expr = col.getExpr();
	 	
	    // Push the table columns list
	    mv.visitVarInsn(Opcodes.ALOAD, listVar);

	    // Add the value to the list
	    emitter.emitBoxed(expr);
	    // Map-typed columns are looked up with the current key so that one scalar per row is
	    // added.
	    if (expr.getType() instanceof MapType) {
		mv.visitVarInsn(Opcodes.ALOAD, keyVar);
		if (expr.getTarget() instanceof VariableDecl) {
		    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "sampl/lang/VariableMap",
			"getValue", "(Ljava/lang/Object;)D");
		    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Double",
			"valueOf", "(D)Ljava/lang/Double;");
		} else
		    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
			"sampl/lang/Parameter", "get",
			"(Ljava/lang/Object;)Ljava/lang/Object;");
	    }
	    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/List",
		"add", "(Ljava/lang/Object;)Z");
	    mv.visitInsn(Opcodes.POP);
	}
	
	// Close the indexing loops
	indexingEmitter.end();

	mv.visitInsn(Opcodes.RETURN);
	emitter.endMethod();
    }

    /**
     * Emits addRow, which for input tables adds each key part to its set, and otherwise drops the
     * row when a set with data lacks the key.
     */
    private void emitAddRow(Referable[] keyDecls, boolean readSets) {
	MethodEmitter emitter = classEmitter.beginMethod(
	    Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, "addRow",
	    "(Lsampl/lang/SAMPL;Ljava/lang/Object;[Ljava/lang/Object;)V");
	MethodVisitor mv = emitter.getMethodVisitor();

	// Variable offsets
	final int keyVar = 2;
	final int valuesVar = 3;

	// Label indicating that the row cannot be added
	Label end = new Label();

	// Append or check the key set
	int index = 0;
	for (Referable keyDecl : keyDecls) {
	    Label skipCheck = new Label();

	    // Skip the check if the set holds no data
	    if (!readSets) {
		emitter.emitEntityReference(keyDecl);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "sampl/lang/SetMap",
		    "hasData", "()Z");
		// A set without data accepts every key, so the membership check is skipped.
		mv.visitJumpInsn(Opcodes.IFEQ, skipCheck);
	    }

	    // Push set
	    emitter.emitEntityReference(keyDecl);
	    mv.visitInsn(Opcodes.ACONST_NULL);
	    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "sampl/lang/SetMap",
		"get", "(Ljava/lang/Object;)Ljava/util/Set;");

	    // Push key
	    mv.visitVarInsn(Opcodes.ALOAD, keyVar);

	    // Convert the tuple to a subtuple with the correct elements
	    if (keyDecls.length != 1) {
		mv.visitTypeInsn(Opcodes.CHECKCAST, "sampl/Tuple");
		// Key parts are cut from the row tuple in declaration order; for example sets of dimension
		// 1 and 2 take element 0, then subtuple 1 to 3.
		mv.visitIntInsn(Opcodes.BIPUSH, index);
		int dimen = keyDecl.getType().getDimension();
		if (dimen == 1) {
		    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "sampl/Tuple",
			"get", "(I)Ljava/lang/Object;");
		}
		else {
		    mv.visitIntInsn(Opcodes.BIPUSH, index + dimen);
		    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "sampl/Tuple",
			"subtuple", "(II)Lsampl/Tuple;");
		}
		index += dimen;
	    }

	    // Update the set
	    if (readSets) {
		mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/Set",
		    "add", "(Ljava/lang/Object;)Z");
		mv.visitInsn(Opcodes.POP);
	    }
	    else {
		mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/Set",
		    "contains", "(Ljava/lang/Object;)Z");
		// A missing key skips all the column assignments below, so the row is ignored.
		mv.visitJumpInsn(Opcodes.IFEQ, end);
	    }

	    // Jump here if the check is skipped
	    mv.visitLabel(skipCheck);
	}

	// Assign to the key column index variables
	int keyIndex = 0;
	for (Expr keyCol : decl.getKeyCols()) {
	    if (keyCol instanceof BinaryExpr) {
		IndexDef indexDef =
		    (IndexDef)((BinaryExpr)keyCol).getLHS();
		// Each index gets a local of this method, as collectData, which sets one, may be absent.
		indexDef.setVarIndex(emitter.getVarIndex());
		mv.visitVarInsn(Opcodes.ALOAD, keyVar);
		// With several key columns the key is a tuple, and each index gets its own element.
		if (decl.getKeyCols().size() != 1) {
		    mv.visitTypeInsn(Opcodes.CHECKCAST, "sampl/Tuple");
		    mv.visitIntInsn(Opcodes.BIPUSH, keyIndex);
		    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "sampl/Tuple",
			"get", "(I)Ljava/lang/Object;");
		}
		mv.visitVarInsn(Opcodes.ASTORE, indexDef.getVarIndex());
	    }
	    keyIndex++;
	}

	// Assign columns to data values
	List<ColGroup> dataCols = decl.getDataCols();
	for (int i = 0, n = dataCols.size(); i < n; i++) {
	    ColGroup colGroup = dataCols.get(i);
 	    // OUT columns are only written out and are never assigned from a row.
 	    if (colGroup.getDirection() != Direction.OUT) {
		Expr expr = colGroup.getExpr();
		if (expr.getType() instanceof MapType) {
		    // Add the row to the parameter map
		    emitter.emitEntityReference(dataCols.get(i).getDecl());
		    mv.visitVarInsn(Opcodes.ALOAD, keyVar);
		    mv.visitVarInsn(Opcodes.ALOAD, valuesVar);
		    mv.visitIntInsn(Opcodes.BIPUSH, i);
		    mv.visitInsn(Opcodes.AALOAD);
		    if (expr.getTarget() instanceof VariableDecl) {
			mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Double");
			mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Double",
			    "doubleValue", "()D");
			mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "sampl/lang/VariableMap",
			    "put", "(Ljava/lang/Object;D)Z");
			mv.visitInsn(Opcodes.POP);
		    } else
			mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
			    "sampl/lang/Parameter", "insert",
			    "(Ljava/lang/Object;Ljava/lang/Object;)V");
		}
		else {
		    // Add the data to the left hand side value
		    emitter.emitLValue(expr);
		    mv.visitVarInsn(Opcodes.ALOAD, valuesVar);
		    mv.visitIntInsn(Opcodes.BIPUSH, i);
		    mv.visitInsn(Opcodes.AALOAD);
		    // Values come in as raw objects and are assigned as symbolic, with the flag passed as
		    // true.
		    emitter.emitAssignment(Types.SYMBOLIC, true);
		}
	    }
	}

	// Jump here if row cannot be added
	mv.visitLabel(end);
	mv.visitInsn(Opcodes.RETURN);
	emitter.endMethod();
    }

    /**
     * Emits getColumns, then addRow and, if needed, collectData; keyDecls and readSets must be
     * computed first because addRow uses them.
     */
    void emitMembers() {
	MethodEmitter emitter = classEmitter.beginMethod(
	    Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, "getColumns",
	    "(Lsampl/lang/SAMPL;Z)Ljava/util/List;");
	MethodVisitor mv = emitter.getMethodVisitor();

	// Determine key for reading appended indices
	Expr keySet = decl.getKeySet();
	Direction dir = decl.getDirection();
	// Only tables that are read, IN or INOUT, fill their key sets; other tables only check rows
	// against them.
	boolean readSets = dir == Direction.IN || dir == Direction.INOUT;
	Referable[] keyDecls;
	if (keySet != null) {
	    // Read key from set
	    keyDecls = new Referable[]{ keySet.getTarget() };
	}
	else if (decl.hasSetNames()) {
	    // Read keys from axes columns
	    List<Expr> keyCols = decl.getKeyCols();
	    int numKeyCols = keyCols.size();
	
	    keyDecls = new Referable[numKeyCols];
	    for (int i = 0; i < numKeyCols; i++) {
		Expr keyCol = keyCols.get(i);

		// Use the index values from a key column assignment
		if (keyCol instanceof BinaryExpr)
		    keyCol = ((BinaryExpr)keyCol).getRHS();

		keyDecls[i] = keyCol.getTarget();
	    }
	}
	else {
	    // No key sets to read
	    keyDecls = new Referable[0];
	}	

	// Initialize any new set column index entries to be empty
	if (readSets) {
	    Label endClear = new Label();

	    // Only clear the sets if the flag argument is set
	    mv.visitVarInsn(Opcodes.ILOAD, 2);
	    // Sets are replaced with empty LinkedHashSets only when the boolean argument is true;
	    // LinkedHashSet keeps row order.
	    mv.visitJumpInsn(Opcodes.IFEQ, endClear);

	    for (Referable keyDecl : keyDecls) {
		// Key columns without a resolved target are skipped.
		if (keyDecl != null) {
		    emitter.emitEntityReference(keyDecl);
		    mv.visitInsn(Opcodes.ACONST_NULL);
		    mv.visitTypeInsn(Opcodes.NEW, "java/util/LinkedHashSet");
		    mv.visitInsn(Opcodes.DUP);
		    mv.visitMethodInsn(Opcodes.INVOKESPECIAL,
			"java/util/LinkedHashSet", "<init>", "()V");
		    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
			"sampl/lang/SetMap", "put",
			"(Ljava/lang/Object;Ljava/util/Set;)Z");
		    mv.visitInsn(Opcodes.POP);
		}
	    }

	    mv.visitLabel(endClear);
	}

	// Construct a list to hold the columns
	List<ColGroup> dataCols = decl.getDataCols();
	mv.visitTypeInsn(Opcodes.NEW, "java/util/ArrayList");
	mv.visitInsn(Opcodes.DUP);
	mv.visitLdcInsn(dataCols.size());
	mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/util/ArrayList",
	    "<init>", "(I)V");

	for (ColGroup colGroup : dataCols) {
	    // Add a new column to the list
	    mv.visitInsn(Opcodes.DUP);
	    mv.visitTypeInsn(Opcodes.NEW, "sampl/lang/Column");
	    mv.visitInsn(Opcodes.DUP);

	    String colName = colGroup.getName();
	    Expr expr = colGroup.getExpr();
	    // Unnamed columns are labelled with the text of their expression.
	    if (colName == null)
		colName = emitter.format(expr);

	    mv.visitLdcInsn(colName);
	    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "sampl/lang/Column",
		"<init>", "(Ljava/lang/String;)V");
	    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/List",
		"add", "(Ljava/lang/Object;)Z");
	    mv.visitInsn(Opcodes.POP);
	}

	mv.visitInsn(Opcodes.ARETURN);
	emitter.endMethod();

	if (decl.hasSetNames())
	    emitCollectData();

	emitAddRow(keyDecls, readSets);
    }

}
