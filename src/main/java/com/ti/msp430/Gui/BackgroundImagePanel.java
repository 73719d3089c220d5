package com.ti.msp430.Gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Panel with BorderLayout that draws an image, stretched to its size, behind its children.
 */
public class BackgroundImagePanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private transient Image image;

    /**
     * Constructor
     * @param imageUrl background image, or null for none
     */
    public BackgroundImagePanel(URL imageUrl) {
        super(new BorderLayout());
        if (imageUrl != null) {
            ImageIcon icon = new ImageIcon(imageUrl);
            // An image that failed to load is treated as no image.
            if (icon.getImageLoadStatus() == MediaTracker.COMPLETE) {
                image = icon.getImage();
            }
        }
    }

    /**
     * Size of the background image
     * @return the image's width and height, or the panel's preferred size when there is no image
     */
    public Dimension getImagePreferredSize() {
        if (image == null) {
            return getPreferredSize();
        }
        // Only fully loaded images are kept, so the sizes are known here and not -1.
        return new Dimension(image.getWidth(this), image.getHeight(this));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image != null) {
            // The image is stretched to the panel without keeping its aspect ratio. It is drawn
            // before the children, so it stays behind them.
            g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
        }
    }
}
