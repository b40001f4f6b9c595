/*
 * Keeps an unnamed root and flattens the tree depth first into a list of nodes with their levels.
 */
package com.jalrator.rfidlib.data;

import java.util.ArrayList;

/**
 * 标签树，按深度优先导出
 */
public class TagTree {
    private final TagNode root = new TagNode("");

    /**
     * 添加顶层节点，返回该节点
     */
    public TagNode add(TagNode node) {
        return root.add(node);
    }

    public ArrayList<TagNode> doExport() {
        ArrayList<TagNode> list = new ArrayList<>();
        // Starting the root at -1 gives top-level nodes level 0.
        root.export(list, -1);
        // Removes the root, which export always puts first.
        list.remove(0);
        return list;
    }
}
