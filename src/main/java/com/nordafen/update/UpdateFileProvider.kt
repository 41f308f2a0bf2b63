/*
 * Serves update files through a FileProvider whose authority is the package name plus
 * .updatefiles, producing content URIs for them.
 */
package com.nordafen.update

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

// مزوّد مسارات ملفات التحديث
class UpdateFileProvider : FileProvider() {
    companion object {
        fun uriFor(c: Context, f: File): Uri = FileProvider.getUriForFile(c, "${c.packageName}.updatefiles", f)
    }
}
