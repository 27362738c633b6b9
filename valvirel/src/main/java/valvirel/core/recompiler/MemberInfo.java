/*
 * Holds a member's name and JVM descriptor, built directly from strings or from reflection objects
 * and class arrays via ASM descriptors passed through NSLRSupport.decodeDescriptor. Instances also
 * form a singly linked list through nextMember, which addMember, removeMember and getMember walk
 * from the receiver, comparing nodes by name and descriptor only. An instance whose name or
 * descriptor is null is incomplete: it hashes to 0, equals nothing and never matches a lookup.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.NSLRSupport;

/**
 * Bean to carry 'name:type' and chain multiple instances.
 */
@Inaccessible
public final class MemberInfo {

    /**
     * Next node in the chain; null marks the tail. Not copied by clone and not part of equality.
     */
    private MemberInfo nextMember;
    private String name;
    private String descriptor;

    public MemberInfo() {
    }

    public MemberInfo(String name, String descriptor) {
        set(name, descriptor);
    }

    /**
     * Dispatches on the runtime type; null fails every instanceof test, so it is caught only after
     * them and rejected with a NullPointerException.
     */
    public MemberInfo(Member member) {
        if (member instanceof Field) {
            set((Field) member);
        } else if (member instanceof Method) {
            set((Method) member);
        } else if (member instanceof Constructor) {
            set((Constructor) member);
        } else if (member == null) {
            throw new NullPointerException();
        } else {
            // Whatever the self-test hook returns is thrown, so this constructor never completes
            // for an unsupported Member subtype.
            throw BuiltInSelfTest.REFLECTION.failIfEnabledWithThrow("Unsupported member '"
                    + member + "' of type '" + member.getClass() + "'");
        }
    }

    public MemberInfo(Field field) {
        set(field);
    }

    public MemberInfo(Constructor constructor) {
        set(constructor);
    }

    public MemberInfo(Method method) {
        set(method);
    }

    public MemberInfo(String name, Class type) {
        set(name, type);
    }

    public MemberInfo(String name, Class[] parameterTypes, Class returnType) {
        set(name, parameterTypes, returnType);
    }

    public MemberInfo(Class[] parameterTypes) {
        set(parameterTypes);
    }

    public MemberInfo set(String name, String descriptor) {
        this.name = name;
        this.descriptor = descriptor;
        return this;
    }

    public MemberInfo set(Field field) {
        // Field descriptors come from the field type, so an int field gives name "x" with
        // descriptor "I" before decoding against the declaring class's loader.
        return set(field.getName(),
                NSLRSupport.decodeDescriptor(field.getDeclaringClass().getClassLoader(),
                        Type.getDescriptor(field.getType())));
    }

    public MemberInfo set(Method method) {
        return set(method.getName(),
                NSLRSupport.decodeDescriptor(method.getDeclaringClass().getClassLoader(),
                        Type.getMethodDescriptor(method)));
    }

    public MemberInfo set(Constructor constructor) {
        // Constructors use the JVM name "<init>"; a constructor taking an int has descriptor
        // "(I)V".
        return set("<init>",
                NSLRSupport.decodeDescriptor(constructor.getDeclaringClass().getClassLoader(),
                        Type.getConstructorDescriptor(constructor)));
    }

    public MemberInfo set(String name, Class type) {
        // Unlike the reflection overloads, no class loader is passed to decodeDescriptor here.
        return set(name, NSLRSupport.decodeDescriptor(Type.getDescriptor(type)));
    }

    public MemberInfo set(String name, Class[] parameterTypes, Class returnType) {
        // Assembles a method descriptor by hand: parameters {int, String} with return boolean give
        // "(ILjava/lang/String;)Z", and an empty parameter array gives "()" plus the return
        // descriptor.
        StringBuilder builder = new StringBuilder();
        builder.append('(');
        for (Class type : parameterTypes) {
            builder.append(Type.getDescriptor(type));
        }
        builder.append(')');
        builder.append(Type.getDescriptor(returnType));
        return set(name, NSLRSupport.decodeDescriptor(builder.toString()));
    }

