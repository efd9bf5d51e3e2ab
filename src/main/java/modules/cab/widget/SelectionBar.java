/*
 * Drives a contextual Toolbar shown inside the attacher view. Resource ids and the title are held
 * in fields, and start applies them to the Toolbar, creating the Toolbar on the first call. The
 * Callback decides visibility: onCabCreated when the bar starts, onCabFinished when finish is
 * called from the close icon or a caller. The active flag mirrors visibility, and
 * saveState/restoreState carry the fields through a Bundle so a recreated activity can start the
 * bar again.
 */
package modules.cab.widget;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

/**
 * The contextual action bar: a Toolbar placed in the attacher view, with a close icon, a title
 * and a menu whose clicks go to the Callback. finish() hides it unless onCabFinished says no.
 */
public class SelectionBar {

    /**
     * A true return from onCabCreated shows the bar, and a true return from onCabFinished hides
     * it; onCabItemClicked's result becomes the menu click's handled flag.
     */
    public interface Callback {
        boolean onCabCreated(SelectionBar cab, Menu menu);

        boolean onCabItemClicked(MenuItem item);

        boolean onCabFinished(SelectionBar cab);
    }

    private final AppCompatActivity activity;
    private final int attacherId;
    private Toolbar toolbar;
    /**
     * Zero means unset: start skips applying any of these that are 0.
     */
    private int menuRes, backgroundColorRes, closeDrawableRes;
    private CharSequence title;
    private Callback callback;
    /**
     * Follows visibility and is saved as cab_active, which restoreState checks.
     */
    private boolean active;

    public SelectionBar(AppCompatActivity activity, int attacherId) {
        this.activity = activity;
        this.attacherId = attacherId;
    }

    /** The bar saved by saveState, started again, or null when none was active. */
    public static SelectionBar restoreState(Bundle bundle, AppCompatActivity activity, Callback callback) {
        // A null bundle or an inactive saved bar gives null, and the caller builds a new bar
        // itself.
        if (bundle == null || !bundle.getBoolean("cab_active", false)) {
            return null;
        }
        SelectionBar cab = new SelectionBar(activity, bundle.getInt("cab_attacher"));
        cab.setMenu(bundle.getInt("cab_menu"));
        cab.setBackgroundColorRes(bundle.getInt("cab_background"));
        cab.setCloseDrawableRes(bundle.getInt("cab_close"));
        // The title is applied after start, because by then the Toolbar exists and setTitle
        // updates it directly.
        cab.start(callback);
        cab.setTitle(bundle.getCharSequence("cab_title"));
        return cab;
    }

    public void saveState(Bundle bundle) {
        bundle.putBoolean("cab_active", active);
        bundle.putInt("cab_attacher", attacherId);
        bundle.putInt("cab_menu", menuRes);
        bundle.putInt("cab_background", backgroundColorRes);
        bundle.putInt("cab_close", closeDrawableRes);
        bundle.putCharSequence("cab_title", title);
    }

    public SelectionBar setMenu(int menuRes) {
        this.menuRes = menuRes;
        return this;
    }

    public SelectionBar setBackgroundColorRes(int colorRes) {
        this.backgroundColorRes = colorRes;
        return this;
    }

    public SelectionBar setCloseDrawableRes(int drawableRes) {
        this.closeDrawableRes = drawableRes;
        return this;
    }

    public SelectionBar setTitleRes(int titleRes, Object... args) {
        // The args fill the placeholders of the string resource, as Context.getString does with
        // format arguments.
        return setTitle(activity.getString(titleRes, args));
    }

    private SelectionBar setTitle(CharSequence title) {
        this.title = title;
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
        return this;
    }

    /**
     * start may be called again. The click listeners are attached only when the Toolbar is first
     * found, and they read this.callback, so a later start's callback takes over; the menu,
     * colour, icon and title are re-applied on every call.
     */
    public SelectionBar start(Callback callback) {
        this.callback = callback;
        if (toolbar == null) {
            // One Toolbar per attacher, shared by the bars started in it.
            ViewGroup attacher = activity.findViewById(attacherId);
            // The attacher's first child, when there is one, must be a Toolbar, or the cast below
            // fails.
            if (attacher.getChildCount() == 0) {
                attacher.addView(new Toolbar(activity), new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            toolbar = (Toolbar) attacher.getChildAt(0);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return SelectionBar.this.callback != null && SelectionBar.this.callback.onCabItemClicked(item);
                }
            });
        }
        // The menu is cleared first so items from a previous start are not duplicated.
        toolbar.getMenu().clear();
        if (menuRes != 0) {
            toolbar.inflateMenu(menuRes);
        }
        if (backgroundColorRes != 0) {
            toolbar.setBackgroundColor(ContextCompat.getColor(activity, backgroundColorRes));
        }
        if (closeDrawableRes != 0) {
            toolbar.setNavigationIcon(closeDrawableRes);
        }
        toolbar.setTitle(title);
        // With no callback the bar is shown; otherwise a false return from onCabCreated leaves it
        // hidden and inactive.
        setVisible(callback == null || callback.onCabCreated(this, toolbar.getMenu()));
        return this;
    }

    public boolean isActive() {
        return active;
    }

    /** Drops the title and the menu items; start() builds them again. */
    public SelectionBar reset() {
        title = null;
        if (toolbar != null) {
            toolbar.setTitle(null);
            toolbar.getMenu().clear();
        }
        return this;
    }

    public void finish() {
        // With no callback, finish always hides the bar; a false return from onCabFinished keeps
        // it visible and active.
        setVisible(!(callback == null || callback.onCabFinished(this)));
    }

    private void setVisible(boolean visible) {
        // active changes even before start has found a Toolbar; the views change only once one
        // exists.
        active = visible;
        if (toolbar != null) {
            toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
            // The attacher is hidden too, so it takes no space while the bar is gone.
            activity.findViewById(attacherId).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
