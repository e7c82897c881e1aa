/*
 * Holds a merchant's id, name, address, icon url, types and stats strings, plus its whole JSON as
 * a map. PaymentFragment reads the map's service entry for its delivery note and uses the id and
 * address when it builds an order or opens the address screen. The bean travels through Bundle
 * serialization, so the values inside merchantMap have to be Serializable for that to succeed.
 */
package com.torlavio.di3xian.c.merchant;

import java.io.Serializable;
import java.util.Map;

/**
 * A merchant as listed or shown; merchantMap holds its JSON. Serializable for the checkout arguments.
 */
public class MerchantBean implements Serializable {

    private String id;
    private String name;
    private String address;
    private String iconUrl;
    private String types;
    private String stats;
    /**
     * Stored by reference: setMerchantMap keeps the caller's map itself, and getMerchantMap
     * returns that same map.
     */
    private Map<String, Object> merchantMap;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getTypes() {
        return types;
    }

    public void setTypes(String types) {
        this.types = types;
    }

    public String getStats() {
        return stats;
    }

    public Map<String, Object> getMerchantMap() {
        return merchantMap;
    }

    public void setMerchantMap(Map<String, Object> merchantMap) {
        this.merchantMap = merchantMap;
    }
}
