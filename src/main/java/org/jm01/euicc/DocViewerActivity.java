/*
 * Shows a bundled Markdown help document as a scrolling native screen and can jump to one of its
 * sections. open() builds the launching intent with a normalized document id and an optional
 * anchor. onCreate() sanitizes the id, loads the first asset file found through a locale fallback,
 * and parses it with parseMarkdown() into a flat list of MarkdownBlock values. It then turns each
 * block into views, with formatInline() adding bold, code and link spans inside the text. Each
 * level-two heading opens a card that collects every following block until the next level-two
 * heading, and the card whose anchor matches the request is highlighted and scrolled to once
 * layout has run.
 */
package org.jm01.euicc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ActionRunnable2;
import unnamed.BlockType;
import unnamed.FinishClickListener;
import unnamed.LocaleStrings;
import unnamed.MarkdownBlock;
import unnamed.SimCatUtils;
import unnamed.SparkleBackgroundView;
import unnamed.UrlSpan;

/**
 * Keeps no state beyond what onCreate() builds locally, so every render starts from the intent
 * extras and a re-created activity simply parses the document again.
 */
public final class DocViewerActivity extends Activity {
    public static final String EXTRA_DOC_ID = "doc_id";
    public static final String EXTRA_ANCHOR = "anchor";

    /**
     * Matches the text after "## " when it starts with a braced id; for example "{apn-setup}
     * Configure APN" gives group 1 "apn-setup" and group 2 "Configure APN". Ids allow only
     * letters, digits, underscore and hyphen.
     */
    private static final Pattern H2_ANCHOR = Pattern.compile("^\\{([A-Za-z0-9_-]+)\\}\\s*(.*)$");
    /**
     * Matches a trimmed line such as "12. Restart the modem", capturing the marker "12." with its
     * dot and the item text "Restart the modem". Whitespace must follow the dot, so "3.5 GHz"
     * stays paragraph text.
     */
    private static final Pattern NUMBERED_ITEM = Pattern.compile("^(\\d+\\.)\\s+(.*)$");

