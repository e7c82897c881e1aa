/*
 * Groups public string constants so that every caller uses the same spelling of each value.
 */
package com.torlavio.di3xian.c.base;

public class Constants {

    public static final String kTorlaVio = "food_bus";

    public static final String kUserInfo = "user_info";
    public static final String kMerchantID = "merchantId";
    public static final String kMerchantAddress = "merchantAddress";

}
