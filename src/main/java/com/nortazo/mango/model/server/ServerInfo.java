package com.nortazo.mango.model.server;

import java.util.List;

/**
 * A book server (SETTING_SERVER_LIST entry) and the URL patterns it serves.
 */
public class ServerInfo {

    private String name;
    private List<String> urlRegex;

    public ServerInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getUrlRegex() {
        return urlRegex;
    }

    public void setUrlRegex(List<String> urlRegex) {
        this.urlRegex = urlRegex;
    }
}
