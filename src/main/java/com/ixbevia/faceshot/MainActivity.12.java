package com.ixbevia.faceshot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import com.ixbevia.faceshot.Assistent.LayoutAssistent;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.GallerySaver;
import com.ixbevia.faceshot.ModifyData.ModifyMode;
import com.ixbevia.faceshot.ModifyData.ModifyStruct;
import com.ixbevia.faceshot.PrintPageData.ShotPrint;
import com.ixbevia.faceshot.fragments.FragmentEditor;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private boolean ASSISTENT_PAUSED = false;
    
    ModifyStruct mDataModify;

    private FragmentEditor fragment_editor = null;
    private ModifyMode active_mode;

    LayoutAssistent assistent;

    // ---------- shared methods ---------
    public void saveImportedImage(String filename) {
        int enh_color = 0;

        // params holds the file name and a type of 0, which SaveData parses back to an int.
        String[] params = {filename, String.valueOf(enh_color) };
        new SaveData().execute(params);
    }
 
    public void setActivePanel(ModifyMode active_type) {
        active_mode = active_type;

        // Only TRANSFORM_MODE sets up the editor fragment. Other modes are only recorded.
        if (active_type == ModifyMode.TRANSFORM_MODE) {
            //VISTA TRANSFORM
            fragment_editor.disableTouch(false);
            fragment_editor.setTransformData(mDataModify);
        }

    }

    // ______________________________________________________________________________________________
    // Assistent Methods
    public void setPauseAssistent() {
        // The flag stops repeated calls from pausing the assistant and showing its buttons again.
        if (!ASSISTENT_PAUSED) {
            ASSISTENT_PAUSED = true;
            assistent.Pause();
            assistent.setVisibleAnimateButtons(true);
        }
    }

    // ______________________________________________________________________________________________
    // PrintPage - Galery
    void setPrintPageGaleryInterface(PrintPageGalerySaver asyncTask) {
        // parent is set before the listeners, so the task points at this activity.
        asyncTask.link(this);
        asyncTask.setProgressListener(MainActivity.this::_lambda$setPrintPageGaleryInterface$31);
        asyncTask.setFinishListener(MainActivity.this::_lambda$setPrintPageGaleryInterface$32);
    }

    /**
     * A static class keeps no implicit reference to the activity. It reaches the activity only
     * through parent, which link sets.
     */
    private static class PrintPageGalerySaver extends AsyncTask<String, Void, String> {

        MainActivity parent;

        Bitmap IMAGE;
        boolean action_send = false;

        public PrintPageGalerySaver(MainActivity context, Bitmap bitmap) {
            super();
            this.parent = context;
            IMAGE = bitmap;
        }

        public interface OnProgressListener {
            public void Progress();
        }

        OnProgressListener mProgressListener;

        public void setProgressListener(OnProgressListener listener) {
            mProgressListener = listener;
        }
        
        @Override
        protected String doInBackground(String... params) {
            // "0" stands for failure, both here and when saving throws.
            if (IMAGE == null)
                return "0";
            
            // Progress is reported once before any file work, so the listener reacts at once.
            publishProgress();
            
            // params holds the file name, the JPEG quality as an integer string, and "send" to
            // write a plain JPEG. Any other third value saves to the gallery and refreshes it.
            if ( params[2].equals("send")) action_send = true;

            String FILENAME = params[0];
            Constants.DeleteFile(FILENAME);
            
            final int quality = Integer.parseInt(params[1]);
            
            try {
                if (action_send) {
                    GallerySaver.saveBitmapToJpg(IMAGE, FILENAME, quality);
                } else {
                    GallerySaver.saveBitmapToGalery(parent, IMAGE, FILENAME, quality);
                    GallerySaver.Refresh(parent, FILENAME);
                }
            } catch (Exception err) {
                // The result is "0" so the finish listener gets the failure marker instead of a
                // name.
                FILENAME = "0";
            }
            
            return FILENAME;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (mProgressListener != null) {
                mProgressListener.Progress();
            }
        }

        @Override
        protected void onPostExecute(String FILENAME) {
            super.onPostExecute(FILENAME);
            if (mFinishListener != null) {
                mFinishListener.Finish(FILENAME);
            }
        }

        public void link(MainActivity parent) {
            this.parent = parent;
        }

        public interface OnFinishListener {
            public void Finish(String FILENAME);
        }

        OnFinishListener mFinishListener;

        public void setFinishListener(OnFinishListener listener) {
            mFinishListener = listener;
        }
    }

    void setPrintPageInterface(PrintPageSaver asyncTask) {

        asyncTask.link(this);
        asyncTask.setProgressListener(MainActivity.this::_lambda$setPrintPageInterface$37);
        asyncTask.setFinishListener(MainActivity.this::_lambda$setPrintPageInterface$38);
    }

    private static class PrintPageSaver extends AsyncTask<Void, Void, Boolean> {

        MainActivity parent;
        ArrayList<ShotPrint> list_shot;
        String DIR_SHOT;
        int PAGE_WIDTH, PAGE_HEIGHT;
        Bitmap IMAGE_PAGE;
        int BORDER_SHOT, MARGIN_LEFT, MARGIN_TOP, MARGIN_RIGHT, MARGIN_BOTTOM, TYPE_LINE;

        public PrintPageSaver(MainActivity context, ArrayList<ShotPrint> shotList) {
            super();
            this.parent = context;

            DIR_SHOT = Constants.getDirectoryShots(context);

            // The list is copied, but the ShotPrint objects are shared, so name_format is also set
            // on the caller's items. The path is DIR_SHOT + parent_id_format_date.jpeg.
            list_shot = new ArrayList<>();
            for (ShotPrint shot : shotList) {
                String sperador = "_";
                String filename = shot.parent + sperador + shot.id_format + sperador + shot.date;
                shot.name_format = DIR_SHOT + filename + ".jpeg";
                list_shot.add(shot);
            }

            // Pixels per millimetre. All page sizes, margins and borders below are given in mm and
            // rounded to whole pixels.
            float p_mm_to_p = Constants.ConvertPrintPageMMtoPX(1);

            // page of 100 x 150 mm
            PAGE_WIDTH = Math.round(100.0f * p_mm_to_p);
            PAGE_HEIGHT = Math.round(150.0f * p_mm_to_p);
            IMAGE_PAGE = Bitmap.createBitmap(PAGE_WIDTH, PAGE_HEIGHT, Bitmap.Config.ARGB_8888);

            BORDER_SHOT = Math.round(1.0f * p_mm_to_p);

            // Margins are read in mm from preferences and default to 0.
            MARGIN_LEFT = Math.round(Constants.getPreferences(parent, "printpage_left", 0) * p_mm_to_p);
            MARGIN_TOP = Math.round(Constants.getPreferences(parent, "printpage_top", 0) * p_mm_to_p);
            MARGIN_RIGHT = Math.round(Constants.getPreferences(parent, "printpage_right", 0) * p_mm_to_p);
            MARGIN_BOTTOM = Math.round(Constants.getPreferences(parent, "printpage_bottom", 0) * p_mm_to_p);
            TYPE_LINE = Constants.getPreferences(parent, "printpage_marker", 0);
        }

        public interface OnProgressListener {
            public void Progress();
        }

        OnProgressListener mProgressListener;

        public void setProgressListener(OnProgressListener listener) {
            mProgressListener = listener;
        }

        Bitmap image_shot;

        @Override
        protected Boolean doInBackground(Void... params) {

            publishProgress();

            Canvas canvas = new Canvas(IMAGE_PAGE);
            //fill background white
            Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
            p1.setFilterBitmap(true);
            p1.setStyle(Paint.Style.FILL);
            p1.setColor(Color.WHITE);
            canvas.drawRect(new Rect(0, 0, PAGE_WIDTH, PAGE_HEIGHT), p1);
            // The clip reaches one pixel past each margin, so 1 px outlines drawn on a shot edge
            // that lies on a margin are not cut away.
            canvas.clipRect(new Rect(MARGIN_LEFT - 1, MARGIN_TOP - 1, PAGE_WIDTH - MARGIN_RIGHT + 1, PAGE_HEIGHT - MARGIN_BOTTOM + 1));

            Paint line = new Paint();
            line.setPathEffect(null);
            // Black with alpha 80 of 255, a translucent grey.
            line.setColor(Color.argb(80, 0, 0, 0));
            line.setStrokeWidth(1.0f);
            line.setStyle(Paint.Style.STROKE);
            // Dashes 12 px long with 12 px gaps.
            line.setPathEffect(new DashPathEffect(new float[]{12, 12}, 0));

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.0f);

            canvas.drawColor(Color.WHITE);

            Matrix matrix = new Matrix();
            Rect auxRect = new Rect();
            
            boolean ok;
            
            for (ShotPrint shot : list_shot) {
                publishProgress();
                
                ok = false;
                //read image
                if (Constants.ExistsFile(shot.name_format)) {
                    try {
                        image_shot = BitmapFactory.decodeFile(shot.name_format);
                        
                        // If the plain decode yields null, the file goes through
                        // Constants.encryptFile, is decoded again, then goes through the same call
                        // once more, so that call brackets the second decode.
                        if (image_shot == null) {
                            Constants.encryptFile(shot.name_format);
                            image_shot = BitmapFactory.decodeFile(shot.name_format);
                            Constants.encryptFile(shot.name_format);
                        }
                        
                        ok = true;
                    } catch (Exception err) {
                        ok = false;
                    }
                }

                // A shot whose file is missing or cannot be decoded ends the whole task with
                // false, so no page file is written for a partial set.
                if (!ok || image_shot == null) return false;
                
                //apply transforms
                matrix.reset();
                // The matrix is reset for every shot. Whole turns skip the rotation.
                int step0 = shot.angle;
                if ((step0 % 360) != 0) {
                    matrix.postRotate(step0);
                }

                publishProgress();

                // Shot bounds are doubled and offset by the margins, with right and bottom added
                // to left and top as sizes. For example, MARGIN_LEFT 20, left 10, right 50 gives a
                // left of 40 and a right of 20 + 120 = 140.
                auxRect.set(
                        MARGIN_LEFT + shot.bounds.left*2,
                        MARGIN_TOP + shot.bounds.top*2,
                        MARGIN_LEFT + (shot.bounds.left + shot.bounds.right)*2,
                        MARGIN_TOP + (shot.bounds.top + shot.bounds.bottom)*2
                );

                // The white fill is inset 2 px from the cell, so outlines drawn later on the cell
                // edge are not covered by it.
                canvas.drawRect(new Rect(auxRect.left+2, auxRect.top+2, auxRect.right-2, auxRect.bottom-2), p1);
                
                Bitmap mutableBitmap = Bitmap.createBitmap(image_shot, 0, 0, image_shot.getWidth(), image_shot.getHeight(), matrix, true);
                //draw matrix bitmap on clipping rect
                canvas.drawBitmap(mutableBitmap, auxRect.left+BORDER_SHOT, auxRect.top+BORDER_SHOT, p1);

                publishProgress();
                // Cleared after each shot, so onPostExecute recycles only a bitmap still held when
                // the loop stops early.
                image_shot = null;

                // 0 draws no marker, 1 draws a white outline under a dashed one, and 2 draws 3 mm
                // corner marks. Any other value draws nothing.
                switch (TYPE_LINE) {
                    case 0:
                        break;
                    case 1: {
                        paint.setColor(Color.WHITE);
                        canvas.drawRect(auxRect, paint);
                        canvas.drawRect(auxRect, line);
                    }
                    break;
                    case 2: {
                        paint.setColor(Color.argb(80, 0, 0, 0));

                        // Corner mark length is 3 mm in pixels.
                        int len = Math.round(Constants.ConvertPrintPageMMtoPX(3));
                        Path path = new Path();

                        //topleft
                        path.moveTo(auxRect.left, auxRect.top + len);
                        path.lineTo(auxRect.left, auxRect.top);
                        path.lineTo(auxRect.left + len, auxRect.top);
                        canvas.drawPath(path, paint);
                        path.reset();

                        //bottomleft
                        path.moveTo(auxRect.left, auxRect.bottom - len);
                        path.lineTo(auxRect.left, auxRect.bottom);
                        path.lineTo(auxRect.left + len, auxRect.bottom);
                        canvas.drawPath(path, paint);
                        path.reset();

                        //topright
                        path.moveTo(auxRect.right - len, auxRect.top);
                        path.lineTo(auxRect.right, auxRect.top);
                        path.lineTo(auxRect.right, auxRect.top + len);
                        canvas.drawPath(path, paint);
                        path.reset();

                        //bottomright
                        path.moveTo(auxRect.right - len, auxRect.bottom);
                        path.lineTo(auxRect.right, auxRect.bottom);
                        path.lineTo(auxRect.right, auxRect.bottom - len);
                        canvas.drawPath(path, paint);
                    }
                    break;
                }
            }

            if (IMAGE_PAGE != null) {
                try  {
                    String filename = Constants.GetFilenamePrintPage(parent);
                    // Any earlier page file is deleted before the new page is saved at quality
                    // 100.
                    Constants.DeleteFile(filename);
                    GallerySaver.saveBitmapToJpg(IMAGE_PAGE, filename, 100);
                } catch (Exception e) {
                    return false;
                }
                
                // The page bitmap is recycled after a successful save, so this task cannot draw it
                // again.
                IMAGE_PAGE.recycle();
            }
            
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (mProgressListener != null) {
                mProgressListener.Progress();
            }
        }

        @Override
        protected void onPostExecute(Boolean resp) {
            // This holds a bitmap only if the loop stopped before clearing it.
            if (image_shot != null) {
                image_shot.recycle();
            }

            list_shot.clear();
            // The activity reference and shot list are dropped once the task has finished.
            parent = null;

            super.onPostExecute(resp);
            if (mFinishListener != null) {
                mFinishListener.Finish(resp);
            }
        }

        public void link(MainActivity parent) {
            this.parent = parent;
        }

        public void unlink() {
            this.parent = null;
        }

        public interface OnFinishListener {
            public void Finish(Boolean resp);
        }

        OnFinishListener mFinishListener;

        public void setFinishListener(OnFinishListener listener) {
            mFinishListener = listener;
        }
    }


    // ______________________________________________________________________________________________
    // AUXILIAR CLASSES


    public interface OnBackPressedListener {

        public boolean onBackPressed();
    }

    private class SaveData extends AsyncTask<String, Void, Boolean> {
        int type = 0;

        @Override
        protected Boolean doInBackground(String... params) {
            String filename = params[0];

            type = Integer.parseInt(params[1]);
            
            return saveResultBitmap(type, filename);
        }

        @Override
        protected void onPostExecute(Boolean resp) {
            // The file count goes up and the dialog is hidden whatever the save returned.
            incFileCount();
            hideProgressDialog();
        }

    }


}
