package com.nortazo.mango.model;

import android.os.Message;

/**
 * Builds the Handler messages that report a failure.
 */
public class MessageUtils {

    /**
     * A message whose what is the given failure code.
     */
    public static Message failedMessage(int what) {
        Message message = new Message();
        message.what = what;
        return message;
    }
}
