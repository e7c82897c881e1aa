package com.torlavio.di3xian.c.merchant.pay;

/**
 * Reads the status out of a PayTask result such as "resultStatus={9000};memo={...};result={...}".
 */
public class Result {

    public String resultStatus;

    public Result(String rawResult) {
        if (rawResult == null) {
            return;
        }
        for (String part : rawResult.split(";")) {
            if (part.startsWith("resultStatus={") && part.endsWith("}")) {
                resultStatus = part.substring("resultStatus={".length(), part.length() - 1);
            }
        }
    }
}
