/*
 * Data holder whose equality rests on commentId alone. One comment loaded twice therefore counts
 * once in a list or set, even if its content or updatedAt changed in between.
 */
package com.dalviza.avalable.model;

import java.util.Date;

/**
 * Comment on a feed entry. Two items are equal when their comment ids are equal.
 */
public class FeedCommentItem {

    private String commentId;
    private String content;
    private String ownerId;
    private String ownerName;
    private String ownerProfileImg;
    private Date createdAt;
    private Date updatedAt;


    public String getCommentId() { return commentId; }

    public void setCommentId(String commentId) { this.commentId = commentId; }

    public String getContent() { return content; }

    public void setContent(String content) { this.content = content; }

    public String getOwnerId() { return ownerId; }

    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }

    public String getOwnerName() { return ownerName; }

    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }

    public String getOwnerProfileImg() { return ownerProfileImg; }

    public void setOwnerProfileImg(String ownerProfileImg) { this.ownerProfileImg = ownerProfileImg; }

    public Date getCreatedAt() { return createdAt; }

    public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }

    public void setUpdatedAt(Date updatedAt) { this.updatedAt = updatedAt; }

    @Override
    public boolean equals(Object o) {
        // Null and objects of any other type are unequal; two comments with null ids are equal.
        if (!(o instanceof FeedCommentItem)) {
            return false;
        }
        String id = ((FeedCommentItem) o).commentId;
        return commentId == null ? id == null : commentId.equals(id);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: equal ids hash alike, and a null id hashes to 0.
        return commentId == null ? 0 : commentId.hashCode();
    }
}
