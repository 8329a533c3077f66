/*
 * Stand-in for the Aviary photo editor, an outside program that is not served: it offers no
 * editing and saves the picture unchanged to the asked output, in the asked format.
 */
package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FeatherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri output = getIntent().getParcelableExtra(AviaryIntent.EXTRA_OUTPUT);
        try {
            InputStream in = getContentResolver().openInputStream(getIntent().getData());
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            File file = new File(output.getPath());
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.valueOf(getIntent().getStringExtra(AviaryIntent.EXTRA_OUTPUT_FORMAT)), 100, out);
            out.close();
            setResult(RESULT_OK, new Intent().setData(output));
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        // Finishes at once from onCreate without showing any screen, whereas the Aviary editor
        // stays open until the user saves or leaves it.
        finish();
    }
}
