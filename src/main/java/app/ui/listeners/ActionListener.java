/*
 * Four no-argument callbacks, each acting on the implementer's current selection.
 */
package app.ui.listeners;

/**
 * What the selection bar's items ask of the screen that owns the selection.
 */
public interface ActionListener {
    void showPdfOptions();

    void shareSelected();

    void cancelSelection();

    void deleteSelected();
}
