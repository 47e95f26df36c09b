/*
 * Data holder whose equality ignores id, message, read state and date, and looks only at
 * notificationType and contentId. Two records with different ids but the same pair are therefore
 * one entry in a list or hash set.
 */
package com.dalviza.avalable.model;

import java.util.Date;

/**
 * Notification entry. Two items are equal when they have the same type and content id, that is
 * when they tell of the same thing, so a list keeps one entry for it.
 */
public class NotificationItem {

    private String id;
    private String message;
    private String contentId;
    private Date createdAt;
    private boolean readFlag;
    private int notificationType;
    private String userImg;
    private String name;


    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public String getContentId() { return contentId; }

    public void setContentId(String contentId) { this.contentId = contentId; }

    public Date getCreatedAt() { return createdAt; }

    public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }

    public boolean isReadFlag() { return readFlag; }

    public void setReadFlag(boolean readFlag) { this.readFlag = readFlag; }

    public int getNotificationType() { return notificationType; }

    public void setNotificationType(int notificationType) { this.notificationType = notificationType; }

    public String getUserImg() { return userImg; }

    public void setUserImg(String userImg) { this.userImg = userImg; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    @Override
    public boolean equals(Object o) {
        // Null and objects of any other type are unequal.
        if (!(o instanceof NotificationItem)) {
            return false;
        }
        NotificationItem other = (NotificationItem) o;
        // A null contentId matches only another null contentId of the same type.
        return notificationType == other.notificationType
                && (contentId == null ? other.contentId == null : contentId.equals(other.contentId));
    }

    @Override
    public int hashCode() {
        // Combines both fields that equals uses; for example, type 2 with a null contentId gives
        // 31 * 2 + 0 = 62.
        return 31 * notificationType + (contentId == null ? 0 : contentId.hashCode());
    }
}
