package com.nortazo.mango.model.event;

import android.widget.Toast;

/**
 * Asks MyApplication to show a toast. Either msgId (the name of a string resource, looked up
 * through LangUtils when shown) or msg (a text shown as given) is set; type is a CuteToast type and
 * length a Toast length (short unless given).
 */
public class OnShowToastEvent {

    private String msgId;
    private String msg;
    private int type;
    private int length = Toast.LENGTH_SHORT;

    private OnShowToastEvent() {
    }

    public OnShowToastEvent(String msgId, int type) {
        this.msgId = msgId;
        this.type = type;
    }

    public static OnShowToastEvent fromMsgId(String msgId, int type) {
        return new OnShowToastEvent(msgId, type);
    }

    public static OnShowToastEvent fromMsgId(String msgId, int type, int length) {
        OnShowToastEvent event = new OnShowToastEvent(msgId, type);
        event.length = length;
        return event;
    }

    public static OnShowToastEvent fromMsg(String msg, int type) {
        OnShowToastEvent event = new OnShowToastEvent();
        event.msg = msg;
        event.type = type;
        return event;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getMsg() {
        return msg;
    }

    public int getType() {
        return type;
    }

    public int getLength() {
        return length;
    }
}
