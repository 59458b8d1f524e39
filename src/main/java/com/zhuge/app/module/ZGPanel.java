/*
 * Panel with id, name, a JSONArray of elements and a UI selection flag; equality and hash code use
 * only id, so the selection flag and elements don't affect set or map lookups.
 */
package com.zhuge.app.module;

import org.json.JSONArray;

public class ZGPanel extends BaseModule {
    public JSONArray element;
    private boolean selected = false;

    public ZGPanel(int id, String name, JSONArray element) {
        super(id, name);
        this.element = element;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ZGPanel) {
            if (((ZGPanel) obj).id != this.id) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.id;
    }

    @Override
    public String toString() {
        // The count shown is the number of entries in element.
        return "看板 id: " + this.id + ",name: " + this.name + ", 指标个数: " + this.element.length();
    }

}
