package valvirel.core.armr.filesystem;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Path patterns of filesystem, process and library rules: '*' within one path element, a final
 * '/' for a subtree, the longest match wins.
 */
class FileLookupTreeTest {

    @Test
    void patternsMatchByWildcardSubtreeAndLongestMatch() {
        FileLookupTree<String> tree = new FileLookupTree<String>();
        tree.getNodeForPattern("/data/").setValue("subtree");
        tree.getNodeForPattern("/data/secret/").setValue("deeper subtree");
        tree.getNodeForPattern("/data/*.key").setValue("extension");
        tree.getNodeForPattern("/home/*/.ssh/").setValue("any user");
        tree.getNodeForPattern("/etc/passwd").setValue("file");

        assertEquals("subtree", tree.lookup("/data/a/b.txt"));
        assertEquals("deeper subtree", tree.lookup("/data/secret/b.txt"));
        assertEquals("extension", tree.lookup("/data/b.key"));
        assertEquals("any user", tree.lookup("/home/bob/.ssh/id_rsa"));
        assertNull(tree.lookup("/home/bob/work/.ssh/id_rsa"));
        assertEquals("file", tree.lookup("/etc/passwd"));
        assertNull(tree.lookup("/etc/passwd.bak"));
        assertEquals("subtree", tree.lookup("/data/secret/../b.txt"));
    }
}
