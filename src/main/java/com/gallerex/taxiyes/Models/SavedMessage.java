/*
 * Holds a stored chat message with sender, recipient, text and creation time.
 */
package com.gallerex.taxiyes.Models;

import java.util.Date;

public class SavedMessage {
    public String From;

    public String To;

    public String Message;

    public Date Created;
}
