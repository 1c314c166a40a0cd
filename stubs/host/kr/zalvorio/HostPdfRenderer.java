/*
 * Stand-in for the device's PDF renderer (Robolectric has no PdfRenderer). A renderer is not
 * rebuilt: the page count and each page's size come from the PDF's page objects (/Type /Page with
 * its own or an inherited /MediaBox, else US Letter), and a page renders blank.
 */
package kr.zalvorio;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class HostPdfRenderer {
    private static final Pattern OBJECT = Pattern.compile("(?s)\\bobj\\b(.*?)\\bendobj\\b");
    private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-0-9.]+)\\s+([-0-9.]+)\\s+([-0-9.]+)\\s+([-0-9.]+)\\s*\\]");
    @RealObject private PdfRenderer real;
    /** Width and height in points of each page, in file order. */
    private final List<int[]> pages = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        in.getChannel().position(0);
        Channels.newInputStream(in.getChannel()).transferTo(bytes);
        String pdf = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF-")) throw new IOException("not a PDF");
        int[] inherited = {612, 792};
        List<String> pageObjects = new ArrayList<>();
        for (Matcher object = OBJECT.matcher(pdf); object.find();) {
            String body = object.group(1);
            if (body.matches("(?s).*/Type\\s*/Pages\\b.*")) inherited = box(body, inherited);
            else if (body.matches("(?s).*/Type\\s*/Page\\b.*")) pageObjects.add(body);
        }
        for (String body : pageObjects) pages.add(box(body, inherited));
    }

    private static int[] box(String body, int[] fallback) {
        Matcher m = BOX.matcher(body);
        if (!m.find()) return fallback;
        return new int[] {
            Math.round(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1))),
            Math.round(Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)))};
    }

    @Implementation protected int getPageCount() { return pages.size(); }
    @Implementation protected void close() {}

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= pages.size()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implements(PdfRenderer.Page.class)
    public static class HostPage {
        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            size = ((HostPdfRenderer) Shadow.extract(renderer)).pages.get(index);
        }

        @Implementation protected int getWidth() { return size[0]; }
        @Implementation protected int getHeight() { return size[1]; }
        @Implementation protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {}
        @Implementation protected void close() {}
    }
}
