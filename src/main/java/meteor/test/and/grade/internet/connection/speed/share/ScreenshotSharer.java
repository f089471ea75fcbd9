package meteor.test.and.grade.internet.connection.speed.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;

/**
 * Builds the picture of a test result that is shared: snapshots of its circles and of its app
 * rows, stacked on a white card as wide as the shown result, written as a PNG to the cache folder
 * "images" that the FileProvider serves.
 */
public final class ScreenshotSharer {
    public final Context context;
    /**
     * The size of the shown result when the sharer was made; 0 while it is not laid out.
     */
    public final int savedWidth;
    public final int savedHeight;
    public final LinearLayout shareLayout;
    public final ImageView resultImage;
    public final ImageView appsImage;

    public ScreenshotSharer(View shareContainer) {
        context = shareContainer.getContext();
        savedWidth = shareContainer.getWidth();
        savedHeight = shareContainer.getHeight();

        shareLayout = new LinearLayout(context);
        shareLayout.setOrientation(LinearLayout.VERTICAL);
        shareLayout.setBackgroundColor(Color.WHITE);
        resultImage = addImage(shareLayout);
        appsImage = addImage(shareLayout);
    }

    private static ImageView addImage(LinearLayout parent) {
        ImageView image = new ImageView(parent.getContext());
        image.setAdjustViewBounds(true);
        parent.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return image;
    }

    /**
     * Shows a snapshot of the view as it is drawn now; a view that is not laid out leaves the
     * image empty.
     */
    public static void renderViewInto(View source, ImageView target) {
        if (source.getWidth() == 0 || source.getHeight() == 0) {
            target.setImageDrawable(null);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        source.draw(new Canvas(bitmap));
        target.setImageBitmap(bitmap);
    }

    /**
     * Lays the view out at the saved width, draws it and writes it to the cache folder "images".
     *
     * @return the PNG file, or null when there is nothing to draw or it cannot be written
     */
    public File captureToFile(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(savedWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = view.getMeasuredHeight();
        if (savedWidth == 0 || height == 0) {
            return null;
        }
        view.layout(0, 0, savedWidth, height);
        Bitmap bitmap = Bitmap.createBitmap(savedWidth, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        File folder = new File(context.getCacheDir(), "images");
        File file = new File(folder, "speed_test_result.png");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            ErrorLogger.logException(e);
            return null;
        }
        return file;
    }
}
