/*
 * Feeds a shared byte pixel array to a single ImageConsumer. Adding a consumer sends it the size,
 * the colour model and a complete frame. updatePixels resends a rectangle after the caller has
 * changed the array.
 */
package com.zaldavex.rdp;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

class PixelImageProducer implements ImageProducer {
    int width;
    int height;
    ColorModel colorModel;
    byte[] pixels;
    ImageConsumer consumer;

    PixelImageProducer(int width, int height, ColorModel colorModel, byte[] pixels) {
	this.width = width;
	this.height = height;
	this.colorModel = colorModel;
	this.pixels = pixels;
    }

    public void addConsumer(ImageConsumer consumer) {
	// Re-adding the current consumer does nothing, so it gets no fresh frame.
	if (this.consumer == consumer) {
	    return;
	}

	// Only one consumer is held, so a new one replaces the old one, which gets no further updates.
	if (this.consumer != null) {
	    this.consumer = null;
	}
	this.consumer = consumer;
	this.consumer.setDimensions(this.width, this.height);
	this.consumer.setColorModel(this.colorModel);
	this.consumer.setHints(ImageConsumer.RANDOMPIXELORDER);
	// Offset 0 and a scansize of width mean the rows are stored back to back, width bytes each.
	this.consumer.setPixels(0, 0, this.width, this.height, this.colorModel, this.pixels, 0, this.width);
	this.consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
    }

    public boolean isConsumer(ImageConsumer consumer) {
	return (this.consumer == consumer);
    }

    public void removeConsumer(ImageConsumer consumer) {
	if (this.consumer == consumer) {
	    this.consumer = null;
	}
    }

    /**
     * Same as addConsumer, so the current consumer gets no resend.
     */
    public void startProduction(ImageConsumer consumer) {
	addConsumer(consumer);
    }

    public void requestTopDownLeftRightResend(ImageConsumer consumer) {

    }

    /**
     * The rectangle must lie inside the image. The start offset is y*width+x, so for x=10, y=2 and
     * width 640, reading starts at index 1290. Nothing is sent when no consumer is attached.
     */
    void updatePixels(int x, int y, int w, int h) {
	if (this.consumer != null) {
	    this.consumer.setPixels(x, y, w, h, this.colorModel, this.pixels, y * this.width + x, this.width);
	    this.consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
	}
    }
}
