package valvirel.core.armr.filesystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import valvirel.core.utils.PathNormalizer;
import valvirel.core.utils.PathUtils;

/**
 * This class maintains a data structure for later usage in
 * {@link FileSystemRuleStorage}. The data structure holds all the information necessary for quick paths lookup.
 * For performance the data structure uses a trie keyed by path characters.
 */
public final class FileLookupTree<T> {

    private static final char WILDCARD_CHARACTER = '*';
    /**
     * identifies whether the prefix maps to a specific file extension, in
     * which case the lookup doesn't need to end with a '/'
     */
    private static final char FILE_EXTENSION_PREFIX = '.';
    /**
     * The root holds the empty pattern. Its '\0' key is never stored as a child.
     */
    private final Node<T> root = new Node<T>('\0');

    public static final class Node<T> {

        private HashMap<Character, Node<T>> children; // created lazily
        private T value;
        private char nodeValue;

        Node(final char nodeValue) {
            this.nodeValue = nodeValue;
        }

        Node<T> getChildNode(final char key) {
            return !hasChildNodes() ? null : children.get(Character.valueOf(key));
        }

        boolean hasChildNodes() {
            return children != null && !children.isEmpty();
        }

        void addChildNode(final Node<T> child) {
            if (children == null) {
                children = new HashMap<Character, Node<T>>();
            }
            children.put(child.nodeValue, child);
        }

        char getNodeValue() {
            return nodeValue;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }
    }

    /**
     * Creates any missing nodes along the pattern and returns the last one, and the caller sets
     * its value. Nodes with no value serve only as path steps.
     */
    public Node<T> getNodeForPattern(String pattern) {
        if (pattern == null || pattern.length() == 0) {
            return root;
        }

        Node<T> node = root;
        for (int i = 0; i < pattern.length(); i++) {
            char nodeValue = pattern.charAt(i);
            Node<T> childNode = node.getChildNode(nodeValue);
            if (childNode == null) {
                childNode = new Node<T>(nodeValue);
                node.addChildNode(childNode);
            }
            node = childNode;
        }
        return node;
    }

    /**
     * Looks for a given path
     *
     * also tries the non-normalized path as a fallback because all paths provided
     * via rule file were pre-expanded
     *
     * @param absolutePath path to match the rule
     * @return found rule if any
     */
    public T lookup(String absolutePath) {
        // The normalized path is tried first. The raw path is tried only when no rule matched and
        // normalization changed the text.
        final String normalized = PathNormalizer.normalize(absolutePath);
        Node<T> found = findNode(normalized);

        // the fallback is not used on Windows file systems
        if (!PathUtils.isWindowsFileSystem && !isRuleFound(found) && !normalized.equals(absolutePath)) {
            found = findNode(absolutePath);
        }

        return found == null ? null : found.value;
    }

    public boolean isEmpty() {
        return !root.hasChildNodes() && root.value == null;
    }

    public List<Node<T>> getAllNodesWithValues() {
        if (root.children == null) {
            return Collections.<Node<T>> emptyList();
        }
        final List<Node<T>> nodes = new ArrayList<Node<T>>();

        // Depth-first walk with a stack of iterators. The parent's iterator is pushed back so it
        // resumes after the subtree. Order follows HashMap iteration and is unspecified.
        final LinkedList<Iterator<Map.Entry<Character, Node<T>>>> stack
                = new LinkedList<Iterator<Map.Entry<Character, Node<T>>>>();
        stack.add(root.children.entrySet().iterator());

        while (!stack.isEmpty()) {
            Iterator<Map.Entry<Character, Node<T>>> iterator = stack.removeFirst();

            while (iterator.hasNext()) {
                final Node<T> node = iterator.next().getValue();
                if (node.value != null) {
                    nodes.add(node);
                }

                if (node.hasChildNodes()) {
                    stack.addFirst(iterator);
                    iterator = node.children.entrySet().iterator();
                }
            }
        }

        return nodes;
    }

    private Node<T> findNode(final String absolutePath) {
        return findNode(absolutePath, root, 0);
    }

