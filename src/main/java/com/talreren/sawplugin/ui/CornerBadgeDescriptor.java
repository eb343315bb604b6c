/*
 * Builds an image by drawing a base picture at the origin and then up to four overlay images
 * pinned to its corners. The canvas size is whatever Point was passed in. JFace's
 * CompositeImageDescriptor asks for that size through getSize and then calls drawCompositeImage,
 * which places each overlay by measuring it against the canvas.
 */
package com.talreren.sawplugin.ui;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

public final class CornerBadgeDescriptor extends CompositeImageDescriptor {
	static final int WIDTH = 22;
	static final int HEIGHT = 16;

	private final ImageData baseImage;
	private final ImageDescriptor[] cornerImages;
	private final Point size;

	// Corner overlays are ordered top-left, top-right, bottom-right, bottom-left.
	@Override
	protected void drawCompositeImage(int width, int height) {
		// A null base image is replaced by the framework's DEFAULT_IMAGE_DATA, so the overlays
		// always have a background.
		ImageData bg = baseImage;

		if (bg == null)
			bg = DEFAULT_IMAGE_DATA;

		drawImage(bg, 0, 0);

		// With no array, only the base is drawn. A shorter array draws only the corners it covers,
		// and a null entry is skipped by the corner method.
		if (cornerImages == null)
			return;

		if (cornerImages.length > 0) {
			drawTopLeft(cornerImages[0]);
		}

		if (cornerImages.length > 1) {
			drawTopRight(cornerImages[1]);
		}

		if (cornerImages.length > 2) {
			drawBottomRight(cornerImages[2]);
		}

		if (cornerImages.length > 3) {
			drawBottomLeft(cornerImages[3]);
		}
	}

	protected void drawBottomLeft(ImageDescriptor image) {
		if (image == null)
			return;

		ImageData data = image.getImageData();
		// The overlay's bottom edge meets the canvas bottom. On a 22 by 16 canvas, an overlay 8
		// high is drawn at y = 8.
		drawImage(data, 0, getSize().y - data.height);
	}

	protected void drawBottomRight(ImageDescriptor image) {
		if (image == null)
			return;

		ImageData data = image.getImageData();
		// On a 22 by 16 canvas, an 8 by 8 overlay starts at (14, 8).
		drawImage(data, getSize().x - data.width, getSize().y - data.height);
	}

	protected void drawTopLeft(ImageDescriptor image) {
		if (image == null)
			return;

		drawImage(image.getImageData(), 0, 0);
	}

	protected void drawTopRight(ImageDescriptor image) {
		if (image == null)
			return;

		ImageData data = image.getImageData();
		drawImage(data, getSize().x - data.width, 0);
	}

	/**
	 * The array is stored as given, so changes made to it later show up in later draws.
	 */
	public CornerBadgeDescriptor(ImageData baseImage, ImageDescriptor[] cornerImages, Point size) {
		this.baseImage = baseImage;
		this.cornerImages = cornerImages;
		this.size = size;
	}

	@Override
	protected Point getSize() {
		return size;
	}
}
