/*
 * Holds a direction request's status string and an error message.
 */
package com.gallerex.taxiyes.Models;

public class ResponseDirectionStatus {
    public String status;

    public String err;
}
