/*
 * Turns captured camera bytes into a gallery photo: addCapturedImageToPhotoGallery decodes them,
 * rotates (and for the front camera mirrors) the image, paints a snapshot of the preview view over
 * it, and saves the result to the shared MediaStore image collection. The private helpers are
 * steps of that one pipeline, each returning a new bitmap for the next.
 */
package com.amazon.tahoe.react.camera

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.provider.MediaStore
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date

object PhotoGalleryHelper {
    fun addCapturedImageToPhotoGallery(context: Context, preview: CameraPreview, bytes: ByteArray, isFrontFacing: Boolean) {
        val options = BitmapFactory.Options()
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

        // Process image
        val imageProcessed: Bitmap = if (isFrontFacing) {
            // Front camera turns -90° and then mirrors left-right; back camera turns +90°. Either
            // rotation swaps the dimensions, so a 640x480 capture becomes 480x640.
            horizontalFlip(rotateBitmap(bitmap, -(90.0f)))
        } else {
            rotateBitmap(bitmap, (90.0f))
        }

        // createBitmap rejects a width or height of zero, so the preview must already be laid out.
        val mask = getBitmapFromView(preview)
        val mergedImage = mergeBitmaps(imageProcessed, mask)
        saveImageToGallery(mergedImage, context)
    }

    private fun horizontalFlip(face: Bitmap): Bitmap {
        val newBitmap = Bitmap.createBitmap(face.width, face.height, face.config!!)
        val canvas = Canvas(newBitmap)
        val paint = Paint()
        val matrix = Matrix()
        matrix.setScale(-1f, 1f)
        // The -1 scale maps x to -x; shifting by the width moves that back into 0..width, so x=0
        // lands at width.
        matrix.postTranslate(face.width.toFloat(), 0f)
        canvas.drawBitmap(face, matrix, paint)
        return newBitmap
    }

    private fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        // The final true filters pixels while rotating.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun getBitmapFromView(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    private fun mergeBitmaps(face: Bitmap, mask: Bitmap): Bitmap {
        val combined = Bitmap.createBitmap(face.width, face.height, Bitmap.Config.ARGB_8888)
        var src = Rect(0, 0, face.width, face.height)
        var dst = src
        var canvas = Canvas(combined)
        canvas.drawBitmap(face, src, dst, null)
        src = Rect(0, 0, mask.width, mask.height)
        // The snapshot is stretched to the photo's size and drawn on top, so the photo shows only
        // where the snapshot is transparent.
        dst = Rect(0, 0, face.width, face.height)
        canvas.drawBitmap(mask, src, dst, null)

        return combined
    }

    private fun saveImageToGallery(bitmap: Bitmap, context: Context) {
        // Built from local time to the second, so two saves in the same second get the same
        // display name.
        val photoName = "FreeTime${SimpleDateFormat("yyyyMMddHHmmss").format(Date())}.jpeg"
        val contentValues = ContentValues()
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, photoName)
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/FreeTime/")
        // IS_PENDING 1 keeps the entry hidden from other apps until it is reset to 0 after the
        // bytes are written.
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 1)

        val uri = context.contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            contentValues)

        if (uri != null) {
            context.contentResolver.openOutputStream(uri)!!.use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
        }

        contentValues.clear()
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
        if (uri != null) {
            context.contentResolver.update(uri, contentValues, null, null)
        }
    }
}
