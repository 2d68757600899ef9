/*
 * Defines UI backgrounds as static tokens and suppliers, each pairing a drawable source with a
 * colour from Colors resolved for the caller's ColorContext and the VariantKey's variant. Simple
 * ones use the DrawableTokens helpers to tint the whole drawable or set a GradientDrawable's fill.
 * Ripple and layer resources use a custom tint method that colours only a single layer or the
 * ripple. DrawableSupplier callbacks build drawables in code; four of them combine differently
 * coloured per-state copies of one resource in a StateListDrawable, which shows the first entry
 * whose state set matches.
 */
package app.drawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;

import com.android.launcher3.R;

import kotlin.Unit;

import color.Colors;
import resources.DrawableLoader;
import scheme.ColorContext;
import theme.VariantKey;

public final class ThemeDrawables {
    public static final ThemeDrawables INSTANCE = new ThemeDrawables();

    /**
     * Whole-drawable tint through setTint, so the resource can be any Drawable type.
     */
    public static final FactoryDrawableToken cellLayoutBackground = DrawableTokens.createDrawableToken(new ResourceDrawableToken(R.drawable.bg_celllayout), Colors.cellLayoutColor);

    /**
     * The resource must inflate to a RippleDrawable whose layer 0 is a GradientDrawable;
     * tintClearAllButton colours only that layer.
     */
    public static final FactoryDrawableToken clearAllButtonBackground = DrawableTokens.createToken(new ResourceDrawableToken(R.drawable.bg_overview_clear_all_button),
            (fd, context, colorContext, variantKey) -> tintClearAllButton((RippleDrawable) fd, (Context) context, (ColorContext) colorContext, (VariantKey) variantKey));

    /**
     * Gradient tokens like this one need the resource to be a GradientDrawable, because
     * createGradientToken casts it before calling setColor.
     */
    public static final FactoryDrawableToken widgetsFullSheetBackground = DrawableTokens.createGradientToken(new ResourceDrawableToken(R.drawable.bg_widgets_full_sheet), Colors.sheetColor);

    public static final FactoryDrawableToken widgetsSearchboxBackground = DrawableTokens.createGradientToken(new ResourceDrawableToken(R.drawable.bg_widgets_searchbox), Colors.surfaceColor);

    /**
     * Tinted as a whole with dropTargetColor, the same colour widgetResizeFrame uses.
     */
    public static final FactoryDrawableToken dropTargetBackground = DrawableTokens.createDrawableToken(new ResourceDrawableToken(R.drawable.drop_target_background), Colors.dropTargetColor);

    /**
     * Shares itemPrimaryColor with singleItemPrimaryBackground, so changing that colour affects
     * both.
     */
    public static final FactoryDrawableToken middleItemPrimaryBackground = DrawableTokens.createGradientToken(new ResourceDrawableToken(R.drawable.middle_item_primary), Colors.itemPrimaryColor);

    /**
     * Comes from the platform's borderless selectable-item attribute, so its drawable type depends
     * on the theme; tintSelectableItem recolours it only when it is a RippleDrawable.
     */
    public static final FactoryDrawableToken selectableItemBackground = DrawableTokens.createToken(new AttributeDrawableToken(android.R.attr.selectableItemBackgroundBorderless),
            (fd, context, colorContext, variantKey) -> tintSelectableItem((Drawable) fd, (Context) context, (ColorContext) colorContext, (VariantKey) variantKey));

    public static final FactoryDrawableToken folderBackground = DrawableTokens.createGradientToken(new ResourceDrawableToken(R.drawable.round_rect_folder), Colors.folderColor);

    public static final FactoryDrawableToken roundRectPrimaryBackground = DrawableTokens.createGradientToken(new ResourceDrawableToken(R.drawable.round_rect_primary), Colors.primaryColor);

    /**
     * The resource must be a LayerDrawable with a GradientDrawable at index 0; tintSearchInput
     * fills that layer and leaves the rest as inflated.
     */
    public static final FactoryDrawableToken searchInputBackground = DrawableTokens.createToken(new ResourceDrawableToken(R.drawable.search_input_fg),
            (fd, context, colorContext, variantKey) -> tintSearchInput((LayerDrawable) fd, (Context) context, (ColorContext) colorContext, (VariantKey) variantKey));

    public static final FactoryDrawableToken singleItemPrimaryBackground = DrawableTokens.createGradientToken(new ResourceDrawableToken(R.drawable.single_item_primary), Colors.itemPrimaryColor);

