/*
 * Tree node whose user object is its display name, and which also carries a numeric id and a case
 * name. Renaming the case pushes the new name down through the whole subtree.
 */
package com.syrino.si.assist.test.gui;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree-Node for Lookup TestCommand
 */
public class TestCmdNode extends DefaultMutableTreeNode {
    private String caseName;
    private int id;

    public TestCmdNode(String name, int tid, String cname) {
        super(name);
        this.id = tid;
        this.caseName = cname;
    }

    public String getNodeName() {
        return (String) userObject;
    }

    public void setNodeName(String name) {
        this.userObject = name;
    }

    /**
     * Get the new caseName for specified new-case
     */
    public String getCaseName() {
        return caseName;
    }

    public int getID() {
        return id;
    }

    /**
     * Set the new caseName for specified new-case
     */
    public void setCaseName(String cName) {
        this.caseName = cName;

        // The recursion gives every descendant the same case name. Each child is cast to
        // TestCmdNode, so only nodes of this type may sit beneath one.
        for (int i = 0; i < this.getChildCount(); i++) {
            TestCmdNode t_node = (TestCmdNode) this.getChildAt(i);
            t_node.setCaseName(cName);
        }
    }

}
