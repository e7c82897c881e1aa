/*
 * A mutable holder for one coupon record: each field is stored and returned exactly as given, with
 * no parsing, checks or copying. A JSONObject passed to a setter is the same instance its getter
 * later returns, so changes made through either reference show up in both places.
 */
package com.torlavio.di3xian.c.wallet;

import org.json.JSONObject;

/**
 * A coupon; the object named by type (coupon, reduction, gift or discount) holds its value.
 */
public class CouponBean {

    private String id;
    private String user;
    private String name;
    private String description;
    private String type;
    private String expire_at;
    /**
     * The flag stays false until setValid is called. Nothing in this class compares it with
     * expire_at or with the current date.
     */
    private boolean valid;
    /**
     * The price object is stored separately and is not derived here from the coupon, reduction,
     * gift or discount objects.
     */
    private JSONObject price;
    private JSONObject coupon;
    private JSONObject reduction;
    private JSONObject gift;
    private JSONObject discount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The user field can be set but has no getter, and nothing in this class reads it.
     */
    public void setUser(String user) {
        this.user = user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExpire_at() {
        return expire_at;
    }

    public void setExpire_at(String expire_at) {
        this.expire_at = expire_at;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public JSONObject getPrice() {
        return price;
    }

    public void setPrice(JSONObject price) {
        this.price = price;
    }

    public JSONObject getCoupon() {
        return coupon;
    }

    public void setCoupon(JSONObject coupon) {
        this.coupon = coupon;
    }

    public JSONObject getReduction() {
        return reduction;
    }

    public void setReduction(JSONObject reduction) {
        this.reduction = reduction;
    }

    public JSONObject getGift() {
        return gift;
    }

    public void setGift(JSONObject gift) {
        this.gift = gift;
    }

    public JSONObject getDiscount() {
        return discount;
    }

    public void setDiscount(JSONObject discount) {
        this.discount = discount;
    }
}