    public static final FactoryDrawableToken taskMenuItemBackground = DrawableTokens.createGradientToken(new ResourceDrawableToken(R.drawable.task_menu_item_bg), Colors.primaryColor);

    public static final FactoryDrawableToken bottomSheetBackground = DrawableTokens.createGradientToken(new ResourceDrawableToken(R.drawable.bg_rounded_corner_bottom_sheet), Colors.surfaceColor);

    /**
     * Built by a supplier callback rather than a single token because it needs two differently
     * tinted copies for the selected and unselected states.
     */
    public static final DrawableSupplier widgetsHeaderBackground = new DrawableSupplier(
            (context, colorContext, variantKey) -> createWidgetsHeaderBackground((Context) context, (ColorContext) colorContext, (VariantKey) variantKey));

    public static final DrawableSupplier widgetsContentBackground = new DrawableSupplier(
            (context, colorContext, variantKey) -> createWidgetsContentBackground((Context) context, (ColorContext) colorContext, (VariantKey) variantKey));

    /**
     * Its fill, widgetsSurfaceColor, is also the selected colour of the widgets header and content
     * backgrounds.
     */
    public static final FactoryDrawableToken widgetsSurfaceBackground = DrawableTokens.createGradientToken(new ResourceDrawableToken(R.drawable.widgets_surface_background), Colors.widgetsSurfaceColor);

    /**
     * Shares dropTargetColor with dropTargetBackground, so changing that colour changes both.
     */
    public static final FactoryDrawableToken widgetResizeFrame = DrawableTokens.createDrawableToken(new ResourceDrawableToken(R.drawable.widget_resize_frame), Colors.dropTargetColor);

    public static final DrawableSupplier allAppsTabsBackground = new DrawableSupplier(
            (context, colorContext, variantKey) -> createAllAppsTabsBackground((Context) context, (ColorContext) colorContext, (VariantKey) variantKey));

    /**
     * A plain rounded GradientDrawable built in code, with no resource file behind it.
     */
    public static final DrawableSupplier allAppsHeaderPill = new DrawableSupplier(
            (context, colorContext, variantKey) -> createAllAppsHeaderPill((Context) context, (ColorContext) colorContext, (VariantKey) variantKey));

    /**
     * Switches on the enabled state rather than the selected state used by the other state-list
     * suppliers.
     */
    public static final DrawableSupplier workAppsToggleBackground = new DrawableSupplier(
            (context, colorContext, variantKey) -> createWorkAppsToggleBackground((Context) context, (ColorContext) colorContext, (VariantKey) variantKey));

    public static final FactoryDrawableToken workCardBackground = DrawableTokens.createGradientToken(new ResourceDrawableToken(R.drawable.work_card), Colors.surfaceColor);

    public static final FactoryDrawableToken widgetCellAddButtonBackground = DrawableTokens.createDrawableToken(new ResourceDrawableToken(R.drawable.widget_cell_add_button_background), Colors.addButtonColor);

    /**
     * Layer 0 of the ripple is cast to GradientDrawable and filled with sheetColor; the ripple
     * colour itself keeps its inflated value.
     */
    public static Unit tintClearAllButton(RippleDrawable fd, Context context, ColorContext colorContext, VariantKey variantKey) {
        ((GradientDrawable) fd.getDrawable(0)).setColor(Colors.sheetColor.resolveColor(context, colorContext, variantKey.getVariant()));
        return Unit.INSTANCE;
    }

    /**
     * A non-ripple drawable from the theme is returned unchanged. ColorStateList.valueOf gives the
     * ripple one colour for every state.
     */
    public static Unit tintSelectableItem(Drawable fd, Context context, ColorContext colorContext, VariantKey variantKey) {
        if (fd instanceof RippleDrawable) {
            ((RippleDrawable) fd).setColor(ColorStateList.valueOf(Colors.rippleColor.resolveColor(context, colorContext, variantKey.getVariant())));
        }
        return Unit.INSTANCE;
    }

    /**
     * Only layer 0 is recoloured, with searchInputColor.
     */
    public static Unit tintSearchInput(LayerDrawable fd, Context context, ColorContext colorContext, VariantKey variantKey) {
        ((GradientDrawable) fd.getDrawable(0)).setColor(Colors.searchInputColor.resolveColor(context, colorContext, variantKey.getVariant()));
        return Unit.INSTANCE;
    }

