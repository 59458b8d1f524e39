/*
 * Holds one app's id and name, a lazily created panel list, and an optional list of SDK platforms
 * as id/name pairs with a current index. getSdkPlatformNameAndUpdateIndex moves that index and
 * getCurrentSdkPlatformID reads the id at it, so both depend on the list given to setSDKPlatforms.
 * Equality and hash code use only id, so two apps with the same id but different names or panels
 * count as equal.
 */
package com.zhuge.app.module;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * 主要信息：
 * name，id
 * 集成的SDK平台列表
 * 当前所在看板列表
 */
public class ZGApp extends BaseModule {
    /**
     * Stays null until getPanels or setPanels creates it; getPanelWithId does not create it.
     */
    private ArrayList<ZGPanel> panels;
    private List<Pair<Integer, String>> platforms; //first: id; second: name
    /**
     * Index into platforms, starting at 0; only getSdkPlatformNameAndUpdateIndex changes it.
     */
    private int currentSdkPlatformIndex = 0;

    public ZGApp(int id, String name) {
        super(id, name);
    }

    public ArrayList<ZGPanel> getPanels() {
        if (this.panels == null) {
            this.panels = new ArrayList<ZGPanel>();
        }
        return panels;
    }

    /**
     * Returns -1 while no platform list is set or the current index is past its end; otherwise
     * returns the id at the current index.
     */
    public int getCurrentSdkPlatformID() {
        int currentSdkPlatformID = -1;
        if (platforms != null && currentSdkPlatformIndex < platforms.size()) {
            currentSdkPlatformID = platforms.get(currentSdkPlatformIndex).first;
        }
        return currentSdkPlatformID;
    }

    public int getCurrentSdkPlatformIndex() {
        return this.currentSdkPlatformIndex;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ZGApp) {
            if (((ZGApp) obj).id != this.id) {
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
        StringBuilder desBuilder = new StringBuilder();
        desBuilder.append("应用ID：");
        desBuilder.append(this.id);
        desBuilder.append(",name: ");
        desBuilder.append(this.name);
        if (this.platforms != null) {
            desBuilder.append(",sdkPlatforms : ");
            desBuilder.append(this.platforms.toString());
        }
        // Goes through getPanels, so printing an app also creates its empty panel list if none
        // exists.
        desBuilder.append(this.getPanels().toString());
        return desBuilder.toString();
    }

    /**
     * Empties the panel list and reserves room for size entries; it adds no panels itself.
     */
    public void setPanels(int size) {
        if (panels != null) {
            if (panels.size() > 0) {
                this.panels.clear();
            }
            this.panels.ensureCapacity(size);
        } else {
            panels = new ArrayList<ZGPanel>(size);
        }
    }

    public void setSDKPlatforms(ArrayList<Pair<Integer, String>> platforms) {
        this.platforms = platforms;
    }

    public List<Pair<Integer, String>> getPlatforms() {
        return platforms;
    }

    /**
     * An index past the end falls back to 0, so with platforms [(1,Android),(2,iOS)] a call with 5
     * stores index 0 and returns Android; with no platforms it returns null and leaves the index
     * unchanged.
     */
    public String getSdkPlatformNameAndUpdateIndex(int index) {
        String platform = null;
        if (this.platforms != null && this.platforms.size() > 0) {
            if (index < this.platforms.size()) {
                this.currentSdkPlatformIndex = index;
            } else {
                this.currentSdkPlatformIndex = 0;
            }
            platform = this.platforms.get(currentSdkPlatformIndex).second;
        }
        return platform;
    }

    /**
     * Linear scan that returns the first panel with a matching id, or null.
     */
    public ZGPanel getPanelWithId(int panelID) {
        if (this.panels == null) {
            return null;
        }
        for (ZGPanel panel : this.panels) {
            if (panel.id == panelID) {
                return panel;
            }
        }
        return null;
    }

    /**
     * Ids 1, 2 and 3 map to fixed names; any other id returns the given name unchanged, so (7,
     * "X") returns "X".
     */
    public static String getSdkPlatformNameWithID(int id, String name){
        switch (id){
            case 1:
                name = "Android";
                break;
            case 2:
                name = "iOS";
                break;
            case 3:
                name = "JS";
                break;
        }
        return name;
    }
}
