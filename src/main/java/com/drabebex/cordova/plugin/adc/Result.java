/*
 * Holds a login message and result code that ADC serializes with Gson.
 */
package com.drabebex.cordova.plugin.adc;

public class Result {
    String message;
    String result;

    public Result(String message, String result) {
        this.message = message;
        this.result = result;
    }
}
