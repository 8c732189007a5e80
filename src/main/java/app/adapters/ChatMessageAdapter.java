/*
 * Backs a chat ListView where messages arrive two ways: as whole pages inserted at the top, or one
 * at a time appended at the bottom. Each message is kept both in ArrayAdapter storage and in a
 * parallel list. getView binds the avatar, relative date, text built by SmileEditText and a first
 * thumbnail. It asks the chat fragment for the next page when one of the top rows is shown, and
 * slides in rows for messages that came through addMessage.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennonix.dating.R;
import com.rennonix.dating.activities.FullScreenPhotoActivity;
import com.rennonix.dating.activities.PhotosViewPagerActivity;
import com.rennonix.dating.adapters.User;
import com.rennonix.dating.fragments.ChatFragment;
import com.rennonix.dating.views.SmileEditText;
import com.squareup.picasso.Picasso;

import app.image.ImageLoadCallback;
import app.media.CircleTransformation;
import app.media.TimeAgo;
import app.media.ViewAnimations;
import app.loader.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Chat list with two row layouts, split by whether chatPartner sent the message. It keeps its own
 * messages list next to the ArrayAdapter storage. The image click handler indexes into messages by
 * row position, so both lists must stay in the same order.
 */
public class ChatMessageAdapter extends ArrayAdapter<ChatMessageItem> {

    private LayoutInflater inflater;
    private User chatPartner;
    /**
     * Parallel copy of the ArrayAdapter items in the same order, read by findMessage and by the
     * image click handler.
     */
    private List<ChatMessageItem> messages = new ArrayList<>();
    /**
     * Ids of messages added with addMessage whose row has not been bound yet; only membership is
     * checked.
     */
    private LinkedHashSet<String> pendingIds = new LinkedHashSet<>();
    /**
     * One transformation instance shared by every avatar load.
     */
    private CircleTransformation transformation = new CircleTransformation();

    /**
     * Receives loadNextPage whenever one of the top rows is bound.
     */
    private ChatFragment pagingListener;

    public ChatMessageAdapter(Context ctx, User chatPartner, ChatFragment f) {
        super(ctx, R.layout.chat_message_item);
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.chatPartner = chatPartner;
        this.pagingListener = f;
    }

    /**
     * Reverses pageMessages in place, so the caller's list changes too, then inserts the items at
     * indexes 0, 1, 2 and so on in both lists. For a page [m3, m2, m1] the top becomes m1, m2, m3,
     * followed by the rows already present. Unlike addMessage, it neither skips ids already
     * present nor builds spannable text.
     */
    public void prependMessages(List<ChatMessageItem> pageMessages) {

        Collections.reverse(pageMessages);
        int index = 0;
        for (ChatMessageItem message : pageMessages) {
            insert(message, index);
            messages.add(index, message);
            ++index;
        }
    }

    /**
     * Drops a message whose id is already present, builds its text from the body and marks it for
     * the slide-in animation. Every path appends to the end of both lists, whether the loop meets
     * an older or equal date or runs out, so their order stays identical.
     */
    public void addMessage(ChatMessageItem message) {

        if (findMessage(message.getMessageId()) != null) return;

        message.setSpannableText(SmileEditText.buildSmileText(getContext(), message.getBody()));

        // remembered so the row gets animated the first time it is shown
        pendingIds.add(message.getMessageId());

        for (ChatMessageItem m : messages) {
            if (message.getDate().compareTo(m.getDate()) >= 0) {
                messages.add(message);
                add(message);
                return;
            }
        }
        messages.add(message);
        add(message);
    }

