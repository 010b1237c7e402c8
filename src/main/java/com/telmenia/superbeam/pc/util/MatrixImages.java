package com.telmenia.superbeam.pc.util;

import java.awt.image.BufferedImage;

import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

public final class MatrixImages {

    private MatrixImages() {
    }

    /** The matrix as a black-and-white image, one pixel a module. */
    public static BufferedImage toBufferedImage(BitMatrix matrix) {
        return MatrixToImageWriter.toBufferedImage(matrix);
    }
}
