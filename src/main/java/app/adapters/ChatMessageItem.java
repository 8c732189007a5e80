/*
 * Holder for one chat message: id, raw body, sender id, date, optional photo and thumbnail URL
 * lists, and the spannable text that the chat list actually displays.
 */
package app.adapters;

import android.text.Spannable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

public class ChatMessageItem {

    private String messageId;
    private String body;
    private String senderVkId;
    private ArrayList<String> photoUrls;
    private ArrayList<String> thumbUrls;

    private Date date;

    /**
     * Built from body by the caller; hasText and the list row read this, not body.
     */
    private Spannable text;

    public ChatMessageItem(String messageId, String body, String fromId, Date date) {

        this.messageId = messageId;
        this.body = body;
        this.senderVkId = fromId;
        this.date = date;
    }

    /**
     * Changes only body. The spannable text is not rebuilt, so a row keeps its old text until
     * setSpannableText is called again.
     */
    public void appendText(String txt) {
        body += txt;
    }

    public ArrayList<String> getPhotoUrls() {
        return photoUrls;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Returns null when the thumbnail list is null or empty.
     */
    public String getFirstThumbUrl() {

        if (hasThumbs()) {
            return getThumbUrls().get(0);
        } else {
            return null;
        }
    }
    public ArrayList<String> getThumbUrls() {
        return thumbUrls;
    }

    public String getBody() {
        return body;
    }

    public Spannable getSpannableText() {
        return text;
    }

    public String getSenderVkId() {
        return senderVkId;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * Both null and an empty list count as no photos; hasThumbs follows the same rule.
     */
    public boolean hasPhotos() {
        return photoUrls != null && photoUrls.size() > 0;
    }

    public boolean hasThumbs() {
        return thumbUrls != null && thumbUrls.size() > 0;
    }

    public boolean hasText() {
        return !TextUtils.isEmpty(text);
    }

    public void setPhotoUrls(ArrayList<String> photoUrls) {
        this.photoUrls = photoUrls;
    }

    public void setThumbUrls(ArrayList<String> thumbUrls) {
        this.thumbUrls = thumbUrls;
    }

    public void setSpannableText(Spannable t) {
        text = t;
    }
}