    /**
     * A null context does nothing and a blank id becomes "calling". The anchor is trimmed and
     * lower-cased so it matches the keys onCreate() stores; for example docId " apn " and anchor "
     * Setup " send "apn" and "setup".
     */
    public static void open(Context context, String docId, String anchor) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, DocViewerActivity.class);
        intent.putExtra(EXTRA_DOC_ID, docId == null || docId.trim().isEmpty() ? "calling" : docId.trim());
        if (anchor != null && !anchor.trim().isEmpty()) {
            intent.putExtra(EXTRA_ANCHOR, anchor.trim().toLowerCase(Locale.ROOT));
        }
        // Starting an activity from a non-activity context, such as an application or service,
        // requires a new task, so the flag is added only in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleStrings strings = new LocaleStrings(this);
        // Intents not built by open() can reach this activity too, so the id is sanitized again
        // here before it is used to build an asset path.
        String docId = sanitizeDocId(getIntent().getStringExtra(EXTRA_DOC_ID));
        String anchor = getIntent().getStringExtra(EXTRA_ANCHOR);
        // Normalized again because an intent from elsewhere may carry a mixed-case or padded
        // anchor, and the map lookup at the end relies on lower case.
        if (anchor != null) {
            anchor = anchor.trim().toLowerCase(Locale.ROOT);
        }

        // loadDocument() never returns null, so parsing and rendering always have text to work on.
        String markdown = loadDocument(docId, strings.localeCode);
        List<MarkdownBlock> blocks = parseMarkdown(markdown);
        // The first non-empty H1 becomes the toolbar title; without one, the localized doc-link
        // string is used.
        String title = extractDocTitle(blocks, strings.text("failure.docLink"));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Forced left-to-right so the card and list layout stays the same whatever the system's
        // layout direction.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        View toolbar = SimCatUtils.createToolbar(this, title, new FinishClickListener(this, 0), null);
        toolbar.setPadding(dp(16), dp(10), dp(16), dp(10));
        toolbar.setBackgroundColor(0xB80A1020);
        // The values -1 and -2 are MATCH_PARENT and WRAP_CONTENT, here and in every layout
        // parameter below.
        root.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));

        View toolbarDivider = new View(this);
        toolbarDivider.setBackground(SimCatUtils.createDivider());
        root.addView(toolbarDivider, new LinearLayout.LayoutParams(-1, dp(1)));

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dp(16), dp(14), dp(16), dp(36));
        scrollView.addView(contentLayout, new LinearLayout.LayoutParams(-1, -2));
        // A height of 0 with weight 1 lets the scroll view take all the space left under the
        // toolbar and its divider.
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1f));

        // State for this render: titleRendered limits the large heading to the first H1,
        // currentSectionCard receives the non-H2 blocks once a section has started, and
        // anchorViews maps lower-cased anchors to their cards for the final scroll.
        boolean titleRendered = false;
        LinearLayout currentSectionCard = null;
        Map<String, View> anchorViews = new HashMap<>();

        for (MarkdownBlock block : blocks) {
            // Only the first H1 gets title styling. Any later H1 block falls through to the
            // switch's default branch and renders as a paragraph.
            if (block.type == BlockType.H1 && !titleRendered) {
                titleRendered = true;
                TextView heading = new TextView(this);
                heading.setText(formatInline(block.text));
                heading.setTextSize(23);
                heading.setTextColor(0xFFF8FAFC);
                heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                heading.setPadding(dp(2), dp(4), dp(2), dp(6));
                contentLayout.addView(heading, new LinearLayout.LayoutParams(-1, -2));
                continue;
            }

            if (block.type == BlockType.H2) {
                // Matching ignores case on both sides. If two headings share an anchor, both are
                // highlighted, but the map keeps only the later card, so the scroll lands on that
                // one.
                boolean highlighted = anchor != null
                        && !anchor.isEmpty()
                        && anchor.equalsIgnoreCase(block.anchor);
                // The card is appended to contentLayout right away and replaces the previous card
                // as the destination for every block up to the next H2.
                currentSectionCard = createSectionCard(contentLayout, highlighted);
                if (block.anchor != null && !block.anchor.isEmpty()) {
                    anchorViews.put(block.anchor.toLowerCase(Locale.ROOT), currentSectionCard);
                }

                LinearLayout headingRow = new LinearLayout(this);
                headingRow.setOrientation(LinearLayout.HORIZONTAL);
                headingRow.setGravity(Gravity.CENTER_VERTICAL);

                View accent = new View(this);
                GradientDrawable accentDrawable = new GradientDrawable();
                accentDrawable.setCornerRadius(dp(2));
                accentDrawable.setColor(highlighted ? 0xFFF59E0B : 0xFF3B82F6);
                accent.setBackground(accentDrawable);
                LinearLayout.LayoutParams accentParams = new LinearLayout.LayoutParams(dp(4), dp(20));
                accentParams.rightMargin = dp(10);
                headingRow.addView(accent, accentParams);

                TextView heading = new TextView(this);
                heading.setText(formatInline(block.text));
                heading.setTextSize(17);
                heading.setTextColor(highlighted ? 0xFFF59E0B : 0xFFF8FAFC);
                heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                headingRow.addView(heading, new LinearLayout.LayoutParams(0, -2, 1f));
                currentSectionCard.addView(headingRow, new LinearLayout.LayoutParams(-1, -2));
                // The hint chip appears below the heading row only for the requested section. Its
                // background is replaced after createChipView() so it becomes a rounded, stroked
                // pill.
                if (highlighted) {
                    TextView hint = SimCatUtils.createChipView(
                            this,
                            0xFFF59E0B,
                            0x26F59E0B,
                            "★ " + strings.text("failure.docLink")
                    );
                    GradientDrawable hintBg = new GradientDrawable();
                    // A radius far larger than the chip's height rounds its ends fully. Math.max
                    // keeps the stroke at least one pixel wide on low-density screens.
                    hintBg.setCornerRadius(dp(999));
                    hintBg.setColor(0x28F59E0B);
                    hintBg.setStroke(Math.max(1, dp(1)), 0x88F59E0B);
                    hint.setBackground(hintBg);
                    hint.setTextColor(0xFFF59E0B);
                    LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-2, -2);
                    hintParams.topMargin = dp(8);
                    currentSectionCard.addView(hint, hintParams);
                }
                continue;
            }

            // Dividers inside a section are dropped, where the card edge already separates
            // content. Only dividers before the first H2 draw a line.
            if (block.type == BlockType.DIVIDER) {
                if (currentSectionCard != null) {
                    continue;
                }
                View divider = new View(this);
                divider.setBackground(SimCatUtils.createDivider());
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dp(1));
                dividerParams.topMargin = dp(10);
                dividerParams.bottomMargin = dp(6);
                contentLayout.addView(divider, dividerParams);
                continue;
            }

            // Before any H2, blocks go straight into contentLayout; after one, they go into the
            // latest card.
            ViewGroup target = currentSectionCard != null ? currentSectionCard : contentLayout;
            switch (block.type) {
                case H3:
                    TextView subheading = new TextView(this);
                    subheading.setText(formatInline(block.text));
                    subheading.setTextSize(15);
                    subheading.setTextColor(0xFF38BDF8);
                    subheading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    subheading.setPadding(0, dp(10), 0, dp(4));
                    target.addView(subheading, new LinearLayout.LayoutParams(-1, -2));
                    break;
                case BULLET:
                case NUMBERED:
                    LinearLayout row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.TOP);
                    // Nested items (indent level 1) are pushed 18dp to the right and get a hollow
                    // bullet and a muted color. Numbered items show their captured marker text,
                    // such as "2.", instead of a bullet.
                    row.setPadding(block.indent > 0 ? dp(18) : dp(2), dp(5), 0, dp(3));
                    TextView marker = new TextView(this);
                    marker.setText(block.type == BlockType.BULLET
                            ? (block.indent > 0 ? "◦" : "•")
                            : block.marker);
                    marker.setTextSize(14);
                    marker.setTextColor(block.indent > 0 ? 0xFF9FB0C9 : 0xFF38BDF8);
                    marker.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    LinearLayout.LayoutParams markerParams = new LinearLayout.LayoutParams(-2, -2);
                    markerParams.rightMargin = dp(8);
                    row.addView(marker, markerParams);
                    // Zero width with weight 1 lets the item text wrap in the space left beside
                    // the marker instead of pushing past the screen edge.
                    TextView item = styledBodyText(formatInline(block.text), 14, 0xFFF8FAFC);
                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, -2, 1f);
                    row.addView(item, itemParams);
                    target.addView(row, new LinearLayout.LayoutParams(-1, -2));
                    break;
                case QUOTE:
                    LinearLayout quoteRow = new LinearLayout(this);
                    quoteRow.setOrientation(LinearLayout.HORIZONTAL);
                    quoteRow.setPadding(dp(12), dp(8), dp(12), dp(8));
                    GradientDrawable quoteBg = new GradientDrawable();
                    quoteBg.setCornerRadius(dp(10));
                    quoteBg.setColor(0x1838BDF8);
                    quoteBg.setStroke(Math.max(1, dp(1)), 0x4438BDF8);
                    quoteRow.setBackground(quoteBg);
                    TextView quote = styledBodyText(formatInline(block.text), 13, 0xFF9FB0C9);
                    quoteRow.addView(quote, new LinearLayout.LayoutParams(-1, -2));
                    LinearLayout.LayoutParams quoteParams = new LinearLayout.LayoutParams(-1, -2);
                    quoteParams.topMargin = dp(8);
                    target.addView(quoteRow, quoteParams);
                    break;
                case CODE:
                    TextView code = new TextView(this);
                    // Code text is set as-is without formatInline(), so asterisks, backticks and
                    // brackets inside a fence show literally.
                    code.setText(block.text);
                    code.setTextSize(12);
                    code.setTextColor(0xFF38BDF8);
                    code.setTypeface(Typeface.MONOSPACE);
                    code.setPadding(dp(12), dp(10), dp(12), dp(10));
                    code.setBackground(SimCatUtils.createFocusSelector(this));
                    code.setTextIsSelectable(true);
                    LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(-1, -2);
                    codeParams.topMargin = dp(8);
                    target.addView(code, codeParams);
                    break;
                case PARAGRAPH:
                default:
                    TextView paragraph = styledBodyText(
                            formatInline(block.text),
                            14,
                            currentSectionCard == null ? 0xFF9FB0C9 : 0xFFF8FAFC
                    );
                    paragraph.setPadding(0, dp(6), 0, dp(4));
                    target.addView(paragraph, new LinearLayout.LayoutParams(-1, -2));
                    break;
            }
        }

        setContentView(SparkleBackgroundView.wrapWithBackground(this, root));

        // Both anchor and the map keys are lower-cased, so a plain lookup is enough. An anchor
        // with no matching heading leaves the view at the top.
        if (anchor != null && anchorViews.containsKey(anchor)) {
            View target = anchorViews.get(anchor);
            // The scroll is posted instead of run here because view positions are known only after
            // layout, and getTop() would still return 0 at this point.
            scrollView.post(new ActionRunnable2(this, target, scrollView, 0));
        }
    }

    /**
     * The view argument is ignored; this only finishes the activity.
     */
    private void closeScreen(View target) {
        finish();
    }

    /**
     * Builds one section card, appends it to parent with a 12dp top margin, and returns it for the
     * caller to fill. A highlighted card gets its own gradient with a 2dp stroke; others get the
     * shared card background.
     */
    private LinearLayout createSectionCard(LinearLayout parent, boolean highlighted) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        if (highlighted) {
            GradientDrawable bg = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFF1F1D18, 0xFF161925}
            );
            bg.setCornerRadius(dp(18));
            bg.setStroke(dp(2), 0xFFF59E0B);
            card.setBackground(bg);
        } else {
            card.setBackground(SimCatUtils.createCardBackground(this, 20, false));
        }
        card.setPadding(dp(16), dp(15), dp(16), dp(15));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(12);
        parent.addView(card, params);
        return card;
    }

    /**
     * The card's getTop() is its offset inside contentLayout, the scroll view's only child, so it
     * is also the scroll position. Subtracting 12dp leaves a gap above the card, and the result is
     * clamped at 0; for example, a top of 600px with dp(12) = 36px scrolls to 564.
     */
    private void scrollToAnchor(View target, ScrollView scrollView) {
        if (target == null) {
            return;
        }
        scrollView.smoothScrollTo(0, Math.max(0, target.getTop() - dp(12)));
    }

    /**
     * Shared setup for body, list and quote text. LinkMovementMethod is what makes the UrlSpan
     * links from formatInline() respond to taps, and the text stays selectable for copying.
     */
    private TextView styledBodyText(CharSequence text, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setLineSpacing(dp(4), 1.05f);
        view.setTextDirection(View.TEXT_DIRECTION_LTR);
        view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setLinksClickable(true);
        view.setTextIsSelectable(true);
        return view;
    }

    /**
     * Removes every character outside letters, digits, underscore and hyphen, so the id cannot add
     * slashes or dots to the asset path. For example, "../apn.md" becomes "apnmd", and "!!"
     * becomes the default "calling".
     */
    private String sanitizeDocId(String docId) {
        if (docId == null || docId.isEmpty()) {
            return "calling";
        }
        String sanitized = docId.replaceAll("[^A-Za-z0-9_-]", "");
        return sanitized.isEmpty() ? "calling" : sanitized;
    }

    /**
     * Tries asset paths in order and returns the first one that opens. For example, locale
     * "zh-Hant" with id "apn" tries docs/zh-Hant/apn.md, docs/zh-Hans/apn.md, docs/en/apn.md,
     * docs/zh-Hans/apn.md again, then the "calling" document in English and in Simplified Chinese.
     */
    private String loadDocument(String docId, String localeCode) {
        ArrayList<String> candidates = new ArrayList<>();
        if (localeCode != null && !localeCode.isEmpty()) {
            candidates.add("docs/" + localeCode + "/" + docId + ".md");
            if (localeCode.startsWith("zh")) {
                candidates.add("docs/zh-Hans/" + docId + ".md");
            }
        }
        candidates.add("docs/en/" + docId + ".md");
        candidates.add("docs/zh-Hans/" + docId + ".md");
        candidates.add("docs/en/calling.md");
        candidates.add("docs/zh-Hans/calling.md");

        for (String path : candidates) {
            // A missing or unreadable file throws and the exception is swallowed, so the loop
            // moves on to the next candidate; try-with-resources closes the stream either way.
            try (InputStream stream = getAssets().open(path)) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
                return output.toString(StandardCharsets.UTF_8.name());
            } catch (Exception ignored) {
            }
        }
        // Returned only when no candidate opens. It still parses to an H1 and a paragraph, so the
        // screen always has a title and a body.
        return "# Troubleshooting\n\nDocumentation unavailable.";
    }

    private static String extractDocTitle(List<MarkdownBlock> blocks, String fallback) {
        for (MarkdownBlock block : blocks) {
            if (block.type == BlockType.H1 && block.text != null && !block.text.isEmpty()) {
                return block.text;
            }
        }
        return fallback;
    }

    /**
     * Makes a single pass over the lines with two buffers. Lines inside a ``` fence collect
     * verbatim in codeBuffer. Consecutive plain lines join with spaces in paragraphBuffer until a
     * blank line or any other block type flushes them, so "a\nb" yields one paragraph "a b".
     */
    private static List<MarkdownBlock> parseMarkdown(String markdown) {
        ArrayList<MarkdownBlock> blocks = new ArrayList<>();
        // Windows line endings are converted first so a stray carriage return does not stay at the
        // end of each line.
        String normalized = markdown.replace("\r\n", "\n");
        String[] rawLines = normalized.split("\n", -1);
        boolean inCodeFence = false;
        StringBuilder codeBuffer = new StringBuilder();
        StringBuilder paragraphBuffer = new StringBuilder();

        for (String line : rawLines) {
            String trimmed = line.trim();
            // Any text after the backticks, such as a language name, is discarded. The same kind
            // of line both opens and closes a fence.
            if (trimmed.startsWith("```")) {
                flushParagraph(blocks, paragraphBuffer);
                if (inCodeFence) {
                    blocks.add(new MarkdownBlock(BlockType.CODE, codeBuffer.toString().trim(), null, null, 0));
                    codeBuffer.setLength(0);
                    inCodeFence = false;
                } else {
                    inCodeFence = true;
                }
                continue;
            }
            if (inCodeFence) {
                if (codeBuffer.length() > 0) {
                    codeBuffer.append('\n');
                }
                // Code lines keep their original indentation. Only the whole block is trimmed on
                // close, which also strips the leading spaces of its first line.
                codeBuffer.append(line);
                continue;
            }
            if (trimmed.isEmpty()) {
                flushParagraph(blocks, paragraphBuffer);
                continue;
            }
            // Only an exact "---" or "***" line is a divider; longer runs such as "-----" become
            // paragraph text.
            if ("---".equals(trimmed) || "***".equals(trimmed)) {
                flushParagraph(blocks, paragraphBuffer);
                blocks.add(new MarkdownBlock(BlockType.DIVIDER, "", null, null, 0));
                continue;
            }
            if (trimmed.startsWith("### ")) {
                flushParagraph(blocks, paragraphBuffer);
                blocks.add(new MarkdownBlock(BlockType.H3, trimmed.substring(4).trim(), null, null, 0));
                continue;
            }
            if (trimmed.startsWith("## ")) {
                flushParagraph(blocks, paragraphBuffer);
                String headingContent = trimmed.substring(3).trim();
                String anchor = null;
                Matcher anchorMatcher = H2_ANCHOR.matcher(headingContent);
                if (anchorMatcher.matches()) {
                    anchor = anchorMatcher.group(1);
                    headingContent = anchorMatcher.group(2).trim();
                }
                blocks.add(new MarkdownBlock(BlockType.H2, headingContent, anchor, null, 0));
                continue;
            }
            if (trimmed.startsWith("# ")) {
                flushParagraph(blocks, paragraphBuffer);
                blocks.add(new MarkdownBlock(BlockType.H1, trimmed.substring(2).trim(), null, null, 0));
                continue;
            }
            if (trimmed.startsWith("> ")) {
                flushParagraph(blocks, paragraphBuffer);
                blocks.add(new MarkdownBlock(BlockType.QUOTE, trimmed.substring(2).trim(), null, null, 0));
                continue;
            }

            // Only leading spaces on the untrimmed line are counted, so tabs give 0. Two or more
            // spaces map to nesting level 1; for example, "  - sub" and "      - deep" both become
            // level 1.
            int indent = 0;
            while (indent < line.length() && line.charAt(indent) == ' ') {
                indent++;
            }
            // A marker must be followed by a space, so "-5 dBm" or "*note*" fall through to
            // paragraph text.
            if (trimmed.startsWith("- ") || trimmed.startsWith("* ")) {
                flushParagraph(blocks, paragraphBuffer);
                blocks.add(new MarkdownBlock(BlockType.BULLET, trimmed.substring(2).trim(), null, null, indent >= 2 ? 1 : 0));
                continue;
            }
            Matcher numberedMatcher = NUMBERED_ITEM.matcher(trimmed);
            if (numberedMatcher.matches()) {
                flushParagraph(blocks, paragraphBuffer);
                blocks.add(new MarkdownBlock(
                        BlockType.NUMBERED,
                        numberedMatcher.group(2).trim(),
                        null,
                        numberedMatcher.group(1),
                        indent >= 2 ? 1 : 0
                ));
                continue;
            }

            if (paragraphBuffer.length() > 0) {
                paragraphBuffer.append(' ');
            }
            paragraphBuffer.append(trimmed);
        }

        flushParagraph(blocks, paragraphBuffer);
        // An unclosed fence at the end of the input still emits the code collected so far instead
        // of losing it.
        if (inCodeFence && codeBuffer.length() > 0) {
            blocks.add(new MarkdownBlock(BlockType.CODE, codeBuffer.toString().trim(), null, null, 0));
        }
        return blocks;
    }

    /**
     * Emits the joined paragraph, if any, and clears the buffer so the next paragraph starts
     * empty. It is called before every non-paragraph block so block order matches the source.
     */
    private static void flushParagraph(List<MarkdownBlock> blocks, StringBuilder paragraphBuffer) {
        if (paragraphBuffer.length() == 0) {
            return;
        }
        blocks.add(new MarkdownBlock(BlockType.PARAGRAPH, paragraphBuffer.toString(), null, null, 0));
        paragraphBuffer.setLength(0);
    }

    /**
     * Scans left to right, copying plain characters one at a time and turning complete, non-empty
     * markup runs into spans. Text inside a run is copied raw, so markup nested inside bold or a
     * link label is not parsed.
     */
    private CharSequence formatInline(String source) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int index = 0;
        while (index < source.length()) {
            if (source.startsWith("**", index)) {
                int end = source.indexOf("**", index + 2);
                // This check rejects both an unclosed "**" (indexOf gives -1) and an empty "****";
                // both fall through and are copied as literal asterisks.
                if (end > index + 2) {
                    int start = builder.length();
                    builder.append(source.substring(index + 2, end));
                    builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = end + 2;
                    continue;
                }
            }
            if (source.charAt(index) == '`') {
                int end = source.indexOf('`', index + 1);
                // The same rule applies to inline code: a lone backtick or an empty pair is copied
                // literally.
                if (end > index + 1) {
                    int start = builder.length();
                    builder.append(source.substring(index + 1, end));
                    builder.setSpan(new TypefaceSpan("monospace"), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(0xFF38BDF8), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new BackgroundColorSpan(0x2838BDF8), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = end + 1;
                    continue;
                }
            }
            if (source.charAt(index) == '[') {
                int closeBracket = source.indexOf(']', index + 1);
                if (closeBracket > index + 1
                        && closeBracket + 1 < source.length()
                        && source.charAt(closeBracket + 1) == '(') {
                    int closeParen = source.indexOf(')', closeBracket + 2);
                    if (closeParen > closeBracket + 2) {
                        String label = source.substring(index + 1, closeBracket);
                        String url = source.substring(closeBracket + 2, closeParen).trim();
                        int start = builder.length();
                        builder.append(label);
                        builder.setSpan(new ForegroundColorSpan(0xFF38BDF8), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Only https targets become tappable; any other target leaves a colored
                        // label that does nothing when tapped.
                        if (url.startsWith("https://")) {
                            builder.setSpan(new UrlSpan(this, url), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        index = closeParen + 1;
                        continue;
                    }
                }
            }
            builder.append(source.charAt(index));
            index++;
        }
        return builder;
    }

    /**
     * Converts density-independent pixels to pixels for this activity; used for all padding,
     * margins, strokes and radii here.
     */
    private int dp(int value) {
        return SimCatUtils.activityDpToPx(this, value);
    }

    // Entry point for the toolbar's back click listener.
    public static void handleBackClick(DocViewerActivity activity, View view) {
        activity.closeScreen(view);
    }

    // Entry point for the posted runnable that scrolls to the requested anchor.
    public static void runScrollToAnchor(DocViewerActivity activity, View view, ScrollView scrollView) {
        activity.scrollToAnchor(view, scrollView);
    }
}
