/*
 * Node of a tag tree: a group node is named by text and holds children, a leaf wraps a TagItem and
 * is named by its EPC hex. Group nodes point tag at themselves, so tag's type tells leaves from
 * groups. getCount and export walk the children recursively.
 */
package com.jalrator.rfidlib.data;

import com.jalrator.rfidlib.rfid.TagItem;

import java.util.ArrayList;

/**
 * 标签树的节点：分组的 tag 是节点自己，叶子的 tag 是 TagItem。
 * level 是导出时的层级。
 */
public class TagNode {
    public Object tag;
    public int level;
    private final String name;
    private final ArrayList<TagNode> children = new ArrayList<>();

    public TagNode(String name) {
        this.name = name;
        // A group's tag is the node itself, which getCount uses to recurse into it instead of
        // counting it.
        tag = this;
    }

    public TagNode(TagItem item) {
        name = item.getTextEpc();
        tag = item;
    }

    /**
     * 添加子节点，返回子节点
     */
    public TagNode add(TagNode child) {
        children.add(child);
        return child;
    }

    public String getName() {
        return name;
    }

    /**
     * 下面的标签个数
     */
    public int getCount() {
        int n = 0;
        for (TagNode e : children) {
            // A group holding two leaves and a subgroup of three leaves counts 5; empty groups add
            // 0.
            n += (e.tag instanceof TagItem) ? 1 : e.getCount();
        }
        return n;
    }

    /**
     * Pre-order walk: each node is added before its children and records its depth in level.
     */
    void export(ArrayList<TagNode> out, int level) {
        this.level = level;
        out.add(this);
        for (TagNode e : children) {
            e.export(out, level + 1);
        }
    }
}
