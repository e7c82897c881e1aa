/*
 * Holds one food of a merchant as read from its JSON: ids, name, icon, type, several prices,
 * weights, discount, an optional detail map, display texts, count and unit, all as plain fields.
 * At checkout, PaymentFragment groups the cart entries by id, writes part on the first entry of
 * each id, and sums price and weight over every entry. It then sends each id with its part. The
 * bean is passed inside Bundles, so the detailMap values must be Serializable as well.
 */
package com.torlavio.di3xian.c.merchant.food;

import java.io.Serializable;
import java.util.Map;

/**
 * One food of a merchant. A food whose JSON has no count keeps the default count 1 of unit 份, so it can be added to the cart; part is its quantity at checkout.
 */
public class FoodBean implements Serializable {

    private String id;
    private String baseId;
    private String name;
    private String iconUrl;
    private String type;
    /**
     * Added once per cart entry at checkout, so two entries of a food at 12.5 make a total of
     * 25.0.
     */
    private double price;
    private double salePrice;
    private double originalPrice;
    /**
     * Summed over every cart entry into the order's totalWeight, in the same way as price.
     */
    private double weight;
    private double maxWeight;
    private double discount;
    private boolean detail;
    /**
     * Stored by reference; no copy is made on set or get.
     */
    private Map<String, Object> detailMap;
    private int count = 1;
    private String unit = "份";
    private String txt;
    private String tag;
    private String description;
    /**
     * Written by PaymentFragment.showLines. It is reset to 0 on the first cart entry of an id and
     * then raised once per entry. With entries A, B, A, the first A ends at 2 and B at 1, while
     * the second A keeps whatever part it had before.
     */
    private int part;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBaseId(String baseId) {
        this.baseId = baseId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setSalePrice(double salePrice) {
        this.salePrice = salePrice;
    }

    public void setOriginalPrice(double originalPrice) {
        this.originalPrice = originalPrice;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getMaxWeight() {
        return maxWeight;
    }

    public void setMaxWeight(double maxWeight) {
        this.maxWeight = maxWeight;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public Map<String, Object> getDetailMap() {
        return detailMap;
    }

    public void setDetailMap(Map<String, Object> detailMap) {
        this.detailMap = detailMap;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getTxt() {
        return txt;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPart() {
        return part;
    }

    public void setPart(int part) {
        this.part = part;
    }
}
