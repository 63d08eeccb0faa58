package sampl.codegen;

import static org.objectweb.asm.Opcodes.*;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

final class ClassEmitter {
    private ClassVisitor visitor;
    private String name;

    ClassEmitter(ClassVisitor visitor, String name, String superName,
            String... interfaces) {
        this.visitor = visitor;
        this.name = name;
        // Every generated class is public with class file version 1.6.
        visitor.visit(V1_6, ACC_PUBLIC, name, null, superName, interfaces);
    }

    void end() {
        visitor.visitEnd();
    }

    ClassVisitor getVisitor() {
        return visitor;
    }

    String getName() {
        return name;
    }

    /**
     * Begins a method and returns an emitter for it, with the number of
     * arguments counted from the method descriptor.
     *
     * @param access
     * @param name
     * @param desc
     */
    MethodEmitter beginMethod(int access, String name, String desc) {
        int i, numArgs;
        char c;
        assert desc.charAt(0) == '(';
        // Counts descriptor parameters, e.g. "([ILjava/lang/String;D)V" gives 3: the '[' prefixes
        // are skipped and an 'L' type is skipped up to its ';'.
        for (i = 1, numArgs = 0; (c = desc.charAt(i)) != ')'; i++, numArgs++) {
            // array dimensions precede the element type
            while (c == '[') {
                c = desc.charAt(++i);
            }
            if (c == 'L') {
                i = desc.indexOf(';', i + 1);
            }
            assert i != 0;
        }
        MethodVisitor mv = visitor.visitMethod(access, name, desc, null, null);
        mv.visitCode();
        // The count does not include 'this', and long and double still count as one each.
        return new MethodEmitter(mv, numArgs);
    }

    /**
     * Emits a public no-argument constructor that simply calls the
     * java/lang/Object constructor.
     */
    void emitDefaultConstructor() {
        MethodEmitter me = beginMethod(ACC_PUBLIC, "<init>", "()V");
        MethodVisitor mv = me.getMethodVisitor();
        // Loads 'this' in slot 0 to call the superclass constructor.
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V");
        mv.visitInsn(RETURN);
        me.endMethod();
    }
}
