package com.nortazo.mango.model.event;

/**
 * A purchase failed; msgId is a string resource name, type a CuteToast type.
 */
public class OnBillingPurchaseErrorEvent {

    private String msgId;
    private int type;

    public OnBillingPurchaseErrorEvent(String msgId, int type) {
        this.msgId = msgId;
        this.type = type;
    }

    public String getMsgId() {
        return msgId;
    }

    public int getType() {
        return type;
    }
}
