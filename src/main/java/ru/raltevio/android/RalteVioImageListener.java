package ru.raltevio.android;

/**
 * Callback pair that reports whether an image load succeeded or failed.
 */
interface RalteVioImageListener {
    void onImageLoaded();

    void onImageLoadingFailed();
}
