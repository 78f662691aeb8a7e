package valvadex.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Stand-in for the valvadex agent: its load-time weaver. Started as
 * {@code -javaagent:valvadex-agent.jar=<module jar>}, it merges each {@code @Weaving} template of the
 * module jar into the class of the same name when that class loads, and defines the module's other
 * classes in the class loader of the classes they serve.
 */
public class Weaver implements ClassFileTransformer, Opcodes {
    private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
    private static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";
    private static final String[] BOXES = {"java/lang/Boolean", "java/lang/Character", "java/lang/Byte",
        "java/lang/Short", "java/lang/Integer", "java/lang/Float", "java/lang/Long", "java/lang/Double"};

    private final Map<String, byte[]> templates = new HashMap<>();
    private final Map<String, byte[]> others = new HashMap<>();
    private final Map<ClassLoader, Set<String>> defined = new WeakHashMap<>();
    private final Method defineClass;

    Weaver(String moduleJar, Method defineClass) throws Exception {
        this.defineClass = defineClass;
        try (JarFile jar = new JarFile(moduleJar)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.getName().endsWith(".class")) {
                    byte[] bytes = jar.getInputStream(entry).readAllBytes();
                    ClassNode cn = read(bytes);
                    (isTemplate(cn) ? templates : others).put(cn.name, bytes);
                }
            }
        }
    }

    public static void premain(String moduleJar, Instrumentation inst) throws Exception {
        // The module's other classes are defined straight into the loaders of the Vert.x classes.
        inst.redefineModule(ClassLoader.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(Weaver.class.getModule())), Set.of(), Map.of());
        Method defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class,
                int.class, int.class);
        defineClass.setAccessible(true);
        inst.addTransformer(new Weaver(moduleJar, defineClass));
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
            byte[] bytes) {
        byte[] template = templates.get(name);
        if (template == null || loader == null) {
            return null;
        }
        try {
            defineOthers(loader, name);
            ClassNode target = read(bytes);
            weave(target, read(template));
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            target.accept(writer);
            return writer.toByteArray();
        } catch (Throwable t) {
            Logger.println("weaver", "not woven: " + name + ": " + t);
            return null;
        }
    }

    private static ClassNode read(byte[] bytes) {
        ClassNode cn = new ClassNode();
        new ClassReader(bytes).accept(cn, ClassReader.EXPAND_FRAMES);
        return cn;
    }

    private static boolean isTemplate(ClassNode cn) {
        if (cn.invisibleAnnotations != null) {
            for (AnnotationNode a : cn.invisibleAnnotations) {
                if (a.desc.equals(WEAVING)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The module's own classes, and the inner classes of the template of {@code target}. */
    private synchronized void defineOthers(ClassLoader loader, String target) throws Exception {
        Set<String> done = defined.computeIfAbsent(loader, l -> new HashSet<>());
        for (Map.Entry<String, byte[]> other : others.entrySet()) {
            String name = other.getKey();
            if ((name.startsWith(target + "$") || name.startsWith("valvadex/")) && done.add(name)) {
                defineClass.invoke(loader, name.replace('/', '.'), other.getValue(), 0, other.getValue().length);
            }
        }
    }

    private static void weave(ClassNode target, ClassNode template) {
        for (FieldNode field : template.fields) {
            if (target.fields.stream().noneMatch(f -> f.name.equals(field.name) && f.desc.equals(field.desc))) {
                target.fields.add(field);
            }
        }
        for (MethodNode method : template.methods) {
            if ((method.access & (ACC_ABSTRACT | ACC_BRIDGE)) != 0 || method.name.equals("<clinit>")) {
                continue;
            }
            MethodNode origin = target.methods.stream()
                    .filter(m -> m.name.equals(method.name) && m.desc.equals(method.desc)).findFirst().orElse(null);
            if (method.name.equals("<init>")) {
                if (origin != null) {
                    appendConstructor(origin, method, template);
                }
            } else if (origin == null) {
                target.methods.add(method);
            } else {
                method.access = origin.access;
                method.exceptions = origin.exceptions;
                origin.name = origin.name + "$origin";
                origin.access = origin.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
                callOrigin(method, target.name, origin);
                target.methods.add(method);
            }
        }
    }

    /** Each {@code OriginMethod.call()} runs the original with the parameters' current values. */
    private static void callOrigin(MethodNode method, String owner, MethodNode origin) {
        boolean isStatic = (origin.access & ACC_STATIC) != 0;
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(ORIGIN)) {
                InsnList call = new InsnList();
                int slot = 0;
                if (!isStatic) {
                    call.add(new VarInsnNode(ALOAD, slot++));
                }
                for (Type arg : Type.getArgumentTypes(origin.desc)) {
                    call.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
                    slot += arg.getSize();
                }
                call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner, origin.name, origin.desc));
                Type result = Type.getReturnType(origin.desc);
                if (result.getSort() == Type.VOID) {
                    call.add(new InsnNode(ACONST_NULL));
                } else if (result.getSort() < Type.ARRAY) {
                    String box = BOXES[result.getSort() - 1];
                    call.add(new MethodInsnNode(INVOKESTATIC, box, "valueOf",
                            "(" + result.getDescriptor() + ")L" + box + ";"));
                }
                method.instructions.insert(insn, call);
                method.instructions.remove(insn);
            }
        }
    }

    /** Runs the template constructor's body, without its super call, before each return of the target's. */
    private static void appendConstructor(MethodNode origin, MethodNode init, ClassNode template) {
        AbstractInsnNode[] code = init.instructions.toArray();
        int start = 0;
        int end = code.length;
        for (int i = 0; i < code.length && start == 0; i++) {
            if (code[i].getOpcode() == INVOKESPECIAL && ((MethodInsnNode) code[i]).name.equals("<init>")
                    && (((MethodInsnNode) code[i]).owner.equals(template.superName)
                        || ((MethodInsnNode) code[i]).owner.equals(template.name))) {
                start = i + 1;
            }
        }
        while (end > start && code[end - 1].getOpcode() < 0) {
            end--;
        }
        if (end > start && code[end - 1].getOpcode() == RETURN) {
            end--;
        }
        for (AbstractInsnNode ret : origin.instructions.toArray()) {
            if (ret.getOpcode() == RETURN) {
                Map<LabelNode, LabelNode> labels = new HashMap<>();
                for (AbstractInsnNode insn : code) {
                    if (insn instanceof LabelNode) {
                        labels.put((LabelNode) insn, new LabelNode());
                    }
                }
                InsnList body = new InsnList();
                for (int i = start; i < end; i++) {
                    body.add(code[i].clone(labels));
                }
                for (int i = init.tryCatchBlocks.size() - 1; i >= 0; i--) {
                    TryCatchBlockNode block = init.tryCatchBlocks.get(i);
                    origin.tryCatchBlocks.add(0, new TryCatchBlockNode(labels.get(block.start),
                            labels.get(block.end), labels.get(block.handler), block.type));
                }
                origin.instructions.insertBefore(ret, body);
            }
        }
    }
}
