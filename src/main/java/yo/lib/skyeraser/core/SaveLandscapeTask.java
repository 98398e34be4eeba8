/*
 * Saves a landscape on a background thread as a zip archive holding the manifest JSON, the photo
 * and a PNG mask. The archive is first written to a temporary file, which is then renamed over the
 * gallery file; an existing gallery file is moved to ".old" first and deleted only after the move
 * succeeds. saveLandscape returns the final path, or null or "" on failure. handleResult then
 * stores that path as the landscape's local path or shows an error toast, and calls the listener
 * either way.
 */
package yo.lib.skyeraser.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import rs.lib.locale.Localizer;
import yo.lib.skyeraser.core.photo.ContentPhotoSource;
import yo.lib.skyeraser.core.photo.PhotoSource;
import yo.lib.skyeraser.core.photo.ZipPhotoSource;
import yo.lib.skyeraser.util.Logger;
import yo.lib.utils.IoUtils;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeViewManifest;

public class SaveLandscapeTask extends AsyncTask {
   /**
    * May be null, in which case completion is not reported.
    */
   private LandscapeFiles.DoneCallback listener;
   private final Context context;
   private final LandscapeFiles landscapeFiles;
   private final LandscapeSource source;
   /**
    * False unless setDeleteSource is called. It is read inside saveLandscape, so it has to be set
    * before the task runs.
    */
   private boolean deleteSource;

   /**
    * The execute parameters are ignored. The returned String is handed to onPostExecute on the
    * main thread.
    */
   @Override
   @SuppressLint("NewApi")
   protected Object doInBackground(Object[] params) {
      return this.saveLandscape();
   }

   @Override
   protected void onPostExecute(Object result) {
      this.handleResult((String)result);
   }

   public SaveLandscapeTask(Context context, LandscapeSource source, LandscapeFiles.DoneCallback listener) {
      this.source = source;
      this.listener = listener;
      this.context = context;
      // Every file and directory location used by the save comes from this helper.
      this.landscapeFiles = new LandscapeFiles(this.context);
   }

   protected void handleResult(String result) {
      Logger.debug("PhotoLandscapeHelper::SaveLandscapeTask", "onPostExecute: result=%s", result);
      // Both null (early failure) and "" (exception) count as failure here, and the error toast is
      // shown; the local path is kept. The listener is called in every case.
      if(TextUtils.isEmpty(result)) {
         String message = Localizer.localize("Error");
         Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
      } else {
         this.source.info.setLocalPath(result);
      }

      if(this.listener != null) {
         this.listener.onDone();
      }

   }

