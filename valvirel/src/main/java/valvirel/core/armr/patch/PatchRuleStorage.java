/*
 * Collects patch rules per class and, on commit, publishes them as the live map read by
 * getPatchesForClass, then asks the recompiler to reload every loaded class that has patches.
 * addRule only fills patchesToCommit, so lookups see nothing new until commit assigns that map to
 * patches. Before the environment is booted, commit only publishes the map; after boot it counts
 * and locks every class's patches, renews the trampoline timestamp with that count, and falls back
 * to an empty live map if the reload fails. clear logs every live patch as unloaded and reloads
 * the previously patched classes against an empty map.
 */
package valvirel.core.armr.patch;

import renlera.api.core.ArmrRuleType;
import renlera.api.patch.ArmrPatch;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;

public class PatchRuleStorage extends ArmrBoundedRuleStorage<ArmrPatch> {
	/**
	 * Returned by getPatchesForClass for classes with no patches, so callers get an empty accessor
	 * instead of null.
	 */
	private static final ClassPatchAccessor EMPTY_STORAGE = new ClassPatchAccessor();

	/**
	 * Staging map keyed by class name, filled by addRule; commit assigns this same map object to
	 * patches rather than copying it.
	 */
	private final Map<String, ClassPatchAccessor> patchesToCommit = new HashMap<String, ClassPatchAccessor>();
	/**
	 * Live map consulted by getPatchesForClass; empty until the first commit and after clear or a
	 * failed reload.
	 */
	private Map<String, ClassPatchAccessor> patches = Collections.emptyMap();

	public PatchRuleStorage(ArmrLogger logger) {
		super(logger);
	}

	@Override
	public boolean addRule(ArmrPatch rule) {
		// A rule without a Java code block is logged as skipped and unloaded, and returns false
		// before the staging map is touched.
		Patch patch = new PatchInfo(this.logger, rule);
		if (!patch.hasJavaCodeBlock()) {
			logger.logRuleLinkSkipped(patch.getArmrPatchRef(), "patch does not have a Java code block");
			logger.logRuleUnload(rule);
			return false;
		}

		// expected form: ClassName.methodName(signature)
		String function = rule.getFunction().getFunctionName().toString();
		// The first dot splits the class from the method, and the first '(' starts the signature:
		// "Foo.bar(I)V" gives dotIndex 3 and argStart 7, so className "Foo", methodName "bar" and
		// signature "(I)V".
		int dotIndex = function.indexOf('.');
		int argStart = function.indexOf('(');
		if (dotIndex < 0 || argStart < 0) {
			throw new IllegalArgumentException("Invalid function '" + function + "'");
		}
		String className = function.substring(0, dotIndex);
		// One accessor per class name, created on that class's first patch.
		ClassPatchAccessor classPatches = this.patchesToCommit.get(className);
		if (classPatches == null) {
			classPatches = new ClassPatchAccessor(className);
			this.patchesToCommit.put(className, classPatches);
		}

		String methodName = function.substring(dotIndex + 1, argStart);
		String methodSignature = function.substring(argStart);
		classPatches.putPatch(new MemberInfo(methodName, methodSignature), patch);
		return true;
	}

	@Override
	public boolean isEmpty() {
		// Staged and live patches both count, so uncommitted rules make the storage non-empty.
		return this.patches.isEmpty() && this.patchesToCommit.isEmpty();
	}

	@Override
	public ArmrRuleType getRuleType() {
		return ArmrRuleType.PATCH;
	}

	/**
	 * Turns the binary name "a.b.C" into "a/b/C" before decoding, the slash form that
	 * getPatchesForClass requires and addClassesToRedefineGroup compares against the map keys.
	 */
	private static String decodeName(Class<?> type) {
		return NSLRSupport.decodeName(type.getName().replace('.', '/'));
	}

