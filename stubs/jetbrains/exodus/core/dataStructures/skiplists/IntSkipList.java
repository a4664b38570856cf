// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.dataStructures.skiplists;

import java.util.Random;

/**
 * Sorted set of ints kept as a skip list. Nodes are walked in ascending key order from
 * getMinimumNode() with getNext(node).
 */
public class IntSkipList {

    private static final int MAX_LEVEL = 24;

    private final SkipListNode head = new SkipListNode(Integer.MIN_VALUE, MAX_LEVEL);
    private final Random random = new Random(0x5eed);
    private int level = 1;
    private int size;

    public int size() {
        return size;
    }

    /**
     * Adds the key; a key already present is not added twice.
     */
    public void add(final int key) {
        final SkipListNode[] update = new SkipListNode[MAX_LEVEL];
        SkipListNode node = head;
        for (int i = level - 1; i >= 0; --i) {
            while (node.next[i] != null && node.next[i].key < key) {
                node = node.next[i];
            }
            update[i] = node;
        }
        final SkipListNode found = node.next[0];
        if (found != null && found.key == key) {
            return;
        }
        int nodeLevel = 1;
        while (nodeLevel < MAX_LEVEL && random.nextBoolean()) {
            ++nodeLevel;
        }
        if (nodeLevel > level) {
            for (int i = level; i < nodeLevel; ++i) {
                update[i] = head;
            }
            level = nodeLevel;
        }
        final SkipListNode newNode = new SkipListNode(key, nodeLevel);
        for (int i = 0; i < nodeLevel; ++i) {
            newNode.next[i] = update[i].next[i];
            update[i].next[i] = newNode;
        }
        ++size;
    }

    /**
     * The node holding the key, or null.
     */
    public SkipListNode search(final int key) {
        SkipListNode node = head;
        for (int i = level - 1; i >= 0; --i) {
            while (node.next[i] != null && node.next[i].key < key) {
                node = node.next[i];
            }
        }
        node = node.next[0];
        return node != null && node.key == key ? node : null;
    }

    public SkipListNode getMinimumNode() {
        return head.next[0];
    }

    public SkipListNode getNext(final SkipListNode node) {
        return node.next[0];
    }

    public static final class SkipListNode {

        private final int key;
        private final SkipListNode[] next;

        private SkipListNode(final int key, final int level) {
            this.key = key;
            next = new SkipListNode[level];
        }

        public int getKey() {
            return key;
        }
    }
}
