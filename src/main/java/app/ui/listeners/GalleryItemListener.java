/*
 * Positions are read from the holder when the gesture happens.
 */
package app.ui.listeners;

/**
 * Taps and long presses on a gallery grid item, by adapter position.
 */
public interface GalleryItemListener {
    void selectItem(int position);

    void onItemLongPress(int position);
}