    /**
     * Linear scan by id over the parallel list; returns null when no message matches.
     */
    private ChatMessageItem findMessage(String id) {

        for (ChatMessageItem m : messages) {
            if (m.getMessageId().equals(id)) {
                return m;
            }
        }
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Type 1 means chatPartner sent the message and 0 means anyone else. getViewTypeCount must
     * stay 2 to cover both values.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getSenderVkId().equals(chatPartner.getVkId())?1:0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        MessageViewHolder holder;
        Resources res = getContext().getResources();
        int screenWidth = res.getDisplayMetrics().widthPixels;
        float msgMargins = res.getDimension(R.dimen.chat_message_margin);
        float userPhotoDimen = res.getDimension(R.dimen.chat_user_photo_size);
        float padding = res.getDimension(R.dimen.button_text_padding);

        int type = getItemViewType(position);
        // Type 0 covers everyone but chatPartner, so it also selects the session user's avatar
        // below.
        boolean outgoing = type == 0;

        // ListView hands back only views of the same view type, so a recycled row already has the
        // layout matching this message's type.
        if (convertView == null) {

            int layoutRes = outgoing?R.layout.chat_message_item:R.layout.chat_message_item_another_user;

            convertView = inflater.inflate(layoutRes, null);

            holder = new MessageViewHolder(
                    (ImageView) convertView.findViewById(R.id.photo_iv),
                    (TextView) convertView.findViewById(R.id.date_tv),
                    (TextView) convertView.findViewById(R.id.message_tv),
                    (ImageView) convertView.findViewById(R.id.image_iv),
                    convertView.findViewById(R.id.image_progress_bar),
                    convertView.findViewById(R.id.image_layout),
                    convertView.findViewById(R.id.photos_count_layout),
                    (TextView) convertView.findViewById(R.id.photos_count_tv));

            // Set once per inflated row. The position is read from the image view's tag at click
            // time, because the row may have been rebound to another message since.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatMessageItem message = messages.get((Integer) v.getTag());
                    // Several photos open the pager with thumbnails and full URLs, a single one
                    // opens full screen, and a message without photos ignores the click.
                    if (message.hasPhotos()) {
                        if (message.getPhotoUrls().size() > 1) {
                            PhotosViewPagerActivity.start(getContext(), message.getThumbUrls(), message.getPhotoUrls());
                        } else {
                            FullScreenPhotoActivity.start(getContext(), message.getPhotoUrls().get(0));
                        }
                    }
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }

        ChatMessageItem message = getItem(position);
        // Type 0 rows show the session user's photo and type 1 rows show chatPartner's photo.
        User user = outgoing?UserSession.getCurrentUser(getContext()):chatPartner;

        Picasso picasso = Picasso.with(getContext());
        // Cancels any avatar load still pending on a recycled row so an earlier user's photo
        // cannot land after this one.
        picasso.cancelRequest(holder.photoView);
        if (user.hasPhoto()) {
            holder.photoView.setVisibility(View.VISIBLE);
            picasso.load(user.getPhotoUrl())
                    .resize((int) getContext().getResources().getDimension(R.dimen.request_user_list_photo_size), 0)
                    .transform(transformation)
                    .into(holder.photoView);
        } else {
            holder.photoView.setVisibility(View.GONE);
        }

        holder.dateView.setText(TimeAgo.formatRelativeTime(message.getDate(), getContext()));

        // hasText looks at the spannable text, not the body, so a message with a body but no built
        // text shows no text.
        if (message.hasText()) {
            holder.messageView.setText(message.getSpannableText());
            holder.messageView.setVisibility(View.VISIBLE);
        } else {
            holder.messageView.setVisibility(View.GONE);
        }

        // Refreshed on every bind because the listener above stays with the view while it is
        // reused for other positions.
        holder.imageView.setTag(position);
        // Reset so a recycled row does not keep an earlier count; it is shown again only for more
        // than one thumbnail, e.g. three thumbs display 3.
        holder.photosCountLayout.setVisibility(View.GONE);
        if (message.hasThumbs()) {
            holder.imageLayout.setVisibility(View.VISIBLE);
            // The progress bar stays visible until the load callback hides it on success or on
            // error.
            holder.progressBar.setVisibility(View.VISIBLE);

            picasso.cancelRequest(holder.imageView);

            picasso.load(message.getFirstThumbUrl())
                    .into(holder.imageView, new ImageLoadCallback() {

                        @Override
                        public void onSuccess() {
                            holder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    });

            if (message.getThumbUrls().size() > 1) {
                holder.photosCountView.setText(String.valueOf(message.getThumbUrls().size()));
                holder.photosCountLayout.setVisibility(View.VISIBLE);
            }
        } else {
            holder.imageLayout.setVisibility(View.GONE);
        }

        // Binding any of rows 0 to 3 calls loadNextPage, and it does so on every such bind, not
        // just the first.
        if (position <= 3) {
            pagingListener.loadNextPage();
        }

        String messageId = message.getMessageId();
        // Removing the id makes the animation play only on the first bind; later rebinds of the
        // same row skip it.
        if (pendingIds.contains(messageId)) {

            pendingIds.remove(messageId);

            ViewAnimations.slideInFromLeft(convertView);
        }
        return convertView;
    }

    /**
     * Views looked up once per inflated row and kept in the row's tag.
     */
    static class MessageViewHolder {
        ImageView photoView;
        TextView dateView;
        TextView messageView;
        ImageView imageView;
        View progressBar;
        View imageLayout;
        View photosCountLayout;
        TextView photosCountView;

        public MessageViewHolder(
                ImageView photoView,
                TextView dateView,
                TextView messageView,
                ImageView imageView,
                View progressBar,
                View imageLayout,
                View photosCountLayout,
                TextView photosCountView) {

            this.photoView = photoView;
            this.dateView = dateView;
            this.messageView = messageView;
            this.imageView = imageView;
            this.progressBar = progressBar;
            this.imageLayout = imageLayout;
            this.photosCountLayout = photosCountLayout;
            this.photosCountView = photosCountView;
        }
    }
}
