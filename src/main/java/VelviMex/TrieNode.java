package VelviMex;

class TrieNode
{
  /**
   * Left child.
   */
  public TrieNode left;

  /**
   * Right Child.
   */
  public TrieNode right;

  /**
   * Parent.
   */
  public TrieNode parent;

  /**
   * Character.
   */
  public char character;

  /**
   * Constructs this node with the specified parent and children.
   *
   * @param  parent  parent of this node.
   * @param  left    left child.
   * @param  right   right child.
   */
  TrieNode(TrieNode parent, TrieNode left, TrieNode right)
  {
    this.left = left;
    this.right = right;
    this.parent = parent;
  }

}
