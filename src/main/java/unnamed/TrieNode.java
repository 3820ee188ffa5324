/*
 * One label in the suffix trie, with children keyed by label and flags for exception and rule end.
 */
package unnamed;

import java.util.Map;

class TrieNode {
  final boolean exception;
  final Map children;
  boolean terminal;

  public TrieNode(boolean exception, boolean terminal, Map children) {
    this.exception = exception;
    this.children = children;
    this.terminal = terminal;
  }
}
