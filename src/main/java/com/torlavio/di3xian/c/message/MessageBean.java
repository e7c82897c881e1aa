/*
 * Holds one message row as id, time, title and type strings, plus its content as a JSONObject,
 * each with a plain getter and setter. The content object is stored by reference, so changes made
 * to it after setContent show through getContent.
 */
package com.torlavio.di3xian.c.message;

import org.json.JSONObject;

/**
 * A message row; type is notice, market, health or receive.
 */
public class MessageBean {

    private String id;
    private String time;
    private String title;
    private String type;
    private JSONObject content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JSONObject getContent() {
        return content;
    }

    public void setContent(JSONObject content) {
        this.content = content;
    }
}
