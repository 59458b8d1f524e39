/*
 * Shared id and name fields for apps and panels.
 */
package com.zhuge.app.module;

/**
 * 模块基类（应用、看板）
 */
public class BaseModule {
    public int id;
    public String name;

    public BaseModule(int id, String name) {
        this.id = id;
        this.name = name;
    }

}
