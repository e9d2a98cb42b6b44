package com.valsalia.upload;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Upload writes a chart image and its preview to PNG files and hands them to
 * the subclass, which sends them to a server and returns their URLs.
 */
public abstract class Upload {

    /**
     * The caller's array is kept without copying it; later changes to it show in upload.
     */
    private final RenderedImage[] image;

    /**
     * @param image the full chart at index 0 and its preview at index 1
     */
    public Upload(RenderedImage[] image) {
        this.image = image;
    }

    /**
     * Sends the files to the server.
     *
     * @return the URLs of the full chart and of the preview
     */
    public abstract String[] getUrlFromUpload(File fullChart, File previewChart);

    /**
     * Writes the chart and its preview to temporary PNG files and uploads them.
     *
     * @return the URLs of the full chart and of the preview
     */
    public String[] upload() throws IOException {
        File fullChart = File.createTempFile("chart", ".png");
        File previewChart = File.createTempFile("chart", "_preview.png");
        try {
            ImageIO.write(image[0], "png", fullChart);
            ImageIO.write(image[1], "png", previewChart);
            // Index 0 is the full chart and index 1 the preview. An array shorter than two throws
            // before anything is uploaded.
            return getUrlFromUpload(fullChart, previewChart);
        } finally {
            // The files are deleted once getUrlFromUpload returns or throws, so the subclass must
            // finish reading them within that call.
            fullChart.delete();
            previewChart.delete();
        }
    }
}