    /**
     * Creates an unselected copy tinted with surfaceColor and a selected copy tinted with
     * widgetsSurfaceColor; a copy that loads as null stays untinted but is still added.
     */
    public static StateListDrawable createWidgetsHeaderBackground(Context context, ColorContext colorContext, VariantKey variantKey) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Fades in the newly matching copy over 100 ms when the selected state changes.
        stateListDrawable.setEnterFadeDuration(100);
        Drawable normal = DrawableLoader.loadDrawable(context, R.drawable.bg_widgets_header);
        if (normal != null) {
            normal.setTint(Colors.surfaceColor.resolveColor(context, colorContext, variantKey.getVariant()));
        }
        Drawable selected = DrawableLoader.loadDrawable(context, R.drawable.bg_widgets_header);
        if (selected != null) {
            selected.setTint(Colors.widgetsSurfaceColor.resolveColor(context, colorContext, variantKey.getVariant()));
        }
        // The two state sets are mutually exclusive, so exactly one entry matches in any state;
        // for example a selected view matches only the second entry.
        stateListDrawable.addState(new int[]{-android.R.attr.state_selected}, normal);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selected);
        return stateListDrawable;
    }

    /**
     * Same two-state pattern with the content resource: surfaceColor when unselected,
     * widgetsSurfaceColor when selected.
     */
    public static StateListDrawable createWidgetsContentBackground(Context context, ColorContext colorContext, VariantKey variantKey) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.setEnterFadeDuration(100);
        Drawable normal = DrawableLoader.loadDrawable(context, R.drawable.bg_widgets_content);
        if (normal != null) {
            normal.setTint(Colors.surfaceColor.resolveColor(context, colorContext, variantKey.getVariant()));
        }
        Drawable selected = DrawableLoader.loadDrawable(context, R.drawable.bg_widgets_content);
        if (selected != null) {
            selected.setTint(Colors.widgetsSurfaceColor.resolveColor(context, colorContext, variantKey.getVariant()));
        }
        stateListDrawable.addState(new int[]{-android.R.attr.state_selected}, normal);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selected);
        return stateListDrawable;
    }

    /**
     * Same two-state pattern; the selected copy uses selectedTabColor, which sets a selected tab
     * apart from the surfaceColor of unselected ones.
     */
    public static StateListDrawable createAllAppsTabsBackground(Context context, ColorContext colorContext, VariantKey variantKey) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.setEnterFadeDuration(100);
        Drawable normal = DrawableLoader.loadDrawable(context, R.drawable.all_apps_tabs_background);
        if (normal != null) {
            normal.setTint(Colors.surfaceColor.resolveColor(context, colorContext, variantKey.getVariant()));
        }
        Drawable selected = DrawableLoader.loadDrawable(context, R.drawable.all_apps_tabs_background);
        if (selected != null) {
            selected.setTint(Colors.selectedTabColor.resolveColor(context, colorContext, variantKey.getVariant()));
        }
        stateListDrawable.addState(new int[]{-android.R.attr.state_selected}, normal);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selected);
        return stateListDrawable;
    }

    /**
     * getDimension returns the radius already converted to pixels, so the corners scale with
     * screen density.
     */
    public static GradientDrawable createAllAppsHeaderPill(Context context, ColorContext colorContext, VariantKey variantKey) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(context.getResources().getDimension(R.dimen.all_apps_header_pill_corner_radius));
        gradientDrawable.setColor(Colors.headerPillColor.resolveColor(context, colorContext, variantKey.getVariant()));
        return gradientDrawable;
    }

    /**
     * Only the enabled copy is recoloured, through a cast that needs the resource to be a
     * GradientDrawable; the disabled copy keeps its inflated colour.
     */
    public static StateListDrawable createWorkAppsToggleBackground(Context context, ColorContext colorContext, VariantKey variantKey) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        Drawable disabled = DrawableLoader.loadDrawable(context, R.drawable.work_apps_toggle_background_shape);
        Drawable enabled = DrawableLoader.loadDrawable(context, R.drawable.work_apps_toggle_background_shape);
        GradientDrawable gradientDrawable = (GradientDrawable) enabled;
        gradientDrawable.setColor(Colors.selectedTabColor.resolveColor(context, colorContext, variantKey.getVariant()));
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        // The empty state set matches every state, so it must be added after the disabled entry;
        // added first, it would also win when the view is disabled.
        stateListDrawable.addState(new int[0], gradientDrawable);
        return stateListDrawable;
    }
}