    public MemberInfo set(Class[] parameterTypes) {
        // void.class maps to "V", so parameters {int} produce "<init>" with "(I)V", matching the
        // Constructor overload.
        return set("<init>", parameterTypes, void.class);
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    @Override
    public int hashCode() {
        String name = this.name, descriptor = this.descriptor;
        // Keeps hashCode consistent with equals, which treats incomplete instances as unequal to
        // everything.
        if (name == null || descriptor == null) {
            return 0;
        }
        return name.hashCode() + descriptor.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        String name = this.name, descriptor = this.descriptor;
        if (name == null || descriptor == null) {
            return false;
        }
        if (!(obj instanceof MemberInfo)) {
            return false;
        }
        MemberInfo other = (MemberInfo) obj;
        return name.equals(other.name) && descriptor.equals(other.descriptor);
    }

    /**
     * A null argument yields false, since String.equals(null) is false.
     */
    public boolean equals(String name, String descriptor) {
        String myName = this.name, myDescriptor = this.descriptor;
        if (myName == null || myDescriptor == null) {
            return false;
        }
        return myName.equals(name) && myDescriptor.equals(descriptor);
    }

    @Override
    public String toString() {
        String name = this.name, descriptor = this.descriptor;
        if (name == null && descriptor == null) {
            return "null:null";
        }
        // Capacity covers both parts plus one separator; a lone null part counts as the four
        // characters of "null".
        StringBuilder builder = new StringBuilder(String.valueOf(name).length()
                + String.valueOf(descriptor).length() + 1);
        appendToImpl(builder, name, descriptor);
        return builder.toString();
    }

    public void appendTo(StringBuilder sb) {
        String name = this.name, descriptor = this.descriptor;
        if (name == null && descriptor == null) {
            sb.append("null:null");
        } else {
            appendToImpl(sb, name, descriptor);
        }
    }

    private static void appendToImpl(StringBuilder builder, String name, String descriptor) {
        builder.append(name);
        // Method descriptors start with '(' and are appended directly, as in "foo(I)V"; other
        // descriptors get a colon, as in "bar:I".
        if (descriptor == null || descriptor.charAt(0) != '(') {
            builder.append(':');
        }
        builder.append(descriptor);
    }

    /**
     * Clone the 'name:type' part.
     *
     * @return clone of the 'name:type' part of this instance.
     */
    @Override
    public MemberInfo clone() {
        // Only the name/descriptor pair is copied, so the clone starts a new single-node chain.
        String name = this.name, descriptor = this.descriptor;
        if (name == null || descriptor == null) {
            return new MemberInfo();
        }
        return new MemberInfo(this.name, this.descriptor);
    }

    /**
     * Method to iterate over chained members.
     *
     * @return the next member in the chain.
     */
    public MemberInfo getNextMember() {
        return nextMember;
    }

    public MemberInfo setNextMember(MemberInfo info) {
        nextMember = info;
        return this;
    }

    public MemberInfo addMember(MemberInfo memberInfo) {
        // Scans every node; a node matching the new member stops the add with the chain unchanged.
        // Otherwise the argument is linked after the tail, bringing along any chain it already
        // heads, and the head is returned. Example: a→b plus c gives a→b→c.
        MemberInfo field = this, previous;
        do {
            if (field.equals(memberInfo.name, memberInfo.descriptor)) {
                return this;
            }
            previous = field;
        } while ((field = field.nextMember) != null);
        previous.nextMember = memberInfo;
        return this;
    }

    /**
     * Unlinks only the first matching node. Removing the head returns the second node as the new
     * head (null for a single node) and leaves the old head's link untouched, so callers must use
     * the returned value.
     */
    public MemberInfo removeMember(MemberInfo memberInfo) {
        MemberInfo field = this, previous = null;
        do {
            if (field.equals(memberInfo.name, memberInfo.descriptor)) {
                if (previous == null) {
                    return nextMember;
                } else {
                    previous.nextMember = field.nextMember;
                    return this;
                }
            }
            previous = field;
        } while ((field = field.nextMember) != null);
        return this;
    }

    public MemberInfo getMember(MemberInfo info) {
        return getMember(info.getName(), info.getDescriptor());
    }

    public boolean hasMember(MemberInfo info) {
        return getMember(info) != null;
    }

    public MemberInfo getMember(String name, String descriptor) {
        // Linear search from this node; returns the first match or null.
        MemberInfo member = this;
        do {
            if (member.equals(name, descriptor)) {
                return member;
            }
            member = member.nextMember;
        } while (member != null);
        return null;
    }

    public boolean hasMember(String name, String descriptor) {
        return getMember(name, descriptor) != null;
    }
}
