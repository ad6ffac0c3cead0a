/*
 * Encodes text as a Data Matrix barcode. encode validates its input, reads optional shape and size
 * hints, runs ZXing's high-level encoder, picks a symbol size, appends ECC200 error correction and
 * places the codewords. buildMatrix then surrounds each data region with its edge patterns.
 * Finally, scaleMatrix enlarges the result by a whole-number factor and centres it in the
 * requested size.
 */
package datamatrix;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.util.Map;

import com.google.zxing.qrcode.encoder.ByteMatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

/**
 * This object renders a Data Matrix code as a BitMatrix.
 */
public final class DataMatrixWriter implements Writer {

  /**
   * k is the largest whole factor that fits both sides. Example: a 10x10 symbol in 25x30 gives k =
   * min(2, 3) = 2, so a 20x20 image is offset by 2 columns and 5 rows. If the request is smaller
   * than the symbol on either side, k becomes 1 and the output is exactly the symbol size with no
   * margin.
   */
  private static BitMatrix scaleMatrix(ByteMatrix mat, int w, int h) {
    int srcw = mat.getWidth();
    int srch = mat.getHeight();
    int whitemax = Math.max(w, srcw);
    int hhitemax = Math.max(h, srch);
    int k = Math.min(whitemax / srcw, hhitemax / srch);
    int whiteskip = (whitemax - (srcw * k)) / 2;
    int hhiteskip = (hhitemax - (srch * k)) / 2;

    BitMatrix out;
    if ((srch > h) || (srcw > w)) {
      out = new BitMatrix(srcw, srch);
      whiteskip = 0;
      hhiteskip = 0;
    } else {
      out = new BitMatrix(w, h);
    }
    out.clear();
    for (int y = 0, z = hhiteskip; y < srch; ++y, z += k) {
      for (int x = 0, a = whiteskip; x < srcw; ++x, a += k) {
        if (mat.get(x, y) == 1) {
          // Each dark module becomes a k by k block; light modules stay clear.
          out.setRegion(a, z, k, k);
        }
      }
    }
    return out;
  }

  /**
   * Walks the data bits row by row and inserts the edge modules around each region, so matrixX and
   * matrixY run ahead of x and y. Example with region width 8: data column 0 lands at matrix
   * column 1 after the solid left edge. Data column 7 lands at column 8, followed by the
   * alternating right edge at column 9.
   */
  private static BitMatrix buildMatrix(DefaultPlacement codewordMatrix, SymbolInfo symbolInfo,
                                      int w, int h) {
    int symbolWidth = symbolInfo.getSymbolDataWidth();
    int symbolHeight = symbolInfo.getSymbolDataHeight();

    ByteMatrix matrix = new ByteMatrix(symbolInfo.getSymbolWidth(), symbolInfo.getSymbolHeight());

    int matrixY = 0;

    for (int y = 0; y < symbolHeight; y++) {
      // Fill the top edge with alternate 0 / 1
      int matrixX;
      // The top edge starts with a dark module in column 0 and alternates from there.
      if ((y % symbolInfo.matrixHeight) == 0) {
        matrixX = 0;
        for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
          matrix.set(matrixX, matrixY, (x % 2) == 0);
          matrixX++;
        }
        matrixY++;
      }
      matrixX = 0;
      for (int x = 0; x < symbolWidth; x++) {
        // Fill the left edge with full 1
        if ((x % symbolInfo.matrixWidth) == 0) {
          matrix.set(matrixX, matrixY, true);
          matrixX++;
        }
        matrix.set(matrixX, matrixY, codewordMatrix.getBit(x, y));
        matrixX++;
        // Fill the right edge with alternate 0 / 1
        if ((x % symbolInfo.matrixWidth) == (symbolInfo.matrixWidth - 1)) {
          // The right edge is dark on even data rows and light on odd ones.
          matrix.set(matrixX, matrixY, (y % 2) == 0);
          matrixX++;
        }
      }
      matrixY++;
      // Fill the bottom edge with full 1
      if ((y % symbolInfo.matrixHeight) == (symbolInfo.matrixHeight - 1)) {
        matrixX = 0;
        for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
          matrix.set(matrixX, matrixY, true);
          matrixX++;
        }
        matrixY++;
      }
    }

    // Convert byte array to bit matrix
    return scaleMatrix(matrix, w, h);
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
    return encode(contents, format, width, height, null);
  }

  @Override
  public BitMatrix encode(String contents,
                          BarcodeFormat format,
                          int width,
                          int height,
                          Map<EncodeHintType,?> hints) {

    // Checks run in this order, so empty contents are reported before a wrong format. A width or
    // height of zero is allowed and yields the symbol at its native size.
    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }

    if (format != BarcodeFormat.DATA_MATRIX) {
      throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
    }

    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Requested dimensions can't be negative: " + width + 'x' + height);
    }

    // Try to get force shape & min / max size
    SymbolShapeHint shape = SymbolShapeHint.FORCE_NONE;
    Dimension minSize = null;
    Dimension maxSize = null;
    if (hints != null) {
      // Hint values are cast directly, so a hint of the wrong type throws ClassCastException.
      // Absent hints leave no shape preference and no size bounds.
      SymbolShapeHint requestedShape = (SymbolShapeHint) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
      if (requestedShape != null) {
        shape = requestedShape;
      }
      Dimension requestedMinSize = (Dimension) hints.get(EncodeHintType.MIN_SIZE);
      if (requestedMinSize != null) {
        minSize = requestedMinSize;
      }
      Dimension requestedMaxSize = (Dimension) hints.get(EncodeHintType.MAX_SIZE);
      if (requestedMaxSize != null) {
        maxSize = requestedMaxSize;
      }
    }

    //1. step: Data encodation
    String encoded = HighLevelEncoder.encodeHighLevel(contents, shape, minSize, maxSize);

    // The size is chosen from the encoded codeword count within the shape and size bounds. Passing
    // true makes the lookup throw instead of returning null when nothing fits.
    SymbolInfo symbolInfo = SymbolInfo.lookup(encoded.length(), shape, minSize, maxSize, true);

    //2. step: Codeword encoding
    String codewords = ErrorCorrection.encodeECC200(encoded, symbolInfo);

    //3. step: Module placement in Matrix
    DefaultPlacement matrix = new DefaultPlacement(codewords, symbolInfo.getSymbolDataWidth(), symbolInfo.getSymbolDataHeight());
    matrix.place();

    //4. step: low-level encoding
    return buildMatrix(matrix, symbolInfo, width, height);
  }

}
