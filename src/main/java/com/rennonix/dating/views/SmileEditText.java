/*
 * EditText that shows smile character codes as inline 22dp images and keeps them whole while
 * editing. Two parallel static tables pair each code with a drawable; a static block compiles them
 * into literal patterns, and addSmileSpans walks those patterns to lay ImageSpans over every
 * match. The widget reruns that span pass through setText after deletions, paste and picker
 * insertion, which is why callers then reset the cursor. A text watcher also deletes a whole code
 * before the cursor in one step unless a selection action mode is open, and SmileAdapter feeds the
 * picker grid.
 */
package com.rennonix.dating.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.rennonix.dating.R;
import com.rennonix.dating.activities.BaseActivity;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileEditText extends EditText {

    /**
     * Drawables in picker order. Index i must pair with smileCodes[i], because the static block,
     * the picker click handler and SmileAdapter all look up both tables by the same position.
     */
    public static final int[] smileResIds = { R.drawable.smile_1, R.drawable.smile_2,
            R.drawable.smile_3, R.drawable.smile_4, R.drawable.smile_5, R.drawable.smile_6,
            R.drawable.smile_7, R.drawable.smile_8, R.drawable.smile_9, R.drawable.smile_10,
            R.drawable.smile_11, R.drawable.smile_12, R.drawable.smile_13, R.drawable.smile_14,
            R.drawable.smile_15, R.drawable.smile_16, R.drawable.smile_17, R.drawable.smile_18,
            R.drawable.smile_19, R.drawable.smile_20, R.drawable.smile_21, R.drawable.smile_22,
            R.drawable.smile_23, R.drawable.smile_24, R.drawable.smile_25, R.drawable.smile_26,
            R.drawable.smile_27, R.drawable.smile_28, R.drawable.smile_29, R.drawable.smile_30,
            R.drawable.smile_31, R.drawable.smile_32, R.drawable.smile_33, R.drawable.smile_34,
            R.drawable.smile_35, R.drawable.smile_36, R.drawable.smile_37, R.drawable.smile_38,
            R.drawable.smile_39, R.drawable.smile_40, R.drawable.smile_41, R.drawable.smile_42,
            R.drawable.smile_43, R.drawable.smile_44, R.drawable.smile_45, R.drawable.smile_46,
            R.drawable.smile_47, R.drawable.smile_48, R.drawable.smile_49, R.drawable.smile_50,
            R.drawable.smile_51, R.drawable.smile_52, R.drawable.smile_53, R.drawable.smile_54,
            R.drawable.smile_55, R.drawable.smile_56, R.drawable.smile_57, R.drawable.smile_58,
            R.drawable.smile_59, R.drawable.smile_60, R.drawable.smile_61, R.drawable.smile_62,
            R.drawable.smile_63, R.drawable.smile_64, R.drawable.smile_65, R.drawable.smile_66,
            R.drawable.smile_67, R.drawable.smile_68, R.drawable.smile_69, R.drawable.smile_70,
            R.drawable.smile_71, R.drawable.smile_72, R.drawable.smile_73, R.drawable.smile_74,
            R.drawable.smile_75, R.drawable.smile_76, R.drawable.smile_77, R.drawable.smile_78,
            R.drawable.smile_79, R.drawable.smile_80, R.drawable.smile_81, R.drawable.smile_82,
            R.drawable.smile_83, R.drawable.smile_84, R.drawable.smile_85, R.drawable.smile_86,
            R.drawable.smile_87, R.drawable.smile_88, R.drawable.smile_89, R.drawable.smile_90,
            R.drawable.smile_91, R.drawable.smile_92, R.drawable.smile_93, R.drawable.smile_94,
            R.drawable.smile_95, R.drawable.smile_96, R.drawable.smile_97, R.drawable.smile_98,
            R.drawable.smile_99, R.drawable.smile_100, R.drawable.smile_101, R.drawable.smile_102,
            R.drawable.smile_103, R.drawable.smile_104, R.drawable.smile_105,
            R.drawable.smile_106,
            R.drawable.smile_107, R.drawable.smile_108, R.drawable.smile_109,
            R.drawable.smile_110,
            R.drawable.smile_111, R.drawable.smile_112, R.drawable.smile_113,
            R.drawable.smile_114,
            R.drawable.smile_115, R.drawable.smile_116, R.drawable.smile_117,
            R.drawable.smile_118,
            R.drawable.smile_119, R.drawable.smile_120, R.drawable.smile_121,
            R.drawable.smile_122,
            R.drawable.smile_123, R.drawable.smile_124, R.drawable.smile_125,
            R.drawable.smile_126,
            R.drawable.smile_127, R.drawable.smile_128, R.drawable.smile_129,
            R.drawable.smile_130,
            R.drawable.smile_131, R.drawable.smile_132, R.drawable.smile_133,
            R.drawable.smile_134,
            R.drawable.smile_135, R.drawable.smile_136, R.drawable.smile_137 };

    /**
     * Codes matched in text and inserted by the picker. Every entry is one or two chars long. The
     * static block reads one entry per drawable, so this table needs at least as many entries as
     * smileResIds.
     */
    public static final String[] smileCodes = { "\uD83D\uDE04", "\uD83D\uDE03",
            "\uD83D\uDE00", "\uD83D\uDE06", "\uD83D\uDE0A", "\u263A", "\uD83D\uDE09",
            "\uD83D\uDE0D", "\uD83D\uDE18", "\uD83D\uDE1A", "\uD83D\uDE17", "\uD83D\uDE19",
            "\u2764", "\uD83D\uDC9E", "\uD83D\uDC96", "\uD83D\uDC98", "\uD83D\uDC94",
            "\uD83D\uDC91", "\uD83D\uDC92", "\uD83D\uDE1C", "\uD83D\uDE1D", "\uD83D\uDE1B",
            "\uD83D\uDE33", "\uD83D\uDE01", "\uD83D\uDE14", "\uD83D\uDE0C", "\uD83D\uDE12",
            "\uD83D\uDE1E", "\uD83D\uDE23", "\uD83D\uDE22", "\uD83D\uDE02", "\uD83D\uDE2D",
            "\uD83D\uDE2A", "\uD83D\uDE25", "\uD83D\uDE30", "\uD83D\uDE05", "\uD83D\uDE13",
            "\uD83D\uDE29", "\uD83D\uDE2B", "\uD83D\uDE28", "\uD83D\uDE31", "\uD83D\uDE20",
            "\uD83D\uDE21", "\uD83D\uDE24", "\uD83D\uDE16", "\uD83D\uDE0B", "\uD83D\uDE37",
            "\uD83D\uDE0E", "\uD83D\uDE34", "\uD83D\uDE35", "\uD83D\uDE32", "\uD83D\uDE1F",
            "\uD83D\uDE26", "\uD83D\uDE27", "\uD83D\uDE08", "\uD83D\uDC7F", "\uD83D\uDE2E",
            "\uD83D\uDE2C", "\uD83D\uDE10", "\uD83D\uDE15", "\uD83D\uDE2F", "\uD83D\uDE36",
            "\uD83D\uDE07", "\uD83D\uDE0F", "\uD83D\uDE11", "\u270B", "\u270C",
            "\u261D", "\uD83D\uDC4C", "\uD83D\uDC4D", "\uD83D\uDC4E",
            "\uD83D\uDC4F", "\uD83D\uDCAA", "\uD83C\uDF37", "\uD83C\uDF38",
            "\uD83C\uDF39", "\uD83C\uDF3A", "\uD83D\uDC90", "\uD83D\uDC8D",
            "\uD83D\uDC8E", "\u2615\uFE0F", "\uD83C\uDF77", "\uD83C\uDF78",
            "\uD83C\uDF79", "\uD83C\uDF7B", "\uD83C\uDF55", "\uD83C\uDF66",
            "\uD83C\uDF67", "\uD83C\uDF6D", "\uD83C\uDF54", "\uD83C\uDFA6",
            "\uD83C\uDFA2", "\uD83C\uDFAD", "\uD83C\uDFB3", "\uD83C\uDFAE",
            "\uD83C\uDFC0", "\u26BD", "\u26F5", "\u26F2", "\u26FA",
            "\uD83C\uDFA4", "\uD83C\uDF01", "\uD83D\uDC83", "\uD83D\uDC6B",
            "\u274C", "\u2753", "\u2757", "\uD83C\uDD98",
            "\uD83C\uDF03", "\uD83C\uDF06", "\uD83C\uDF07", "\uD83C\uDF20", "\u2600",
            "\u26C5", "\u2601", "\u2614", "\uD83C\uDF81", "\uD83C\uDF82",
            "\uD83C\uDF84", "\uD83C\uDF89", "\uD83C\uDF93", "\uD83C\uDFA8",
            "\uD83C\uDFC6", "\uD83D\uDC53", "\uD83D\uDC57", "\uD83D\uDC5B",
            "\uD83D\uDC5F", "\uD83D\uDC60", "\uD83D\uDC85", "\uD83D\uDC8B", "\uD83D\uDCB0",
            "\uD83D\uDCBB", "\uD83D\uDCBC", "\uD83D\uDCDA", "\uD83D\uDCF1", "\uD83D\uDE4F",
            "\uD83D\uDEBF" };

    /**
     * True while the selection action mode is open. The deletion watcher then leaves deletions
     * alone, so deleting a selection removes exactly the selection.
     */
    private boolean inActionMode;

    private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

    /**
     * Maps the literal pattern of each code to its drawable. HashMap order is unspecified, so
     * addSmileSpans settles overlapping matches by span extent, not by table order.
     */
    private static final Map<Pattern, Integer> smilePatterns = new HashMap<>();

    static {
        // Runs once when the class loads, so every instance and the static helpers share the
        // compiled patterns.
        for (int i = 0; i < smileResIds.length; i++) {
            addSmilePattern(smilePatterns, smileCodes[i], smileResIds[i]);
        }
    }

    public SmileEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    private static void addSmilePattern(
            Map<Pattern, Integer> patternResMap, String regex, int resource) {
        // Pattern.quote makes the code match as plain text, so no character in it acts as regex
        // syntax.
        patternResMap.put(Pattern.compile(Pattern.quote(regex)), resource);
    }

    /**
     * Lays an ImageSpan over each match of each code, in place, and returns whether any span was
     * set. Existing ImageSpans lying wholly inside a match are replaced, while an existing span
     * reaching outside the match blocks the new one.
     */
    public static boolean addSmileSpans(Context context, Spannable spannable) {
        boolean modified = false;

        for (Map.Entry<Pattern, Integer> entry : smilePatterns.entrySet()) {
            Matcher matcher = entry.getKey().matcher(spannable);
            // Rerunning over text that already has spans removes and re-sets each of them, so the
            // result still reports a modification.
            while (matcher.find()) {
                boolean set = true;
                for (ImageSpan span : spannable.getSpans(
                        matcher.start(), matcher.end(), ImageSpan.class)) {
                    // Example: with a span already over chars 3..5 (end exclusive), a match over
                    // 3..4 is skipped because the span reaches past 4, while a match over 2..5
                    // removes that span and takes its place.
                    if (spannable.getSpanStart(span) >= matcher.start()
                            && spannable.getSpanEnd(span) <= matcher.end()) {
                        spannable.removeSpan(span);
                    } else {
                        set = false;
                        break;
                    }
                }
                if (set) {
                    modified = true;
                    Drawable drawable = ContextCompat.getDrawable(context, entry.getValue());

                    float density = BaseActivity.getScreenDensity(context);
                    // Converts 22dp to pixels: at density 3.0 the image is 66 by 66 px.
                    int drawableSize = (int) (density * 22);
                    drawable.setBounds(0, 0, drawableSize, drawableSize);

                    // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the code out of the
                    // span.
                    spannable.setSpan(
                            new ImageSpan(drawable),
                            matcher.start(),
                            matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return modified;
    }

    /**
     * Returns the spanned text even when no code matched, because the result of addSmileSpans is
     * ignored.
     */
    public static Spannable buildSmileText(Context context, CharSequence text) {
        Spannable spannable = spannableFactory.newSpannable(text);
        SmileEditText.addSmileSpans(context, spannable);
        return spannable;
    }

    /**
     * Registers two hooks: an action mode callback that only tracks inActionMode, and a text
     * watcher that handles deletions.
     */
    private void initListeners() {
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // Returning true lets the selection mode and its default menu appear.
                inActionMode = true;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                // Returning false leaves each menu action to the default handling, so paste still
                // reaches onTextContextMenuItem.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                inActionMode = false;
            }
        });

        // Both callbacks detach this watcher while they call setText, so their own edits do not
        // re-enter it, and reattach it when done.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(
                    CharSequence charSequence, int start, int before, int count) {
                // On deletion, remove a whole one- or two-char smile before the cursor.
                if (count < before && !inActionMode) {
                    removeTextChangedListener(this);
                    // Runs before the pending deletion is applied, so charSequence still holds the
                    // chars about to be deleted.
                    int cursor = getSelectionEnd();
                    int removeStart = -1;
                    if (cursor > 0) {
                        // Takes the last char before the cursor, plus a two-char ending when at
                        // least two chars precede the cursor.
                        String removeCharacter = charSequence.subSequence(cursor - 1, cursor).toString();
                        String removeDoubleCharacter = null;
                        if (cursor > 1) {
                            removeDoubleCharacter = charSequence.subSequence(cursor - 2, cursor).toString();
                        }
                        // For each code the one-char ending is tested before the two-char one, and
                        // the first code in table order that matches decides how much is removed.
                        for (String code : smileCodes) {
                            if (code.equals(removeCharacter)) {
                                removeStart = cursor - 1;
                                break;
                            }
                            if (removeDoubleCharacter != null &&
                                    code.equals(removeDoubleCharacter)) {
                                removeStart = cursor - 2;
                                break;
                            }
                        }
                        if (removeStart != -1) {
                            // Example: cursor 6, and the last two chars equal a code, so
                            // removeStart is 4; the new text keeps chars 0..3 and the cursor goes
                            // to 4. A plain builder carries no spans, so the remaining codes lose
                            // their images here.
                            setText(new StringBuilder(charSequence).replace(
                                    removeStart,
                                    cursor,
                                    ""));
                            setSelection(removeStart);
                        }
                    }
                    addTextChangedListener(this);
                }
            }

            @Override
            public void onTextChanged(
                    CharSequence charSequence, int start, int before, int count) {
                // After any net deletion the whole text is re-spanned, so the spans stay aligned
                // with the codes left in it.
                if (count < before) {
                    removeTextChangedListener(this);
                    // refreshSmiles goes through setText, which moves the cursor, so the end of
                    // the selection is saved and put back.
                    int cursor = getSelectionEnd();
                    refreshSmiles();
                    setSelection(cursor);
                    addTextChangedListener(this);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Returns a fixed entry of smileCodes by position, so reordering that table changes the
     * result.
     */
    public static String getLikeSmile() {
        return smileCodes[12];
    }

    private void refreshSmiles() {
        // Replaces the whole content with a re-spanned copy; setText resets the selection, so
        // callers place the cursor afterwards.
        setText(buildSmileText(getContext(), getText()));
    }

    /**
     * Ties a picker grid to a field: the grid position indexes smileCodes, so the grid must use an
     * adapter in the same order, such as SmileAdapter.
     */
    public static void bindSmilePicker(
            final GridView smilePicker, final SmileEditText editText, final Context context) {
        smilePicker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> adapterView, View view, int i, long l) {
                int selectionEnd = editText.getSelectionEnd();
                String selectedItem = smileCodes[i];
                // insert edits the field's Editable in place at the selection start, which the
                // watcher sees as an insertion and ignores; the result is then re-spanned and set
                // back.
                editText.setText(buildSmileText(context, editText.getText().insert(
                        editText.getSelectionStart(),
                        selectedItem)));
                // Example: selectionEnd 4 plus a two-char code gives 6, clamped to the text
                // length.
                int target = selectionEnd + selectedItem.length();
                if (target > editText.getText().length()) {
                    target = editText.getText().length();
                }
                editText.setSelection(target);
            }
        });
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The default action runs first, so the pasted text is already in place when it is
        // re-spanned.
        boolean consumed = super.onTextContextMenuItem(id);
        switch (id) {
            case android.R.id.paste:
                refreshSmiles();
                // After a paste the cursor goes to the end of the whole text, not to the end of
                // the pasted part.
                setSelection(getText().length());
                break;
        }
        return consumed;
    }

    /**
     * Grid adapter showing every drawable in smileResIds; position i pairs with smileCodes[i] in
     * bindSmilePicker.
     */
    public static class SmileAdapter extends BaseAdapter {
        private Context context;

        public SmileAdapter(Context context) {
            this.context = context;
        }

        /**
         * Returns a drawable resource id, which getView hands to Picasso.
         */
        @Override
        public Integer getItem(int i) {
            return smileResIds[i];
        }

        @Override
        public long getItemId(int i) {
            // Every id is 0, so positions, not ids, identify items.
            return 0;
        }

        @Override
        public int getCount() {
            return smileResIds.length;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ImageView item = (ImageView) convertView;
            if (item == null) {
                float density = BaseActivity.getScreenDensity(context);
                // New cells are 42dp square with 7dp padding; at density 2.0 that is 84 px with 14
                // px padding. Recycled cells keep their earlier size.
                int imageSize = (int) (42 * density);
                int padding = (int) (7 * density);
                item = new ImageView(context);
                item.setLayoutParams(new AbsListView.LayoutParams(imageSize, imageSize));
                item.setScaleType(ImageView.ScaleType.CENTER_CROP);
                item.setPadding(padding, padding, padding, padding);
            }

            Picasso picasso = Picasso.with(context);
            // Cancelling first stops a slower load meant for the cell's earlier position from
            // landing after this one.
            picasso.cancelRequest(item);
            picasso.load(getItem(i)).into(item);

            return item;
        }
    }
}
