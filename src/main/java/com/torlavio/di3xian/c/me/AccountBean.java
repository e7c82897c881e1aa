/*
 * Holds one wallet balance as a double, read and written through its single getter and setter.
 */
package com.torlavio.di3xian.c.me;

/**
 * The wallet balance.
 */
public class AccountBean {

    private double accountMoney;

    public double getAccountMoney() {
        return accountMoney;
    }

    public void setAccountMoney(double accountMoney) {
        this.accountMoney = accountMoney;
    }
}
