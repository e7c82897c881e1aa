/*
 * Holds the Me screen's user as four separate string fields (name, phone, address and avatar),
 * each with a plain getter and setter and no checks, so any of them is null until it is set.
 */
package com.torlavio.di3xian.c.me;

/**
 * The user shown on the Me screen.
 */
public class UserInfoBean {

    private String name;
    private String phone;
    private String address;
    private String avatar;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
