/*
 * Carries one wallet transaction row as three plain fields with getters and setters: a date
 * string, a double amount and a type string. Nothing here checks their values.
 */
package com.torlavio.di3xian.c.me;

/**
 * One wallet transaction: ISO date, amount and direction ("in" or out).
 */
public class AccountHistoryBean {

    private String date;
    private double price;
    private String type;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
