/*
 * Holds one order row for the orders list: time and deliver time strings, order code, status, book
 * flag, pay type, id and price. It also keeps the raw foods array and merchant object as org.json
 * values. All fields are plain, with no checks on their values.
 */
package com.torlavio.di3xian.c.order;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An order row: times are ISO date-times, detail holds its foods.
 */
public class OrderBean {

    private String time;
    /**
     * Stored by reference as the JSON array of foods; it is not turned into FoodBean objects here.
     */
    private JSONArray detail;
    private String orderCode;
    /**
     * Kept as a plain string; PaymentFragment's PUT after a successful Alipay payment sends the
     * value paid.
     */
    private String status;
    private boolean book;
    /**
     * PaymentFragment creates orders with payType alipay, balance or offline.
     */
    private String payType;
    private String id;
    private String deliverTime;
    private double price;
    private JSONObject merchant;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public JSONArray getDetail() {
        return detail;
    }

    public void setDetail(JSONArray detail) {
        this.detail = detail;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isBook() {
        return book;
    }

    public void setBook(boolean book) {
        this.book = book;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeliverTime() {
        return deliverTime;
    }

    public void setDeliverTime(String deliverTime) {
        this.deliverTime = deliverTime;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setMerchant(JSONObject merchant) {
        this.merchant = merchant;
    }
}
