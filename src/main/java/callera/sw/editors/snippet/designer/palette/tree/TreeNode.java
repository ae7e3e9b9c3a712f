package callera.sw.editors.snippet.designer.palette.tree;

/**
 * A node of the block palette tree or of the event tree.
 */
public interface TreeNode
{
}
