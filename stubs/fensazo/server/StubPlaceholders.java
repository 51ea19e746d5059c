// Stand-in for the app's content server: the placeholder pictures and PDF pages it serves.
package fensazo.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the app's content server: makes the files its image and PDF URLs answer with, a
 * solid-colour PNG and a one-page PDF, the colour taken from the file's name.
 */
final class StubPlaceholders {

    private StubPlaceholders() {
    }

    /**
     * A colour for the name, the same one every time; never too dark or too light.
     */
    static int colourOf(String name) {
        final int hash = name.hashCode();
        final int red = 64 + ((hash >>> 16) & 0x7f);
        final int green = 64 + ((hash >>> 8) & 0x7f);
        final int blue = 64 + (hash & 0x7f);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * A width x height PNG (8-bit RGB) filled with rgb.
     */
    static byte[] png(int width, int height, int rgb) {
        try {
            final ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(raw)) {
                final byte[] row = new byte[1 + width * 3];
                for (int x = 0; x < width; x++) {
                    row[1 + x * 3] = (byte) (rgb >> 16);
                    row[2 + x * 3] = (byte) (rgb >> 8);
                    row[3 + x * 3] = (byte) rgb;
                }
                for (int y = 0; y < height; y++) {
                    deflater.write(row);
                }
            }

            final ByteArrayOutputStream header = new ByteArrayOutputStream();
            final DataOutputStream headerData = new DataOutputStream(header);
            headerData.writeInt(width);
            headerData.writeInt(height);
            headerData.writeByte(8);
            headerData.writeByte(2);
            headerData.writeByte(0);
            headerData.writeByte(0);
            headerData.writeByte(0);

            final ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        final DataOutputStream dataOut = new DataOutputStream(out);
        final byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        final CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        dataOut.writeInt(data.length);
        dataOut.write(typeBytes);
        dataOut.write(data);
        dataOut.writeInt((int) crc.getValue());
    }

    /**
     * A one-page PDF of width x height points filled with rgb, with text written on it.
     */
    static byte[] pdf(int width, int height, int rgb, String text) {
        final String escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        final String stream = String.format(java.util.Locale.ROOT,
                "%.3f %.3f %.3f rg 0 0 %d %d re f\nBT /F1 18 Tf 0 0 0 rg 20 %d Td (%s) Tj ET\n",
                ((rgb >> 16) & 0xff) / 255.0, ((rgb >> 8) & 0xff) / 255.0, (rgb & 0xff) / 255.0,
                width, height, height - 40, escaped);
        final String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "]"
                        + " /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.getBytes(StandardCharsets.US_ASCII).length + " >>\nstream\n"
                        + stream + "endstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };

        // A comment line pads the file past 1023 bytes, as real pages are: the app stores a page
        // with its first 1023 bytes encrypted (CryptUtils.encodeAES), which needs that many.
        final StringBuilder pdf = new StringBuilder("%PDF-1.4\n%").append(" ".repeat(1024)).append('\n');
        final int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        final int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(java.util.Locale.ROOT, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