    /**
     * The longest match wins, because candidate is overwritten as deeper rule nodes match. A rule
     * node counts only at the end of the path or on a separator boundary. For example, rule "/tmp"
     * matches "/tmp/x" but not "/tmpx", while "/tmp/" covers everything below it.
     */
    private Node<T> findNode(final String absolutePath, Node<T> node, final int startPos) {
        Node<T> candidate = null;
        for (int i = startPos; i < absolutePath.length(); i++) {
            // The wildcard branch is tried at every position before descending, so a later literal
            // match can still replace it.
            final Node<T> matched = matchWildcard(node, absolutePath, i);

            if (isRuleFound(matched)) {
                candidate = matched;
            }

            final Node<T> child = node.getChildNode(absolutePath.charAt(i));
            if (child == null) {
                // nothing found
                break;
            }

            if (isRuleFound(child)) {
                if (i == absolutePath.length() - 1 || isNodeApplicable(child, absolutePath.charAt(i + 1))) {
                    candidate = child;
                }
            }

            node = child;
        }
        return candidate;
    }

    /**
     * A rule node applies to a path prefix only at a path separator boundary.
     */
    private boolean isNodeApplicable(Node<T> node, char nextPathCharacter) {
        return (nextPathCharacter == File.separatorChar || node.getNodeValue() == File.separatorChar);
    }

    /**
     * '*' consumes characters until the rest of the path matches below the wildcard. It stops at a
     * separator, so it never spans directories. If nothing matched, the wildcard node itself is
     * returned, which holds a value only for a trailing '*'.
     */
    private Node<T> matchWildcard(final Node<T> node, final String absolutePath, final int startPosition) {
        final Node<T> wildcardNode = node.getChildNode(WILDCARD_CHARACTER);
        Node<T> matchedNode = null;

        if (wildcardNode != null && wildcardNode.hasChildNodes()) {
            for (int i = startPosition; i < absolutePath.length(); i++) {
                final char c = absolutePath.charAt(i);
                matchedNode = wildcardNode.getChildNode(c);
                if (matchedNode != null) {
                    matchedNode = findNode(absolutePath, wildcardNode, i);
                    if (matchedNode == null) {
                        if (c != File.separatorChar) {
                            continue;
                        }
                    }
                    break;
                } else if (c == File.separatorChar) {
                    break;
                }
            }
        }

        if (!isRuleFound(matchedNode)) {
            // try to match a filename wildcard rule
            matchedNode = matchFileNameWildcard(node, absolutePath);
        }

        return matchedNode == null ? wildcardNode : matchedNode;
    }

    /**
     * If a rule starts with a wildcard at the root level, then this wildcard
     * rule can apply for all the absolute paths. To check if the absolute path
     * satisfied the rule, the filename is checked using the
     * .<FILE_EXTENSION_PREFIX> syntax
     *
     * @param node the current node in the tree
     * @param absolutePath path to check
     * @return the checked node if the filename seems to match the rule
     */
    private Node<T> matchFileNameWildcard(Node<T> node, String absolutePath) {
        // Only applies from the root. For example, "/a/b/report.txt" tries "report.txt" and then
        // ".txt".
        if (node.equals(root) && absolutePath.contains(File.separator)) {
            // get the filename from the path to see if a specific filename
            // wildcard rule is configured like *.txt
            final String fileName = absolutePath.substring(absolutePath.lastIndexOf(File.separatorChar) + 1);
            Node<T> matchedFileNode = findNode(fileName);

            if (!isRuleFound(matchedFileNode)) {
                // now try to get the file extension and check again
                final int lastIndexOfFileExtensionPrefix = fileName.lastIndexOf(FILE_EXTENSION_PREFIX);
                if (lastIndexOfFileExtensionPrefix != -1) {
                    matchedFileNode = findNode(fileName.substring(lastIndexOfFileExtensionPrefix));
                }
            }
            return matchedFileNode;
        }

        return null;
    }

    private boolean isRuleFound(final Node<T> matchedNode) {
        return matchedNode != null && matchedNode.value != null;
    }
}
