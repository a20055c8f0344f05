package unnamed;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.util.HashMap;
import java.util.Objects;

/**
 * Floating, draggable annotation rail. Taps reach the buttons. Once a move passes the touch slop,
 * the rail takes the gesture and drags itself.
 */
public final class AnnotationToolbar extends LinearLayout {
    public boolean collapsed;
    public float downRawX;
    public float downRawY;
    public float downX;
    public float downY;
    public boolean dragging;
    public final HashMap buttons = new HashMap();
    public final AnnotationController controller;
    public final int touchSlop;

    public AnnotationToolbar(ScoreActivity activity, AnnotationController controller) {
        super(activity);
        this.controller = controller;
        // The slop is the device's scaled threshold, in pixels.
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        setOrientation(VERTICAL);
        setBackground(UiStyle.createRoundedBackground(-251658241, 14.0f));
        setElevation(8.0f * UiStyle.density);
        setPadding(UiStyle.dp(6.0f), UiStyle.dp(4.0f), UiStyle.dp(6.0f), UiStyle.dp(4.0f));
        rebuild();
    }

    /**
     * Buttons are registered by key so rebuild can highlight the active tool. Reusing a key
     * replaces the earlier map entry.
     */
    public final void addButton(LinearLayout container, String key, IconDrawer draw, Runnable onClick) {
        ToolIconView button = new ToolIconView(getContext(), draw);
        button.setContentDescription(key);
        button.setOnClickListener(new RunnableClickListener(2, onClick));
        buttons.put(key, button);
        // Buttons are narrower in landscape, where the tools are split over two rows.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UiStyle.dp(UiStyle.landscapeMode ? 38.0f : 42.0f), UiStyle.dp(42.0f));
        params.leftMargin = UiStyle.dp(2.0f);
        container.addView(button, params);
    }

