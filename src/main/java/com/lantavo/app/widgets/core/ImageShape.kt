package com.lantavo.app.widgets.core

/**
 * How a widget's image entry is cropped. FIT keeps the whole picture, scaled
 * down to the size limit; CIRCLE and ROUNDED center-crop to a square and mask
 * it in the shape. The crop is rendered into the bitmap once at download time.
 */
enum class ImageShape { FIT, CIRCLE, ROUNDED }
