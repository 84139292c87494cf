/*
 * Holds a person's name as separate first and last parts.
 */
package com.gallerex.taxiyes.Models;

public class NameObject {
    public String First;

    public String Last;
}