   /**
    * Builds the result in three steps: prepare the temporary and gallery locations, write three
    * archive entries, then swap files. It returns null for a directory failure before writing
    * starts and "" for later failures or exceptions; handleResult treats both as failure. The
    * varargs parameter is unused.
    */
   @SuppressLint("NewApi")
   protected String saveLandscape(String ... params) {
      Logger.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground");
      long t = System.currentTimeMillis();
      ZipOutputStream zos = null;

      try {
         LandscapeInfo info = this.source.info;
         // temporary file the new landscape is written to first
         File tempNewLandscape = this.landscapeFiles.getFile(info, 5);
         if(!tempNewLandscape.getParentFile().exists()) {
            Logger.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: creating temp directory");
            if(!tempNewLandscape.getParentFile().mkdirs()) {
               return null;
            }
         }

         // A leftover temporary file from an earlier run is removed so the stream starts from an
         // empty file. If the delete fails, the task returns null.
         if(tempNewLandscape.exists()) {
            Logger.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: removing previous temp file");
            if(!tempNewLandscape.delete()) {
               return null;
            }

            tempNewLandscape = this.landscapeFiles.getFile(info, 5);
         }

         // gallery file the landscape is finally moved to
         File landscapeFile = this.landscapeFiles.getFile(info, 1);
         if(!landscapeFile.getParentFile().exists()) {
            if(!landscapeFile.getParentFile().mkdirs()) {
               Logger.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: problem creating landscape gallery dir");
               return null;
            }
         }

         // Names are compared without the ".yla" suffix to detect a rename. For example, an old
         // path "/x/a.yla" and a new name "b.yla" make the previous file getFile("a", 1), while
         // equal names reuse landscapeFile.
         String oldPath = this.source.info.getLocalPath();
         File previousLandscapeFile;
         if(oldPath != null) {
            String oldName = Uri.parse("file://" + oldPath).getLastPathSegment().replace(".yla", "");
            String newName = landscapeFile.getName().replace(".yla", "");
            if(!newName.equals(oldName)) {
               Logger.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: file renamed from %s to %s", oldName, newName);
               previousLandscapeFile = this.landscapeFiles.getFile(oldName, 1);
            } else {
               previousLandscapeFile = landscapeFile;
            }

            // A thumbnail belonging to the previous file is deleted. A failed delete is only
            // logged and does not stop the save.
            File thumb = new File(this.landscapeFiles.getDir(3), previousLandscapeFile.getName() + ".thumb_new2");
            if(thumb.exists()) {
               Logger.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: deleting thumb %s", thumb.getAbsolutePath());
               if(!thumb.delete()) {
                  Logger.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: Can\'t delete existing thumbnail!");
               }
            }
         } else {
            // With no local path, the photo can only come from a new photo; the else branch below
            // needs previousLandscapeFile.
            previousLandscapeFile = null;
         }

         LandscapeViewManifest view = info.getManifest().getDefaultView();
         // A horizon level of -1 is replaced by 500 before the manifest is serialized.
         view.setHorizonLevel(view.getHorizonLevel() == -1 ? 500 : view.getHorizonLevel());

         Logger.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: writing landscape file ...");
         zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempNewLandscape)));
         // Level 0 applies to the deflated manifest entry. The photo and mask entries are STORED,
         // which requires size, compressed size and CRC to be set before putNextEntry.
         zos.setLevel(Deflater.NO_COMPRESSION);
         zos.putNextEntry(new ZipEntry("landscape.ywlj"));
         info.getManifest().saveJson(zos);
         zos.closeEntry();

         // Used only for the mask entry; the photo entry's values come from prepareEntry.
         CRC32 crc = new CRC32();
         ZipEntry photoZipEntry = new ZipEntry("photo.jpg");
         photoZipEntry.setMethod(ZipEntry.STORED);
         Logger.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: writing photo blob entry ...");
         PhotoSource photoSource;
         // A new photo is read from its URI; otherwise the photo bytes are copied from the
         // "photo.jpg" entry of the previous archive.
         if(this.source.isNewPhoto()) {
            photoSource = new ContentPhotoSource(this.context, this.source.photoUri);
         } else {
            ZipFile previousZip = new ZipFile(previousLandscapeFile.getAbsolutePath());
            ZipEntry previousPhotoEntry = previousZip.getEntry("photo.jpg");
            photoSource = new ZipPhotoSource(previousPhotoEntry, previousZip);
         }

         // Must run before putNextEntry so the STORED entry already carries its size and CRC.
         this.landscapeFiles.prepareEntry(photoSource, photoZipEntry);
         zos.putNextEntry(photoZipEntry);
         this.landscapeFiles.writePhoto(zos, photoSource);
         zos.closeEntry();

         ZipEntry maskZipEntry = new ZipEntry("mask.png");
         maskZipEntry.setMethod(ZipEntry.STORED);
         Bitmap bitmap = this.source.mask;
         // Without a mask, a fully transparent bitmap the size of the photo is written, so every
         // archive has a mask entry.
         if(bitmap == null) {
            bitmap = Bitmap.createBitmap(this.source.photo.getWidth(), this.source.photo.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
         }

         bitmap.setHasAlpha(true);
         ByteArrayOutputStream maskStream = new ByteArrayOutputStream();
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, maskStream);
         // Only the bitmap created here is recycled; the source's own mask is left usable.
         if(bitmap != this.source.mask) {
            bitmap.recycle();
         }

         // For a STORED entry both sizes equal the raw byte count. A 2048-byte PNG sets both to
         // 2048, and the CRC is computed over the same bytes.
         maskZipEntry.setSize(maskStream.size());
         maskZipEntry.setCompressedSize(maskStream.size());
         byte[] bytes = maskStream.toByteArray();
         crc.reset();
         crc.update(bytes);
         maskZipEntry.setCrc(crc.getValue());
         zos.putNextEntry(maskZipEntry);
         zos.write(bytes, 0, bytes.length);
         zos.closeEntry();
         // The archive is finished (central directory written, buffers flushed) before it is
         // published; a failing close ends in the catch as a failure.
         zos.close();

         // If the gallery file exists, it is moved aside to "<name>.old" and removed after the new
         // file is in place. Otherwise the file to remove is the previous file under its old name,
         // or nothing when the names match.
         File fileToDelete;
         if(landscapeFile.exists()) {
            fileToDelete = new File(landscapeFile.getAbsolutePath() + ".old");
            if(!landscapeFile.renameTo(fileToDelete)) {
               Logger.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: Can\'t save old file: " + landscapeFile);
               return "";
            }

            // A fresh File for the gallery path, which is now free for the rename below.
            landscapeFile = this.landscapeFiles.getFile(info, 1);
         } else {
            fileToDelete = landscapeFile.equals(previousLandscapeFile) ? null : previousLandscapeFile;
         }

         Logger.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: saving to gallery landscape file");
         if(!tempNewLandscape.renameTo(landscapeFile)) {
            Logger.error("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: moving temp new file to gallery FAILED!!!");
            // The previous file (or its ".old" copy) is kept.
            return "";
         }

         // The delete result is ignored, so a leftover file does not turn a completed save into a
         // failure.
         if(fileToDelete != null) {
            Logger.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: removing previous file");
            fileToDelete.delete();
         }

         Logger.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: finished in %d ms", System.currentTimeMillis() - t);
         // Only a new photo has a source to delete. Deleting it only succeeds for file and content
         // schemes; any other scheme, or a content provider refusing, counts as not deleted.
         if(this.deleteSource && this.source.isNewPhoto()) {
            Uri photoUri = this.source.photoUri;
            boolean deleted;
            if(photoUri.getScheme().startsWith("file")) {
               String path = this.source.photoUri.getPath();
               deleted = new File(path).delete();
            } else {
               try {
                  deleted = photoUri.getScheme().startsWith("content")
                          && this.context.getContentResolver().delete(photoUri, null, null) > 0;
               } catch (SecurityException e) {
                  deleted = false;
               }
            }

            Logger.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: removing source %s success=%b", this.source.photoUri, deleted);
         }

         // Becomes the landscape's local path in handleResult.
         return landscapeFile.getAbsolutePath();
      } catch (Exception e) {
         // Any exception, including a failing zos.close(), ends here with "", which handleResult
         // reports as an error.
         Logger.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: error - %s", e.getMessage());
         e.printStackTrace();
         return "";
      } finally {
         // Closes the stream when an early return or exception leaves it open.
         IoUtils.closeSilently(zos);
      }
   }

   /**
    * Only honoured when the photo is new, and only for file or content URIs.
    */
   public void setDeleteSource(boolean deleteSource) {
      this.deleteSource = deleteSource;
   }

   /**
    * Replaces the listener given to the constructor; it is read in handleResult after the save.
    */
   public void setListener(LandscapeFiles.DoneCallback listener) {
      this.listener = listener;
   }
}