	private void addClassesToRedefineGroup(Map<String, ClassPatchAccessor> patches, HashSet<Class> patchGroup,
	                                       Class[] allClasses) {
		for (Class type : allClasses) {
			// Null entries in the loaded-class array are skipped.
			if (type == null) {
				continue;
			}
			String className = decodeName(type);
			// only classes that have patches are added
			if (patches != null && patches.containsKey(className)) {
				patchGroup.add(type);
			}
		}
	}

	@Override
	public boolean commit() {
		// Before boot there is no locking, timestamp renewal or reload; the staged map is simply
		// published.
		if (!Environment.getEnvironment().isBooted()) {
			patches = this.patchesToCommit;
			return true;
		}

		int patchesSize = 0;
		// The sum of totalPatches over all classes sizes the jump table, and each accessor is
		// locked as it is counted.
		for (ClassPatchAccessor classPatchCollection : this.patchesToCommit.values()) {
			patchesSize += classPatchCollection.totalPatches();
			classPatchCollection.lockForModification();
		}
		// The jump table is renewed with a new timestamp and room for the total patch count across
		// all classes.
		CodeBlockTrampoline.updateTimestamp(patchesSize);
		HashSet<Class> patchGroup = Recompiler.makeContainerForClasses(10 + (this.patchesToCommit == null ? 0 : this.patchesToCommit.size()));
		Class[] allClasses = Recompiler.getRecompiler().getAllLoadedClasses();
		addClassesToRedefineGroup(this.patchesToCommit, patchGroup, allClasses);

		// Published before reloadAll runs; on failure the live map becomes empty, not the one from
		// the previous commit.
		this.patches = patchesToCommit;
		if (reloadAll(patchGroup)) {
			return true;
		}

		this.patches = Collections.emptyMap();
		return false;
	}

	@Override
	public void clear() {
		// The jump table is renewed empty, with a new timestamp, for the empty map set below.
		CodeBlockTrampoline.updateTimestamp(0);
		// The group is built from the old live map before it is replaced, so exactly the classes
		// that had patches are reloaded after the map is emptied.
		HashSet<Class> patchGroup = Recompiler.makeContainerForClasses(10 + this.patches.size());
		Class[] allClasses = Recompiler.getRecompiler().getAllLoadedClasses();
		addClassesToRedefineGroup(patches, patchGroup, allClasses);
		for (ClassPatchAccessor patch : this.patches.values()) {
			for (Patch classPatch : patch.getAllPatches()) {
				logger.logRuleUnload(classPatch.getArmrPatchRef());
			}
		}
		patches = Collections.emptyMap();
		this.patchesToCommit.clear();
		reloadAll(patchGroup);
	}

	/**
	 * Any Throwable from the reload goes to the ARMR self-test and becomes false.
	 */
	private static boolean reloadAll(Set<Class> patchGroup) {
		try {
			Recompiler.getRecompiler().reloadAll(patchGroup);
		} catch (Throwable ex) {
			BuiltInSelfTest.ARMR.failIfEnabled(ex);
			return false;
		}
		return true;
	}

	public ClassPatchAccessor getPatchesForClass(String className) {
		if (BuiltInSelfTest.ARMR.isEnabled()) {
			// Expects the slash form; the != is a reference comparison, so decodeName must return
			// the same instance for an already decoded name or the check fails.
			if (className.indexOf('.') >= 0 || NSLRSupport.decodeName(className) != className) {
				BuiltInSelfTest.ARMR.fail("Invalid class name '" + className + "' for patch lookup");
			}
		}

		ClassPatchAccessor res = this.patches.get(className);
		return res == null ? EMPTY_STORAGE : res;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof PatchRuleStorage)) return false;
		PatchRuleStorage other = (PatchRuleStorage) obj;
		// Equality and hash use only the staged map, not the live one.
		return this.patchesToCommit.equals(other.patchesToCommit);
	}

	@Override
	public int hashCode() {
		return this.patchesToCommit.hashCode();
	}
}
