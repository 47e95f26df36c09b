/*
 * Plain data holder whose identity is its messageId: equals and hashCode use only that field. Two
 * copies of one message from different loads therefore count as the same in lists and hash sets,
 * whatever their read state or dates.
 */
package com.dalviza.avalable.model;

import java.util.Date;

/**
 * Chat message. Two items are equal when their message ids are equal, so a message already in a
 * list is not added again. messageType 1 is text, 2 a sticker whose URL is the message.
 */
public class ChatMessageItem {

    private String messageId;
    private String message;
    private String ownerId;
    private String userId;
    /**
     * Read state; readAt holds the matching time.
     */
    private boolean readFalg;
    private Date sendAt;
    private Date readAt;
    private int messageType;


    public String getMessageId() { return messageId; }

    public void setMessageId(String messageId) { this.messageId = messageId; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public String getOwnerId() { return ownerId; }

    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }

    public String getUserId() { return userId; }

    public void setUserId(String userId) { this.userId = userId; }

    public boolean isReadFalg() { return readFalg; }

    public void setReadFalg(boolean readFalg) { this.readFalg = readFalg; }

    public Date getSendAt() { return sendAt; }

    public void setSendAt(Date sendAt) { this.sendAt = sendAt; }

    public Date getReadAt() { return readAt; }

    public void setReadAt(Date readAt) { this.readAt = readAt; }

    public int getMessageType() { return messageType; }

    public void setMessageType(int messageType) { this.messageType = messageType; }

    @Override
    public boolean equals(Object o) {
        // Null and objects of any other type are unequal.
        if (!(o instanceof ChatMessageItem)) {
            return false;
        }
        String id = ((ChatMessageItem) o).messageId;
        // Two items with null ids are equal to each other.
        return messageId == null ? id == null : messageId.equals(id);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: equal ids give equal hashes, and every null id hashes to 0.
        return messageId == null ? 0 : messageId.hashCode();
    }
}
