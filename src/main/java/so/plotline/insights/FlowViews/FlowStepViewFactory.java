/*
 * Turns a StepLayout tree into Android views by recursion. buildFlowView starts at the flow's root
 * layout under the plugin's modal theme, and buildStepView switches on each node's type: a
 * CONTAINER becomes a LinearLayout inside a MaterialCardView holding its built children, and
 * IMAGE, SHAPEABLEIMAGE, BUTTON and TEXT become leaf views. The static helpers map gravity and
 * orientation strings, convert dp values with PositionScaler, and apply margins, padding and text
 * styles. Clicks on buttons and on the root's close button are reported to the FlowActionListener
 * with the flow's id.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.textview.MaterialTextView;
import com.squareup.picasso.Picasso;

import java.util.List;

import so.plotline.insights.Helpers.FontLoader;
import so.plotline.insights.Helpers.StringUtils;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.StepStyles;
import so.plotline.insights.R;
import so.plotline.insights.ViewLocator;

public class FlowStepViewFactory {
    /**
     * Every view below is created from this themed context, and flow.layout is passed as the root,
     * which is how buildStepView later recognises the root container.
     */
    public static View buildFlowView(Context context, Flow flow, ViewLocator.FlowActionListener flowActionListener) {
        return buildStepView(new ContextThemeWrapper(context, R.style.plotline_modal), flow.layout, flow, flowActionListener);
    }

    /**
     * Returns null for an unrecognised type. A container returns null as soon as any child does,
     * so one unknown node anywhere in the tree makes the whole result null.
     */
    public static View buildStepView(Context context, StepLayout layout, Flow flow, ViewLocator.FlowActionListener flowActionListener) {
        StepStyles styles = layout.styles;
        switch (layout.type) {
            case "CONTAINER": {
                MaterialCardView containerCard = new MaterialCardView(context);
                LinearLayout containerLayout = new LinearLayout(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, layout.weight);
                // The card wraps the inner LinearLayout; MATCH_PARENT on the layout is copied to
                // the card so the card can actually fill its parent, and the weight goes on the
                // card's params, as the card is what a parent container lays out.
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, layout.weight);
                // Layout params must be attached before applySize, which writes into
                // view.getLayoutParams() and would fail if none were set; the leaf cases follow
                // the same order.
                containerLayout.setLayoutParams(layoutParams);
                containerLayout.setOrientation(toOrientation(layout.orientation));
                containerLayout.setGravity(toGravity(layout.gravity));
                // Children are built with the same context, flow and listener and are added in
                // list order.
                for (StepLayout child : layout.children) {
                    View childView = buildStepView(context, child, flow, flowActionListener);
                    if (childView == null) {
                        return null;
                    }
                    containerLayout.addView(childView);
                }

                // applySize stores fixed dp sizes only on the inner layout; the checks below copy
                // just MATCH_PARENT to the card, so with a fixed size the card stays WRAP_CONTENT
                // around the sized layout.
                applySize(containerLayout, layout.width, layout.height);
                if (layout.width == FrameLayout.LayoutParams.MATCH_PARENT) {
                    cardParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                }

                if (layout.height == FrameLayout.LayoutParams.MATCH_PARENT) {
                    cardParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                }

                // The background colour goes on the inner layout, not the card, whose own fill is
                // made transparent below; Color.parseColor throws on a string it cannot parse.
                if (StringUtils.isNotEmpty(styles.backgroundColor)) {
                    containerLayout.setBackgroundColor(Color.parseColor(styles.backgroundColor));
                }

                containerCard.setLayoutParams(cardParams);
                int fillColor = context.getResources().getColor(android.R.color.transparent);
                containerCard.setCardBackgroundColor(fillColor);
                // Margins are written into the card's params, since the card is the child of the
                // parent, while padding is set on the inner layout.
                applyMarginsAndPadding(containerLayout, cardParams, layout);
                containerCard.addView(containerLayout);

                if (styles.cornerRadius != null) {
                    containerCard.setRadius(PositionScaler.dpToPx(styles.cornerRadius));
                }

                if (styles.borderWidth != null) {
                    int strokeWidth = (int) PositionScaler.dpToPx(styles.borderWidth);
                    containerCard.setStrokeWidth(strokeWidth);
                }

                if (StringUtils.isNotEmpty(styles.borderColor)) {
                    containerCard.setStrokeColor(Color.parseColor(styles.borderColor));
                }

                // A zero elevation removes the card's shadow; this is only set on API 21 and
                // above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) containerCard.setCardElevation(0);

                // A reference comparison with flow.layout, so only the root container gets the
                // close button and nested containers never do.
                if (flow != null && flow.showCloseButton && flow.layout == layout) {
                    ImageView closeButton = new ImageView(context);
                    closeButton.setImageResource(R.drawable.plotline_ic_close);
                    // When a colour is given, the tinted drawable replaces the plain icon set just
                    // above.
                    if (StringUtils.isNotEmpty(flow.closeButtonColor)) {
                        int tintColor = Color.parseColor(flow.closeButtonColor);
                        Drawable drawable = StringUtils.getTintedDrawable(context, R.drawable.plotline_ic_close, tintColor);
                        closeButton.setImageDrawable(drawable);
                    }
                    closeButton.setAdjustViewBounds(true);
                    closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
                    MaterialCardView closeButtonContainer = new MaterialCardView(context);
                    //Setup the button container
                    closeButtonContainer.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    closeButtonContainer.setRadius(360);
                    // The container's side is closeButtonSize plus twice closeButtonPadding, with
                    // the padding applied inside as content padding; e.g. size 20 and padding 6
                    // give a 32 dp square with a 20 dp icon.
                    FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams((int) PositionScaler.dpToPx(flow.closeButtonSize + flow.closeButtonPadding * 2), (int) PositionScaler.dpToPx(flow.closeButtonSize + flow.closeButtonPadding * 2));
                    closeButtonContainer.setContentPadding((int) PositionScaler.dpToPx(flow.closeButtonPadding), (int) PositionScaler.dpToPx(flow.closeButtonPadding), (int) PositionScaler.dpToPx(flow.closeButtonPadding), (int) PositionScaler.dpToPx(flow.closeButtonPadding));
                    // Only horizontal gravity is given, so inside the card's frame the button sits
                    // in the top end corner. It is added after the content layout, so it is drawn
                    // above it.
                    closeParams.gravity = Gravity.END;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        closeButtonContainer.setElevation(0);
                    }
                    closeButtonContainer.setLayoutParams(closeParams);
                    closeButtonContainer.addView(closeButton);
                    closeButtonContainer.setOnClickListener(v -> {
                        if (flowActionListener != null) {
                            // Closing reports just the flow id, with no action type, target, name
                            // or data.
                            flowActionListener.onAction(flow.id, null, null, null, null, true);
                        }
                    });
                    containerCard.addView(closeButtonContainer);
                }

                return containerCard;
            }
            case "IMAGE": {
                ImageView imageView = new ImageView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, layout.weight);
                // For leaves the gravity goes on the layout params and positions the view in its
                // parent, whereas a container uses it to place its own children.
                layoutParams.gravity = toGravity(layout.gravity);
                imageView.setLayoutParams(layoutParams);
                applyMarginsAndPadding(imageView, layoutParams, layout);
                applySize(imageView, layout.width, layout.height);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                if (StringUtils.isNotEmpty(styles.backgroundColor)) {
                    imageView.setBackgroundColor(Color.parseColor(styles.backgroundColor));
                }
                // Picasso loads layout.content in the background, so the view is returned before
                // the image arrives.
                Picasso.get().load(layout.content).into(imageView);

                return imageView;
            }
            case "SHAPEABLEIMAGE": {
                ShapeableImageView imageView = new ShapeableImageView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, layout.weight);
                layoutParams.gravity = toGravity(layout.gravity);
                imageView.setLayoutParams(layoutParams);
                applyMarginsAndPadding(imageView, layoutParams, layout);
                applySize(imageView, layout.width, layout.height);
                if (styles.cornerRadius != null) {
                    ShapeAppearanceModel shapeAppearanceModel = imageView.getShapeAppearanceModel();
                    float cornerRadius = PositionScaler.dpToPx(styles.cornerRadius);
                    // withCornerSize returns a new model with every corner set to the size, so it
                    // must be set back on the view to take effect.
                    shapeAppearanceModel = shapeAppearanceModel.withCornerSize(cornerRadius);
                    imageView.setShapeAppearanceModel(shapeAppearanceModel);
                }

                if (StringUtils.isNotEmpty(styles.backgroundColor)) {
                    imageView.setBackgroundColor(Color.parseColor(styles.backgroundColor));
                }

                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                Picasso.get().load(layout.content).into(imageView);

                return imageView;
            }
            case "BUTTON": {
                MaterialTextView textView = new MaterialTextView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, layout.weight);
                textView.setLayoutParams(layoutParams);
                applySize(textView, layout.width, layout.height);
                applyTextStyles(context, layout, styles, textView);
                // Padding is applied after applyTextStyles so it is set after any background
                // drawable, because setting a background can change a view's padding.
                applyMarginsAndPadding(textView, layoutParams, layout);
                //Set Action
                if (layout.action != null) {
                    // Both branches make the button clickable. Action fields are read when the
                    // click happens, and a button without an action reports the same empty action
                    // as the close button.
                    textView.setOnClickListener(v -> {
                        if (flowActionListener != null) {
                            flowActionListener.onAction(flow.id, layout.action.type, layout.action.target, layout.action.name, layout.action.data, true);
                        }
                    });
                } else {
                    textView.setOnClickListener(v -> {
                        if (flowActionListener != null) {
                            flowActionListener.onAction(flow.id, null, null, null, null, true);
                        }
                    });
                }
                return textView;
            }
            case "TEXT": {
                // Built like BUTTON but without a click listener.
                MaterialTextView textView = new MaterialTextView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, layout.weight);
                textView.setLayoutParams(layoutParams);
                applySize(textView, layout.width, layout.height);
                applyTextStyles(context, layout, styles, textView);
                applyMarginsAndPadding(textView, layoutParams, layout);

                return textView;
            }
        }

        return null;
    }

    /**
     * Matches exact upper-case names; any other string gives NO_GRAVITY, and a null string throws
     * a NullPointerException from the switch.
     */
    public static int toGravity(String grav) {
        switch (grav) {
            case "TOP":
                return Gravity.TOP;

            case "CENTER":
                return Gravity.CENTER;

            case "BOTTOM":
                return Gravity.BOTTOM;

            case "START":
                return Gravity.START;

            case "END":
                return Gravity.END;
            default:
                return Gravity.NO_GRAVITY;
        }

    }

    /**
     * Any value other than "HORIZONTAL" falls back to VERTICAL; null throws as in toGravity.
     */
    public static int toOrientation(String orientation) {
        switch (orientation) {
            case "VERTICAL":
                return LinearLayout.VERTICAL;
            case "HORIZONTAL":
                return LinearLayout.HORIZONTAL;
            default:
                return LinearLayout.VERTICAL;
        }
    }

    /**
     * Both arrays are ordered top, right, bottom, left and need at least four entries; e.g.
     * margins {8, 0, 4, 16} give left 16, top 8, right 0 and bottom 4 dp, each converted to px and
     * truncated to int.
     */
    public static void applyMarginsAndPadding(View view, ViewGroup.MarginLayoutParams layoutParams, StepLayout layout) {
        layoutParams.setMargins((int) PositionScaler.dpToPx(layout.margins[3]), (int) PositionScaler.dpToPx(layout.margins[0]), (int) PositionScaler.dpToPx(layout.margins[1]), (int) PositionScaler.dpToPx(layout.margins[2]));
        view.setPadding((int) PositionScaler.dpToPx(layout.padding[3]), (int) PositionScaler.dpToPx(layout.padding[0]), (int) PositionScaler.dpToPx(layout.padding[1]), (int) PositionScaler.dpToPx(layout.padding[2]));
    }

    /**
     * Positive values are dp and are converted to px, and MATCH_PARENT (-1) passes through
     * unchanged. Zero and other negatives such as WRAP_CONTENT leave the params as they were
     * built, which is WRAP_CONTENT in every case above.
     */
    public static void applySize(View view, int width, int height) {
        if (width > 0) {
            view.getLayoutParams().width = (int) PositionScaler.dpToPx(width);
        }
        if (height > 0) {
            view.getLayoutParams().height = (int) PositionScaler.dpToPx(height);
        }

        if (width == LinearLayout.LayoutParams.MATCH_PARENT) {
            view.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        if (height == LinearLayout.LayoutParams.MATCH_PARENT) {
            view.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
        }

    }

    public static void applyTextStyles(Context context, StepLayout layout, StepStyles styles, MaterialTextView textView) {
        // The rounded background is set only when colour, border width, corner radius and border
        // colour are all present; if any is missing, text views get no background at all, not even
        // a plain colour.
        if (StringUtils.isNotEmpty(styles.backgroundColor) && styles.borderWidth != null && styles.cornerRadius != null && StringUtils.isNotEmpty(styles.borderColor)) {
            textView.setBackground(StringUtils.getRoundedBackground(context, R.drawable.plotline_corner_radius, styles.cornerRadius, Color.parseColor(styles.backgroundColor), styles.borderWidth, Color.parseColor(styles.borderColor)));
        }
        if (styles.fontSize != null) {
            // Sizes are in sp, so text follows the user's font scale.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, styles.fontSize);
        }
        if (StringUtils.isNotEmpty(styles.textColor)) {
            textView.setTextColor(Color.parseColor(styles.textColor));
        }
        if (styles.letterSpacing != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Letter spacing is in ems and is only applied on API 21 and above.
            textView.setLetterSpacing(styles.letterSpacing);
        }
        // Turns off any all-caps transformation the theme may apply, so the content keeps its own
        // casing.
        textView.setAllCaps(false);
        textView.setGravity(toGravity(layout.gravity));
        // This call also sets the text itself, so text views get their content only through
        // applyTextStyles.
        applyTextDecoration(styles.textDecoration, textView, layout.content);
        // fontFamily must not be null, and an empty name keeps the default typeface. The typeface
        // is applied in the loader's callback, which may come later, and a null font leaves the
        // current one.
        if (!styles.fontFamily.equals("")) {
            FontLoader.loadTypeface(context, styles.fontFamily, styles.textDecoration, font -> {
                if (font != null) {
                    textView.setTypeface(font);
                }
            });
        }
    }

    public static void applyTextDecoration(List<String> decoration, MaterialTextView textView, String text) {
        textView.setText(buildDecoratedText(decoration, text));
    }

    /**
     * The text is passed through Html.fromHtml, so markup in the content is rendered, not shown
     * literally. An empty decoration list adds no tags, and a null list throws.
     */
    public static CharSequence buildDecoratedText(List<String> decoration, String text) {
        StringBuilder startTags = new StringBuilder();
        StringBuilder endTags = new StringBuilder();
        for (int i = 0; i < decoration.size(); i++) {
            if (decoration.contains("BOLD")) {
                startTags.append("<b>");
                endTags.append("</b>");
            }
            if (decoration.contains("ITALIC")) {
                startTags.append("<i>");
                endTags.append("</i>");
            }
            if (decoration.contains("UNDERLINE")) {
                startTags.append("<u>");
                endTags.append("</u>");
            }
            if (decoration.contains("STRIKETHROUGH")) {
                startTags.append("<s>");
                endTags.append("</s>");
            }
        }
        return Html.fromHtml(startTags + text + endTags);
    }
}
