/*
 * Holds one message: the JSON fields that Gson reads and writes, plus a Status. The copy
 * constructor duplicates a message. update merges the non-null fields of a fetched or echoed copy
 * into it. equals and hashCode match messages by server id once either side has one, and by
 * content before that. getStatus derives a status for a message that never had one set.
 */
package io.smooch.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MessageDTO implements Serializable {

    /**
     * Covers both the sending state (Unsent, Sent, SendingFailed) and the reading state; Gson maps
     * a JSON status by the constant's name.
     */
    public enum Status {
        Unsent, Sent, SendingFailed, StatusUnread, StatusRead, StatusNotificationShown
    }

    @SerializedName("_id")
    private String id;
    @SerializedName("authorId")
    private String authorId;
    @SerializedName("role")
    private String role;
    @SerializedName("name")
    private String name;
    @SerializedName("text")
    private String text;
    @SerializedName("type")
    private String type;
    @SerializedName("mediaUrl")
    private String mediaUrl;
    @SerializedName("mediaType")
    private String mediaType;
    /**
     * A boxed Double, so an absent time stays null, which update treats as nothing to take, rather
     * than reading as 0.
     */
    @SerializedName("received")
    private Double received;
    @SerializedName("coordinates")
    private Map<String, Object> coordinates;
    @SerializedName("payload")
    private String payload;
    @SerializedName("metadata")
    private Map<String, Object> metadata;
    @SerializedName("actions")
    private List<MessageActionDTO> actions;
    @SerializedName("status")
    private Status status;

    public MessageDTO() {
    }

    /**
     * A shallow copy: coordinates, metadata and actions are the same objects as in other, so
     * changing their contents shows in both messages.
     */
    public MessageDTO(MessageDTO other) {
        id = other.id;
        authorId = other.authorId;
        role = other.role;
        name = other.name;
        text = other.text;
        type = other.type;
        mediaUrl = other.mediaUrl;
        mediaType = other.mediaType;
        received = other.received;
        coordinates = other.coordinates;
        payload = other.payload;
        metadata = other.metadata;
        actions = other.actions;
        status = other.status;
    }

    /**
     * Takes every field that rhs holds; the local status stays unless rhs has one.
     */
    public void update(MessageDTO rhs) {
        // No field is ever cleared here. For example, local text "hi" merged with an rhs that has
        // id "m1" and a null text keeps "hi" and takes the id "m1".
        if (rhs.id != null) id = rhs.id;
        if (rhs.authorId != null) authorId = rhs.authorId;
        if (rhs.role != null) role = rhs.role;
        if (rhs.name != null) name = rhs.name;
        if (rhs.text != null) text = rhs.text;
        if (rhs.type != null) type = rhs.type;
        if (rhs.mediaUrl != null) mediaUrl = rhs.mediaUrl;
        if (rhs.mediaType != null) mediaType = rhs.mediaType;
        if (rhs.received != null) received = rhs.received;
        if (rhs.coordinates != null) coordinates = rhs.coordinates;
        if (rhs.payload != null) payload = rhs.payload;
        if (rhs.metadata != null) metadata = rhs.metadata;
        if (rhs.actions != null) actions = rhs.actions;
        if (rhs.status != null) status = rhs.status;
    }

    /**
     * A message fetched without a local status is sent when it is the user's own, unread otherwise.
     */
    public Status getStatus() {
        if (status == null) {
            // For example, a null role or "appMaker" gives StatusUnread, and only "appUser" gives
            // Sent.
            return "appUser".equals(role) ? Status.Sent : Status.StatusUnread;
        }
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getMediaType() {
        return mediaType;
    }

    public Double getReceived() {
        return received;
    }

    public void setReceived(Double received) {
        this.received = received;
    }

    public Map<String, Object> getCoordinates() {
        return coordinates;
    }

    public String getPayload() {
        return payload;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public List<MessageActionDTO> getActions() {
        return actions;
    }

    /**
     * Messages with ids are equal by id; messages not yet sent are equal by their content.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MessageDTO)) return false;
        MessageDTO other = (MessageDTO) o;
        // As soon as either side has an id, the ids decide, so a message with a null id never
        // equals one that has an id, even with the same text.
        if (id != null || other.id != null) {
            return Objects.equals(id, other.id);
        }
        // The content match ignores role, name, status, payload and metadata, so a status change
        // never alters equality.
        return Objects.equals(authorId, other.authorId) && Objects.equals(text, other.text)
                && Objects.equals(type, other.type) && Objects.equals(mediaUrl, other.mediaUrl)
                && Objects.equals(received, other.received);
    }

    @Override
    public int hashCode() {
        // Mirrors equals by hashing either the id alone or the same five content fields. The hash
        // changes when update fills in an id, which matters for a message held in a hash-based
        // collection at that moment.
        return id != null ? id.hashCode() : Objects.hash(authorId, text, type, mediaUrl, received);
    }
}
