/*
 * Turns the AST into a block class whose generated main method runs it through SAMPL.execute, and
 * writes each finished class as a .class file under outputDir. The block is named after the first
 * source, with its extension removed. Data events append bytecode to the block's execute method;
 * that code calls a DataSetter kept in a local slot, which is created lazily on the first
 * onDataStart. As a result, onKey and the onData methods depend on an earlier onDataStart.
 * onSourcesEnd adds main and closes the block, so it must be called last.
 */
package sampl.codegen;

import static org.objectweb.asm.Opcodes.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;

import sampl.Source;
import sampl.Tuple;
import sampl.ast.ParameterDecl;
import sampl.ast.SetDecl;

/**
 * Compiles the AST into a block class with a main method and writes
 * the generated classes as .class files into an output directory.
 */
public class ASTCompiler extends AbstractASTCompiler {
    private String outputDir;
    private boolean hasName;
    /**
     * Zero means no setter yet; this works because slot 0 of the instance execute method holds
     * this and so can never be the setter's slot.
     */
    private int setterVar;
    /**
     * The block's execute method emitter, captured only in createSetter and used by every later
     * data call.
     */
    private MethodEmitter mainMethodEmitter;

    /**
     * Emits instructions that load the given constant. Tuples are
     * rebuilt by constructing a new Tuple from an array of their
     * recursively emitted elements; doubles are boxed.
     * @param value
     */
    private void emitObject(Object value) {
        MethodVisitor mv = mainMethodEmitter.getMethodVisitor();
        if (!(value instanceof Tuple)) {
            // For a non-Tuple, ldc pushes the constant; a Double is loaded as a primitive double
            // and then boxed, so every branch leaves one Object on the stack.
            mv.visitLdcInsn(value);
            if (value instanceof Double)
                mv.visitMethodInsn(INVOKESTATIC, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;");
            return;
        }
        Tuple t = (Tuple)value;
        // NEW and DUP leave two references to the new Tuple. For each element, the array is
        // duplicated, the index and value are pushed, and AASTORE consumes those three. For the
        // pair (1.0, "a"), the stack ends as tuple, tuple, Object[2] before INVOKESPECIAL consumes
        // the top two.
        mv.visitTypeInsn(NEW, "sampl/Tuple");
        mv.visitInsn(DUP);
        int size = t.size();
        mv.visitIntInsn(BIPUSH, size);
        mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
        for (int i = 0; i < size; i++) {
            mv.visitInsn(DUP);
            mv.visitIntInsn(BIPUSH, i);
            // Recursion handles nested tuples: each inner tuple is fully built on the stack before
            // it is stored into its parent's array.
            emitObject(t.get(i));
            mv.visitInsn(AASTORE);
        }
        mv.visitMethodInsn(INVOKESPECIAL, "sampl/Tuple", "<init>", "([Ljava/lang/Object;)V");
    }

    /**
     * Initializes the DataSetter object for this environment, which
     * delegates set, parameter, and table data to the environment.
     */
    private void createSetter() {
        // The setter is a local of the block's execute method, so it is created inside that
        // method; getBlockMethodEmitter opens a block if none is open.
        mainMethodEmitter = getBlockMethodEmitter();
        setterVar = mainMethodEmitter.getVarIndex();
        MethodVisitor mv = mainMethodEmitter.getMethodVisitor();
        mv.visitTypeInsn(NEW, "sampl/lang/DataSetter");
        mv.visitInsn(DUP);
        // The constructor receives the environment passed to execute, and the resulting DataSetter
        // is stored in setterVar for all later data calls.
        mainMethodEmitter.emitEnvironmentRef();
        mv.visitMethodInsn(INVOKESPECIAL, "sampl/lang/DataSetter", "<init>",
            "(Lsampl/lang/SAMPL;)V");
        mv.visitVarInsn(ASTORE, setterVar);
    }

    /**
     * Returns a ClassWriter that writes the finished bytecode of each
     * class to a .class file under the output directory in 'visitEnd'.
     */
    @Override
    protected ClassVisitor getClassVisitor() {
        // COMPUTE_FRAMES makes ASM compute stack map frames and maximum stack sizes, so the
        // emitters never have to supply them.
        return new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            private String name;

            @Override
            public void visit(int version, int access, String name, String signature,
                    String superName, String[] interfaces) {
                super.visit(version, access, name, signature, superName, interfaces);
                // Keeps the slash-separated internal name so that visitEnd can turn it into a file
                // path.
                this.name = name;
            }

            @Override
            public void visitEnd() {
                super.visitEnd();
                FileOutputStream out = null;
                try {
                    // A class named generated/Check1 is written to
                    // outputDir/generated/Check1.class, and its parent directories are created
                    // first.
                    name = name.replace('/', File.separatorChar);
                    File file = new File(outputDir, name);
                    File parent = file.getParentFile();
                    if (parent != null)
                        parent.mkdirs();
                    out = new FileOutputStream(file.getPath() + ".class");
                    out.write(toByteArray());
                } catch (IOException e) {
                    // visitEnd cannot throw IOException, so a write failure is rethrown unchecked;
                    // a failure while closing is ignored.
                    throw new RuntimeException(e);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {}
                    }
                }
            }
        };
    }

    public ASTCompiler(String outputDir) {
        this.outputDir = outputDir;
    }

    @Override
    public void onSourceSwitch(Source s) {
        // Only the first source names the block. "model.mod" becomes "model", "a.b.mod" becomes
        // "a.b", and a name with no dot is kept whole.
        if (hasName)
            return;
        String name = s.getName();
        int extPos = name.lastIndexOf('.');
        if (extPos != -1)
            name = name.substring(0, extPos);
        setBlockClassName(name);
        hasName = true;
    }

    /**
     * Creates the main method for the block, which instantiates the
     * block and passes it to SAMPL.execute, then finishes the block.
     */
    @Override
    public void onSourcesEnd() {
        // getBlockClassEmitter opens a block if none is open, so main is emitted even when no
        // declaration or statement created one.
        ClassEmitter ce = getBlockClassEmitter();
        MethodEmitter main = ce.beginMethod(ACC_PUBLIC | ACC_STATIC,
            "main", "([Ljava/lang/String;)V");
        String mainClassName = ce.getName();
        MethodVisitor mv = main.getMethodVisitor();
        // main constructs the block class with its default constructor and passes it to
        // SAMPL.execute; the args array is not used.
        mv.visitTypeInsn(NEW, mainClassName);
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESPECIAL, mainClassName, "<init>", "()V");
        mv.visitMethodInsn(INVOKESTATIC, "sampl/lang/SAMPL", "execute",
            "(Lsampl/lang/Block;)V");
        mv.visitInsn(RETURN);
        main.endMethod();
        // Closing the block ends the class, which triggers the file write in the ClassWriter's
        // visitEnd.
        endBlock();
    }

    @Override
    public void onDataStart(SetDecl decl, Object key) {
        // The setter is created lazily, on the first data section of the block.
        if (setterVar == 0)
            createSetter();
        MethodVisitor mv = mainMethodEmitter.getMethodVisitor();
        mv.visitVarInsn(ALOAD, setterVar);
        mv.visitLdcInsn(decl.getName());
        // enterData receives the set's name and either the emitted key or null.
        if (key != null)
            emitObject(key);
        else
            mv.visitInsn(ACONST_NULL);
        mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/DataSetter", "enterData",
            "(Ljava/lang/String;Ljava/lang/Object;)V");
    }

    @Override
    public void onDataStart(ParameterDecl[] decls) {
        if (setterVar == 0)
            createSetter();
        MethodVisitor mv = mainMethodEmitter.getMethodVisitor();
        mv.visitVarInsn(ALOAD, setterVar);
        // ldc takes any int, so the array is not limited to the 127 parameters of BIPUSH.
        mv.visitLdcInsn(decls.length);
        mv.visitTypeInsn(ANEWARRAY, "sampl/lang/Parameter");
        for (int i = 0; i < decls.length; i++) {
            mv.visitInsn(DUP);
            mv.visitLdcInsn(i);
            // Each element is looked up by name at run time through the environment's getEntity
            // and cast to Parameter, so a non-parameter entity fails the cast when the block runs.
            mainMethodEmitter.emitEnvironmentRef();
            mv.visitLdcInsn(decls[i].getName());
            mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/SAMPL",
                "getEntity", "(Ljava/lang/String;)Lsampl/lang/Entity;");
            mv.visitTypeInsn(CHECKCAST, "sampl/lang/Parameter");
            mv.visitInsn(AASTORE);
        }
        mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/DataSetter", "enterData",
            "([Lsampl/lang/Parameter;)V");
    }

    @Override
    public void onKey(Object key) {
        // Relies on an earlier onDataStart; before one, mainMethodEmitter is still null.
        MethodVisitor mv = mainMethodEmitter.getMethodVisitor();
        mv.visitVarInsn(ALOAD, setterVar);
        // Adds one key to the data section opened by the last enterData.
        emitObject(key);
        mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/DataSetter", "addKey",
            "(Ljava/lang/Object;)V");
    }

    @Override
    public void onData(Object value) {
        MethodVisitor mv = mainMethodEmitter.getMethodVisitor();
        mv.visitVarInsn(ALOAD, setterVar);
        // Adds one value to the current data section.
        emitObject(value);
        mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/DataSetter", "addData",
            "(Ljava/lang/Object;)V");
    }

    @Override
    public void onDefaultData(Object value) {
        MethodVisitor mv = mainMethodEmitter.getMethodVisitor();
        mv.visitVarInsn(ALOAD, setterVar);
        // Sets the default value of the current data section.
        emitObject(value);
        mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/DataSetter", "setDefaultData",
            "(Ljava/lang/Object;)V");
    }

    @Override
    public void onData(Object key, Object value, int index) {
        MethodVisitor mv = mainMethodEmitter.getMethodVisitor();
        mv.visitVarInsn(ALOAD, setterVar);
        // Key, value and index are pushed in that order to match the (Object, Object, int)
        // descriptor of addData.
        emitObject(key);
        emitObject(value);
        // ldc keeps any index, where BIPUSH would wrap above 127.
        mv.visitLdcInsn(index);
        mv.visitMethodInsn(INVOKEVIRTUAL, "sampl/lang/DataSetter", "addData",
            "(Ljava/lang/Object;Ljava/lang/Object;I)V");
    }
}