    /**
     * Rebuilds every view from scratch. It must be called again after collapsed, landscape mode or
     * pen presets change. When collapsed, only the handle remains.
     */
    public final void rebuild() {
        removeAllViews();
        buttons.clear();
        boolean horizontal = UiStyle.landscapeMode;
        LinearLayout main = new LinearLayout(getContext());
        main.setGravity(Gravity.CENTER_VERTICAL);
        // In this mode the tools go to a second row below the pens
        LinearLayout secondary = horizontal ? new LinearLayout(getContext()) : main;
        if (horizontal) {
            secondary.setGravity(Gravity.CENTER_VERTICAL);
        }
        ToolIconView handle = new ToolIconView(getContext(), new ActionItem(2));
        handle.setContentDescription("handle");
        handle.setOnClickListener(new ActionClickListener2(this, 1));
        main.addView(handle, new LinearLayout.LayoutParams(UiStyle.dp(26.0f), UiStyle.dp(42.0f)));
        if (!collapsed) {
            String activeTool = PenPresets.currentToolKey();
            // At most six presets get buttons, keyed pen0 to pen5.
            int presetCount = Math.min(6, PenPresets.presets.size());
            for (int presetIndex = 0; presetIndex < presetCount; presetIndex++) {
                PenStyle preset = (PenStyle) PenPresets.presets.get(presetIndex);
                String key = "pen" + presetIndex;
                // activeTool must be non-null here, since equals is called on it.
                addButton(main, key, new HighlightIcon(preset, activeTool.equals(key)), new DispatchTask2(this, key, preset, 1));
            }
            // In landscape the page buttons sit in the main row; in portrait they come later in
            // the tool group.
            if (horizontal) {
                addButton(main, "pagePrev", new StateAdapter("chevron_left"), new NavigationRunnable(this, 4));
                addButton(main, "pageNext", new StateAdapter("chevron_right"), new NavigationRunnable(this, 5));
            } else {
                addDivider(main);
            }
            // Fails at once on a null controller, before any controller-bound tasks are created.
            Objects.requireNonNull(this.controller);
            addButton(secondary, "eraser", new ActionItem(5), new TaskRunnable2(this.controller, 8));
            addButton(secondary, "width", new ActionItem(6), new NavigationRunnable(this, 6));
            addButton(secondary, "settings", new StateAdapter("e40a"), new NavigationRunnable(this, 0));
            addDivider(secondary);
            addButton(secondary, "text", new ActionItem(3), new TaskRunnable2(this.controller, 4));
            addButton(secondary, "stamp", new StateAdapter("music_note"), new NavigationRunnable(this, 1));
            addDivider(secondary);
            if (!horizontal) {
                addButton(secondary, "pagePrev", new StateAdapter("chevron_left"), new NavigationRunnable(this, 2));
                addButton(secondary, "pageNext", new StateAdapter("chevron_right"), new NavigationRunnable(this, 3));
                addDivider(secondary);
            }
            addButton(secondary, "undo", new StateAdapter("e166"), new TaskRunnable2(this.controller, 5));
            addButton(secondary, "redo", new StateAdapter("e15a"), new TaskRunnable2(this.controller, 6));
            addButton(secondary, "done", new ActionItem(4), new TaskRunnable2(this.controller, 7));
            // Highlighting runs after every button exists. A key with no button, such as a pen
            // past the sixth, highlights nothing.
            ToolIconView active = (ToolIconView) buttons.get(activeTool);
            if (active != null) {
                active.highlighted = true;
            }
        }
        addView(main, new LinearLayout.LayoutParams(-2, -2));
        // A separate second row exists only in landscape when expanded. In portrait, secondary is
        // main and has already been added.
        if (horizontal && !this.collapsed) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.topMargin = UiStyle.dp(2.0f);
            addView(secondary, params);
        }
    }

    public final void addDivider(LinearLayout parent) {
        View divider = new View(getContext());
        divider.setBackgroundColor(1245461571);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.max(1, UiStyle.dp(1.0f)), UiStyle.dp(26.0f));
        params.leftMargin = UiStyle.dp(2.0f);
        parent.addView(divider, params);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent e) {
        // On down, records the start positions and lets the children receive the gesture.
        if (e.getActionMasked() == 0) {
            this.downRawX = e.getRawX();
            this.downRawY = e.getRawY();
            this.downX = getX();
            this.downY = getY();
            this.dragging = false;
            return false;
        } else if (e.getActionMasked() == 2 && !this.dragging && Math.hypot((double) (e.getRawX() - this.downRawX), (double) (e.getRawY() - this.downRawY)) > ((double) this.touchSlop)) {
            this.dragging = true;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        switch (e.getActionMasked()) {
            // A down on the rail itself returns true so the following moves arrive here.
            case 0:
                this.downRawX = e.getRawX();
                this.downRawY = e.getRawY();
                this.downX = getX();
                this.downY = getY();
                this.dragging = false;
                return true;
            case 1:
            case 3:
                if (this.dragging) {
                    // Remember the rail centre as a fraction of the parent size
                    View container = (View) getParent();
                    // The zero-width check keeps the division finite. A centre at 540 in a
                    // 1080-wide parent stores 0.5.
                    if (container != null && container.getWidth() > 0) {
                        UiStyle.prefs.edit().putString("annRailPos", ((getX() + getWidth() / 2.0f) / ((float) container.getWidth())) + "," + ((getY() + getHeight() / 2.0f) / ((float) container.getHeight()))).apply();
                    }
                }
                this.dragging = false;
                return true;
            case 2:
                if (!this.dragging && Math.hypot((double) (e.getRawX() - this.downRawX), (double) (e.getRawY() - this.downRawY)) > ((double) this.touchSlop)) {
                    this.dragging = true;
                }
                // Any popup closes while dragging. The target centre is the start position plus
                // the finger's travel plus half the rail's size.
                if (this.dragging) {
                    this.controller.dismissPopup();
                    this.controller.moveRail((getWidth() / 2.0f) + (e.getRawX() + this.downX - this.downRawX), (getHeight() / 2.0f) + (e.getRawY() + this.downY - this.downRawY), false);
                }
                return true;
            default:
                return true;
        }
    }
}
