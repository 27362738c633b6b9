package valvirel.core.armr.patch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.recompiler.MemberInfo;

/**
 * The patches of one class, by method; a method may have several (one per location, say). Once
 * {@link #lockForModification()} is called the accessor is live and takes no more patches.
 */
public final class ClassPatchAccessor {

    private final String className;
    private final Map<MemberInfo, List<Patch>> patches = new HashMap<MemberInfo, List<Patch>>();
    private int total;
    private boolean locked;

    public ClassPatchAccessor() {
        this(null);
    }

    public ClassPatchAccessor(String className) {
        this.className = className;
    }

    public void putPatch(MemberInfo method, Patch patch) {
        if (locked) {
            throw new IllegalStateException("The patches of " + className + " are in use");
        }
        List<Patch> methodPatches = patches.get(method);
        if (methodPatches == null) {
            methodPatches = new ArrayList<Patch>(1);
            patches.put(method, methodPatches);
        }
        methodPatches.add(patch);
        total++;
    }

    public int totalPatches() {
        return total;
    }

    public void lockForModification() {
        locked = true;
    }

    public Collection<Patch> getAllPatches() {
        List<Patch> all = new ArrayList<Patch>(total);
        for (List<Patch> methodPatches : patches.values()) {
            all.addAll(methodPatches);
        }
        return all;
    }

    /**
     * @return the patches of the method, in the order of their rules
     */
    public List<Patch> getPatches(String methodName, String methodDesc) {
        List<Patch> methodPatches = patches.get(new MemberInfo(methodName, methodDesc));
        return methodPatches == null ? Collections.<Patch>emptyList() : methodPatches;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ClassPatchAccessor && patches.equals(((ClassPatchAccessor) obj).patches);
    }

    @Override
    public int hashCode() {
        return patches.hashCode();
    }
}
